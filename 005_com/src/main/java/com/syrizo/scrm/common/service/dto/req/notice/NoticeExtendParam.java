package com.syrizo.scrm.common.service.dto.req.notice;

import lombok.Data;

import java.io.Serializable;

@Data
public class NoticeExtendParam implements Serializable {
}
