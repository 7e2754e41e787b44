/*
 * Holds one after-sale order's details for display: order and refund amounts, status and reason
 * codes, the product's name, attributes and main image, the request time, and the customer's name
 * and phone.
 */
package com.syrizo.scrm.shop.dto.aftersale;

import com.syrizo.scrm.shop.dto.AttrItem;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString, so the class carries no
 * logic of its own.
 */
@Data
public class AfterSaleInfoDto {
    /**
     * 售后单ID
     */
    private String afterSaleOrderId;

    /**
     * 售后单状态
     */
    private Integer afterSaleStatus;

    /**
     * 订单金额(原始总价), 单位分
     */
    private Long orderAmount;

    /**
     * 退款金额
     */
    private Long refundAmount;

    /**
     * 商品名称
     */
    private String productName;

    /**
     * 商品标签
     */
    private List<AttrItem> productAttrs;

    /**
     * 商品主图
     */
    private String productFirstImg;

    /**
     * 售后原因
     */
    private Integer afterSaleReason;

    /**
     * 申请售后时间
     */
    private String createTime;

    /**
     * 客户姓名
     */
    private String addressUserName;

    /**
     * 客户电话
     */
    private String addressTelNumber;
}
