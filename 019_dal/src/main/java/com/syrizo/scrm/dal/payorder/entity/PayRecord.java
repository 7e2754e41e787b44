/*
 * Stores each payment attempt made against an order. The record holds what the payment platform
 * returned when the order was placed, the platform's trade number and serial number, and the
 * request id of the attempt.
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
 * 内部支付的支付记录
 */
@Table(name = "pay_record")
@Getter
@Setter
public class PayRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /**
     * Matches PayOrder.orderNum; one order can have several records.
     */
    private String orderNum;

    /**
     * Held as a Long, like the amounts on PayOrder.
     */
    private Long amount;

    private Integer status;

    /** 支付渠道类型 */
    private Integer payChannelType;

    /** 支付平台返回的下单信息(json) */
    private String payInfo;

    /** 支付平台订单号 */
    private String payTradeNum;

    /** 支付平台外部流水号 */
    private String tradeSeq;

    /**
     * Identifies the request behind this attempt.
     */
    private String requestId;

    private Long totalAmount;

    private String remark;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
