/*
 * Row of shop_coupon_product linking one couponId to one productId within a bizId.
 * ShopCouponProductMapper reads these links in both directions, coupon to products and products to
 * coupons, and deletes them by product ids. @Data bases equality on every field.
 */
package com.syrizo.scrm.dal.shop.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 小商店优惠券与商品的关联
 */
@Data
@Table(name = "shop_coupon_product")
public class ShopCouponProduct {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String appId;

    private String couponId;

    private String productId;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
