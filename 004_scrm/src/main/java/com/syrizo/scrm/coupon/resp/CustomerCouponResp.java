/*
 * Coupon available to a live-room customer, with its threshold and discount amounts and its coupon
 * code.
 */
package com.syrizo.scrm.coupon.resp;

import lombok.Data;

/**
 * 直播间客户可用的优惠券
 */
@Data
public class CustomerCouponResp {
    private String couponId;
    private String name;
    /** 见 CouponType */
    private Integer type;
    /** 满减门槛 */
    private Long productPrice;
    /** 优惠金额 */
    private Long discountFee;
    /** 券码 */
    private String couponCode;
}
