package com.syrizo.scrm.coupon.dto;

import lombok.Data;

/**
 * Only promoteType is coded; customizeChannel is not checked against it here.
 */
@Data
public class CouponPromoteInfoDto {
    /**
     * 推广渠道, 1: 店铺内推广; 2: 自定义推广渠道; 3: 定向优惠
     */
    private Integer promoteType;

    /**
     * promoteType = 2时才有的值
     */
    private String customizeChannel;
}
