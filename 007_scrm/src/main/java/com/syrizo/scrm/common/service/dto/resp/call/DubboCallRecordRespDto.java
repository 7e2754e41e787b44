package com.syrizo.scrm.common.service.dto.resp.call;

import lombok.Data;

import java.io.Serializable;

@Data
public class DubboCallRecordRespDto implements Serializable {
}
