/*
 * Serializable set of five Integer switches, one per customer field; a null switch is neither 1
 * nor 0, so readers must choose how to treat it.
 */
package com.syrizo.scrm.common.service.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 客资共享的内容开关：1 共享，0 不共享
 */
@Data
public class ShareCustomerConfigDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 备注 */
    private Integer shareCusRemark;

    /** 描述 */
    private Integer shareCusDesc;

    /** 备注手机号 */
    private Integer shareCusMobile;

    /** 阶段 */
    private Integer shareCusStage;

    /** 标签 */
    private Integer shareCusTag;
}
