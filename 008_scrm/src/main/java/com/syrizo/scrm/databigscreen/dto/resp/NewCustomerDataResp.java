/*
 * Pairs two new-customer counts: mobile-number additions and friend additions.
 */
package com.syrizo.scrm.databigscreen.dto.resp;

import lombok.Data;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Both counts start at zero rather than null.
 */
@Data
public class NewCustomerDataResp {

    /**
     * 手机号新增数
     */
    private Long newAddCount = NumberUtils.LONG_ZERO;

    /**
     * 微信加好友数
     */
    private Long addWeworkCount = NumberUtils.LONG_ZERO;
}
