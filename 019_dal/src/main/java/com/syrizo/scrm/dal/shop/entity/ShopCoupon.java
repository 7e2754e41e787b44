/*
 * Row of shop_coupon. ShopCouponMapper inserts these rows in batches and updates them in batches
 * keyed by bizId plus couponId, and ShopCouponProduct rows link a couponId to products. @Data
 * generates equals and hashCode over every field, including id and timestamps, so two copies of
 * one coupon compare equal only when all their fields match.
 */
package com.syrizo.scrm.dal.shop.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 优惠券(小商店同步的或直播带货建的, 见 source)
 */
@Data
@Table(name = "shop_coupon")
public class ShopCoupon {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String appId;

    /**
     * Source-side coupon id. batchUpdateByCouponId matches rows on it together with bizId, so each
     * element of a batch update needs it set.
     */
    private String couponId;

    /** 百家云优惠券批次号 */
    private String couponButchNo;

    /** 商品来源, 见 GoodsOrderSource */
    private Integer source;

    private String name;

    /** 见 CouponType */
    private Integer type;

    /** 见 CouponStatus */
    private Integer status;

    /** 见 CouponUsageScenario */
    private Integer usageScenario;

    /** 见 CouponPromoteType */
    private Integer promoteType;

    private String customizeChannel;

    private Integer discountNum;

    private Long discountFee;

    private Integer productCnt;

    private Long productPrice;

    /** 见 GoodsValidType */
    private Integer validType;

    private Integer validDayNum;

    private Date validStartTime;

    private Date validEndTime;

    private Date receiveStartTime;

    private Date receiveEndTime;

    private Integer totalNum;

    private Integer limitNumOnePerson;

    /**
     * receiveNum and usedNum are Integer counters; a fresh instance holds null, not zero.
     */
    private Integer receiveNum;

    private Integer usedNum;

    private String notes;

    private String jumpProductId;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
