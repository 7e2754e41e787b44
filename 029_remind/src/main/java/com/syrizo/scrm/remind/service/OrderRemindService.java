/*
 * Declares the four order-related reminder operations: approval, payment timeout, payment success
 * and refund success. Each takes its own request DTO and returns nothing, so callers get no
 * delivery result back.
 */
package com.syrizo.scrm.remind.service;

import com.syrizo.scrm.remind.dto.req.ApprovalRemindDto;
import com.syrizo.scrm.remind.dto.req.PaySuccessRemindDto;
import com.syrizo.scrm.remind.dto.req.PayTimeOutRemindDto;
import com.syrizo.scrm.remind.dto.req.RefundSuccessRemindDto;

public interface OrderRemindService {

    /**
     * 审批提醒通知
     * @param req
     */
    void approvalRemind(ApprovalRemindDto req);

    /**
     * 支付超时提醒
     * @param req
     */
    void payRemind(PayTimeOutRemindDto req);

    /**
     * 支付完成提醒
     * @param req
     */
    void paySuccessRemind(PaySuccessRemindDto req);

    /**
     * 退款成功提醒
     * @param req
     */
    void refundSuccessRemind(RefundSuccessRemindDto req);
}
