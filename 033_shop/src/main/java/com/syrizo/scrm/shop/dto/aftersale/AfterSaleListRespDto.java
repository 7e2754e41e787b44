/*
 * Carries one row of an after-sale list response: IDs, status, type and reason codes, product
 * name, attributes, unit price in fen, returned count and image, plus refund, merchant
 * price-change and discount amounts. Lombok @Data supplies accessors, equals, hashCode and
 * toString.
 */
package com.syrizo.scrm.shop.dto.aftersale;

import com.syrizo.scrm.shop.dto.AttrItem;

import java.util.List;

import lombok.Data;

@Data
public class AfterSaleListRespDto {
    /**
     * 该售后单在全局范围内的唯一ID
     */
    private String afterSaleOrderId;

    /**
     * 售后单状态
     */
    private Integer afterSaleStatus;

    /**
     * 商品标准名称
     */
    private String productName;

    /**
     * 商品销售属性列表
     */
    private List<AttrItem> productAttrs;

    /**
     * 商品单价, 单位分
     */
    private Long productPrice;

    /**
     * 退货的商品数量
     */
    private Integer productCount;

    /**
     * 售后类型
     */
    private Integer afterSaleType;

    /**
     * 售后原因
     */
    private Integer afterSaleReason;

    /**
     * 退款金额
     */
    private Long refundAmount;

    /**
     * 商家单方面修改的差额
     */
    private Long changeDownPrice;

    /**
     * 优惠金额
     */
    private Long discountedPrice;

    /**
     * 商品主图
     */
    private String productFirstImg;
}
