/*
 * Integration test of the order reminders that a member receives as app text messages. Each
 * OrderRemindService call builds one text from its request and sends it to the member named by the
 * request's corp and member number; the test then reads the captured messages in the order they
 * were sent. Amounts arrive as whole numbers and are shown with two decimals, for example 12345 as
 * 12.35. Fields a request leaves unset appear as empty quotes. Requests missing a required field
 * are refused with IllegalArgumentException before anything is sent.
 */
package com.syrizo.scrm.remind.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.remind.dto.OrderRemindBaseReq;
import com.syrizo.scrm.remind.dto.req.ApprovalRemindDto;
import com.syrizo.scrm.remind.dto.req.PaySuccessRemindDto;
import com.syrizo.scrm.remind.dto.req.PayTimeOutRemindDto;
import com.syrizo.scrm.remind.dto.req.RefundSuccessRemindDto;
import com.syrizo.scrm.remind.service.OrderRemindService;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Order reminders (refund approval, payment timeout / success, refund success) sent to the member as app text. */
@SpringBootTest(classes = Main.class)
class OrderRemindServiceImplTest extends RemindTestBase {
    @Autowired OrderRemindService service;

    <T extends OrderRemindBaseReq> T to(T req, WeworkUser member) {
        req.setCorpId(corpId);
        req.setWeworkUserNum(member.getNum());
        req.setRefundOrderNum("R" + uid);
        return req;
    }

    @Test
    void orderRemindsReachTheMemberWithAmountsInYuanAndTheApprovalLink() throws Exception {
        biz(null);
        authorize(1000002);
        WeworkUser amy = member("Amy");

        // This is sent first, so its text is texts.get(0); the four sends below are checked in
        // this same order.
        ApprovalRemindDto approval = to(new ApprovalRemindDto(), amy);
        approval.setUserName("Carol");
        approval.setCustomerName("Dave");
        approval.setSkuNames("Course");
        approval.setRefundAmount(12345L);
        service.approvalRemind(approval);
        PayTimeOutRemindDto timeout = to(new PayTimeOutRemindDto(), amy);
        timeout.setOrderNum("O" + uid);
        timeout.setPayAmount(5000L);
        service.payRemind(timeout);
        PaySuccessRemindDto paid = to(new PaySuccessRemindDto(), amy);
        paid.setCustomerName("Dave");
        paid.setPayAmount(1L);
        service.paySuccessRemind(paid);
        RefundSuccessRemindDto refunded = to(new RefundSuccessRemindDto(), amy);
        refunded.setSkuNames("Course");
        refunded.setRefundAmount(99_995L);
        service.refundSuccessRemind(refunded);

        List<JsonNode> sent = messages();
        assertEquals(4, sent.stream().filter(m -> m.path("touser").asText().equals(amy.getWeworkUserId())).count());
        List<String> texts = sent.stream().map(m -> m.path("text").path("content").asText()).collect(Collectors.toList());
        // The approval text ends with a link to the refundApproval page that carries the member
        // number and the refund order number; 12345 is shown as 12.35.
        assertEquals("【退款审批通知】\n[Carol]发起了一个退款申请，客户“Dave”，商品名称“Course”，退款金额¥12.35。\n"
                + "<a href=\"http://127.0.0.1:8080/refundApproval?weworkUserNum=" + amy.getNum() + "&refundOrderNum=R" + uid + "\">>>审批</a>",
                texts.get(0));
        // Customer and product names were not set, so they appear as empty quotes; 5000 is shown
        // as 5.00.
        assertEquals("【支付超时提醒】\n客户“”的订单“O" + uid + "”超时未支付，商品名称“”，订单金额¥5.00。", texts.get(1));
        // An amount of 1 rounds down to 0.00.
        assertEquals("【支付成功通知】\n客户“Dave”的订单“”已支付，商品名称“”，支付金额¥0.00。", texts.get(2));
        // 99995 rounds up to 100.00.
        assertEquals("【退款成功通知】\n客户“”的退款单“R" + uid + "”已退款，商品名称“Course”，退款金额¥100.00。", texts.get(3));

        // This request has an amount but no user name, so it is refused.
        ApprovalRemindDto noName = to(new ApprovalRemindDto(), amy);
        noName.setRefundAmount(1L);
        assertThrows(IllegalArgumentException.class, () -> service.approvalRemind(noName));
        // A timeout request that has only the shared fields is refused as well.
        assertThrows(IllegalArgumentException.class, () -> service.payRemind(to(new PayTimeOutRemindDto(), amy)));
        RefundSuccessRemindDto noCorp = to(new RefundSuccessRemindDto(), amy);
        noCorp.setRefundAmount(1L);
        // A blank corp id counts as missing.
        noCorp.setCorpId(" ");
        assertThrows(IllegalArgumentException.class, () -> service.refundSuccessRemind(noCorp));
        // The count is still four, so none of the refused requests sent a message.
        assertEquals(4, messages().size());
    }
}
