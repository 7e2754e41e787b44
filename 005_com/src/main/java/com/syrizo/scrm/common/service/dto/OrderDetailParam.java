/*
 * Serializable wrapper for the single order id that an order-detail link carries.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 订单详情链接参数
 */
@Data
public class OrderDetailParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orderId;
}
