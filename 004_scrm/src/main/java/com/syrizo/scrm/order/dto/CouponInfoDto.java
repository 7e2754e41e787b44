/*
 * Holds the list of coupon ids an order uses, in the couponId field.
 */
package com.syrizo.scrm.order.dto;

import java.util.List;

import lombok.Data;

/**
 * 订单使用的优惠券
 */
@Data
public class CouponInfoDto {
    private List<String> couponId;
}
