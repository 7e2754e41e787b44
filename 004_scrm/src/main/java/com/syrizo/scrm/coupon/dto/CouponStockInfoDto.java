/*
 * Carries a coupon's stock counts: how many were received, issued in total, and already used.
 */
package com.syrizo.scrm.coupon.dto;

import lombok.Data;

@Data
public class CouponStockInfoDto {
    /**
     * 领取数量
     */
    private Integer receiveNum;
    /**
     * 优惠券总量
     */
    private Integer totalNum;
    /**
     * 已使用数量
     */
    private Integer usedNum;
}
