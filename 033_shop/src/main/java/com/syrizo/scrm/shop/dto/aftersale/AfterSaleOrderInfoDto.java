/*
 * Original order data shown in an after-sale detail; the pay and create times are kept as strings.
 */
package com.syrizo.scrm.shop.dto.aftersale;

import lombok.Data;

/**
 * 售后详情中的原订单信息
 */
@Data
public class AfterSaleOrderInfoDto {
    private String orderId;
    private Integer orderStatus;
    private String payMethod;
    private String payTime;
    private String createTime;
    private String transactionId;
}
