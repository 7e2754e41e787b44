package com.syrizo.scrm.meeting.dto.reponse;

import lombok.Data;

/**
 * 订单在支付中心的支付状态
 */
@Data
public class MeetingOrderStatusResp {

    /**
     * 见支付中心的 OrderStatus
     */
    private Integer status;
}
