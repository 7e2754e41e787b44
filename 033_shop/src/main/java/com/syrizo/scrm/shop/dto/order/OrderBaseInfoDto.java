/*
 * Base order fields for the order detail view, with the prepay and pay times held as strings.
 */
package com.syrizo.scrm.shop.dto.order;

import lombok.Data;

/**
 * 订单详情中的订单基本信息
 */
@Data
public class OrderBaseInfoDto {
    private String orderId;
    private Integer orderStatus;
    private String payMethod;
    private String prepayTime;
    private String payTime;
    private String transactionId;
}
