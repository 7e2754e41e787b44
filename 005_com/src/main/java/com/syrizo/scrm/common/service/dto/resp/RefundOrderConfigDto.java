package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

@Data
public class RefundOrderConfigDto implements Serializable {
}
