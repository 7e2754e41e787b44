/*
 * Holds a coupon's discount rule: a threshold that is either an amount or an item count, the
 * discount value, and the products it covers.
 */
package com.syrizo.scrm.coupon.dto;

import lombok.Data;

import java.util.List;

@Data
public class CouponDiscountInfoDto {
    /**
     * 优惠门槛值，可以是货款也可以是商品数量
     */
    private Integer discountNum;
    /**
     * 优惠值
     */
    private Long discountFee;
    /**
     * 优惠商品数量
     */
    private Integer productCnt;
    /**
     * 优惠商品id
     */
    private List<String> productIds;
    /**
     * 单品优惠商品货款金额
     */
    private Long productPrice;
}
