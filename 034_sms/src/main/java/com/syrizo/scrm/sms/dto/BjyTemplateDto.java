package com.syrizo.scrm.sms.dto;

import lombok.Data;

/**
 * 短信平台返回的模板审核状态
 */
@Data
public class BjyTemplateDto {

    /** 平台模板id */
    private String templateid;

    /** 审核状态 0-待审核 1-通过 2-未通过 */
    private String state;
}
