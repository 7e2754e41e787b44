package com.syrizo.scrm.coupon.dto;

import lombok.Data;

/**
 * 优惠券额外信息
 */
@Data
public class CouponExtInfoDto {
    /** 备注 */
    private String notes;
    /** 跳转商品 */
    private String jumpProductId;
}
