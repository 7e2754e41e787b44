/*
 * Asks for the payment status of one order by its pay-center order number.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询直播间订单的支付状态
 */
@Data
public class MeetingOrderStatusReq {

    /**
     * 支付中心的订单号
     */
    private String orderId;

    /**
     * Rejects a null, empty or whitespace-only order number with IllegalArgumentException.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(orderId), "订单号不能为空");
    }
}
