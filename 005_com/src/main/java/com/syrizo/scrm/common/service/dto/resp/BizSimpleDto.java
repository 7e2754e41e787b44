/*
 * Serializable merchant summary with Lombok accessors; both opening flags start at 0 rather than
 * null, so unset values read as 0 after construction.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 商户
 */
@Data
public class BizSimpleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String num;

    private String corpId;

    private String name;

    /** 是否开通交易 */
    private Integer isOpenTrade = 0;

    /** 是否开通crm */
    private Integer isOpenCrm = 0;
}
