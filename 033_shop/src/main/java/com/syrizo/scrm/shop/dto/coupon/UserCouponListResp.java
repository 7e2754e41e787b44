/*
 * One held coupon: its id, its name and its valid-end time as a number.
 */
package com.syrizo.scrm.shop.dto.coupon;

import lombok.Data;

/**
 * 用户持有的优惠券
 */
@Data
public class UserCouponListResp {
    private Long couponId;
    private String couponName;
    private Long validEndTime;
}
