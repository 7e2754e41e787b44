/*
 * Serializable payment request for one order, with Lombok @Data generating accessors, equals,
 * hashCode and toString; validate() uses Guava Preconditions to throw IllegalArgumentException.
 */
package com.syrizo.scrm.common.service.dto;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class PayOrderReq implements Serializable {
    /**
     * 业务ID
     */
    private Long bizId;
    /**
     * 企业
     */
    private String corpId;
    /**
     * 操作人用户ID
     */
    private Long opUserId;
    /**
     * 下单时候的订单编号
     */
    private String orderNo;

    private Integer payChannelType;
    /**
     * 该笔订单原价
     */
    private Long totalAmount;
    /**
     * 实际支付金额
     */
    private Long payAmount;
    private String requestId;
    /**
     * 支付请求信息
     */
    private String payInfo;

    /**
     * Checks stop at the first failure; payChannelType, requestId and payInfo are not checked.
     */
    public void validate() {
        Preconditions.checkArgument(bizId != null, "bizId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId不能为空");
        Preconditions.checkArgument(opUserId != null, "操作人");
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNo), "orderNo is null or empty");
        Preconditions.checkArgument(Objects.nonNull(totalAmount), "totalAmount is null");
        Preconditions.checkArgument(Objects.nonNull(payAmount), "payAmount is null");
        // Runs only after both null checks, so unboxing cannot throw NullPointerException; total
        // 100 with pay 100 passes, pay 120 fails.
        Preconditions.checkArgument(totalAmount >= payAmount, "totalAmount must bigger then payAmount");
    }
}
