/*
 * Order details returned without login: order id, products, payment type, creation time in
 * milliseconds, total price and amount paid.
 */
package com.syrizo.scrm.order.dto;

import java.util.List;

import lombok.Data;

/**
 * 免登录查看的订单详情
 */
@Data
public class OrderDetail {
    private String orderId;
    private List<ProductInfo> productInfos;
    private String payType;
    /** 下单时间(毫秒) */
    private Long createTime;
    /** 商品总价 */
    private Long totalPrice;
    /** 实付金额 */
    private Long realPay;
}
