/*
 * Sends order-related WeCom text reminders. Each method runs the same sequence: validate the
 * request, build its content, look up the member's WeCom user id by member number, then hand
 * corpId, user id and text to RemindService.sendMsg. Only the approval reminder changes the built
 * text, putting an approval page link in place of a placeholder. Nothing here catches exceptions,
 * so a failing lookup or send reaches the caller.
 */
package com.syrizo.scrm.remind.service.impl;

import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.remind.dto.req.ApprovalRemindDto;
import com.syrizo.scrm.remind.dto.req.PaySuccessRemindDto;
import com.syrizo.scrm.remind.dto.req.PayTimeOutRemindDto;
import com.syrizo.scrm.remind.dto.req.RefundSuccessRemindDto;
import com.syrizo.scrm.remind.service.OrderRemindService;
import com.syrizo.scrm.remind.service.RemindService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class OrderRemindServiceImpl implements OrderRemindService {

    /**
     * Joins two properties with no separator, so the protocol value must carry its own "://" or
     * the link will be malformed.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}")
    private String hostUrl;

    @Value("${scrm.approval-page.url}")
    private String approvalPageUrl;

    @Autowired
    private RemindService remindService;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Override
    public void approvalRemind(ApprovalRemindDto req) {
        req.validate();
        // buildContent is called before getContent is read below, so the text logged and sent is
        // the built one.
        req.buildContent();
        // The mapper result goes to sendMsg as is, with no empty check, even when no member
        // matches the number.
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(req.getWeworkUserNum());
        String url = hostUrl + approvalPageUrl + "?weworkUserNum=" + req.getWeworkUserNum()
                     + "&refundOrderNum=" + req.getRefundOrderNum();
        // Only the literal "${approvalUrl}" is replaced. If the built content lacks it, the text
        // is sent unchanged with no link.
        String msgContent = req.getContent().replace("${approvalUrl}", url);
        log.info("approval remind msg corpId: {}, weworkUserId: {}, content: {}", req.getCorpId(), weworkUserId, msgContent);
        remindService.sendMsg(req.getCorpId(), weworkUserId, msgContent);
    }

    @Override
    public void payRemind(PayTimeOutRemindDto req) {
        // Same validate, build, lookup and send sequence as approvalRemind, but with no link
        // substitution.
        req.validate();
        req.buildContent();
        String weworkUserNum = req.getWeworkUserNum();
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
        log.info("pay timeout remind msg corpId: {}, weworkUserId: {}, content: {}", req.getCorpId(), weworkUserId, req.getContent());
        remindService.sendMsg(req.getCorpId(), weworkUserId, req.getContent());
    }

    @Override
    public void paySuccessRemind(PaySuccessRemindDto req) {
        req.validate();
        req.buildContent();
        String weworkUserNum = req.getWeworkUserNum();
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
        log.info("pay success remind msg corpId: {}, weworkUserId: {}, content: {}", req.getCorpId(), weworkUserId, req.getContent());
        remindService.sendMsg(req.getCorpId(), weworkUserId, req.getContent());
    }

    @Override
    public void refundSuccessRemind(RefundSuccessRemindDto req) {
        req.validate();
        req.buildContent();
        String weworkUserNum = req.getWeworkUserNum();
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
        log.info("refund success remind msg corpId: {}, weworkUserId: {}, content: {}", req.getCorpId(), weworkUserId, req.getContent());
        remindService.sendMsg(req.getCorpId(), weworkUserId, req.getContent());
    }
}
