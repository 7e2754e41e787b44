/*
 * Row of shop_order_flow, one fund record per order. ShopOrderFlowMapper reports which orders
 * already have a row, inserts the rest in batches, revisits rows in chosen statuses page by page,
 * and sums or counts rows over an order-time range.
 */
package com.syrizo.scrm.dal.shop.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 小商店订单资金流水; 金额单位分, status 见 OrderFlowStatus
 */
@Data
@Table(name = "shop_order_flow")
public class ShopOrderFlow {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String appId;

    /**
     * orderId is a String here, but ShopOrderFlowMapper.existsOrderIds takes and returns Long ids,
     * so callers convert between them.
     */
    private String orderId;

    private Long orderPrice;

    private Date orderTime;

    private Long serviceFee;

    private Long discountFee;

    private Long handlingFee;

    private Long price;

    private Long refundFee;

    private Integer refundingType;

    private Date settledTime;

    private Integer status;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
