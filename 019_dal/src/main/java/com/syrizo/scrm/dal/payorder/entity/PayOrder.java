/*
 * Holds an internal order with its total and paid amounts, its pay and refund states, and the
 * refunds split into online and offline parts. PayRecord rows point to an order through the same
 * orderNum string.
 */
package com.syrizo.scrm.dal.payorder.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 内部支付的订单
 */
@Table(name = "pay_order")
@Getter
@Setter
public class PayOrder {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /**
     * The order key that PayRecord.orderNum and the order-number lookups use.
     */
    private String orderNum;

    /**
     * Amounts are whole Long values, so no fractional unit is stored.
     */
    private Long totalAmount;

    private Long payAmount;

    private Integer payStatus;

    /** 退款状态 */
    private Integer refundStatus;

    /** 线上退款金额 */
    private Long payRefundAmount;

    /** 线下退款金额 */
    private Long offlineRefundAmount;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    /**
     * Managed by the caller, since no annotation fills it.
     */
    private Date updateTime;
}
