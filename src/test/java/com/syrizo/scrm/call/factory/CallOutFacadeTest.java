/*
 * An integration test of CallOutFacade on a supplierType 1 merchant. It places a call, feeds
 * status callbacks into the CallRecord and CallTaskDetail rows kept for that call, cancels the
 * call, and then switches the binding to supplierType 4. Setup inserts PartnerInfo and open
 * AppBindings rows and logs a user in, and logout() clears that login afterwards. stubCall() reads
 * the line's view of a session through a GET to the /stub/bjy/call/call route. status() builds
 * callback bodies with fixed times so the derived durations can be checked exactly.
 */
package com.syrizo.scrm.call.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.call.dto.CallOutDto;
import com.syrizo.scrm.call.dto.req.CallBackReqDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.entity.CallTaskDetail;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskDetailMapper;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.sms.mapper.PartnerInfoMapper;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;

/** Calls out through the merchant's line, the line's status callbacks on the call records, and hanging up. */
@SpringBootTest(classes = Main.class)
class CallOutFacadeTest {
    @Autowired CallOutFacade facade;
    @Autowired AppBindingsMapper bindingsMapper;
    @Autowired PartnerInfoMapper partnerInfoMapper;
    @Autowired CallRecordMapper callRecordMapper;
    @Autowired CallTaskDetailMapper callTaskDetailMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${qyapi.api.url}") String stubUrl;
    @Value("${app.call.appCode}") String appCode;

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    private JsonNode stubCall(String sessionId) {
        // Returns the data node kept for the session, from which api, tel_b and state are read.
        return new RestTemplate().getForObject(stubUrl + "/stub/bjy/call/call?session_id={s}", JsonNode.class, sessionId).path("data");
    }

    private CallBackReqDto status(String sessionId, int callStatus) {
        CallBackReqDto cb = new CallBackReqDto();
        cb.setSupplierType(1);
        cb.setSessionId(sessionId);
        cb.setCallStatus(callStatus);
        // The times are fixed: the answer comes 12 s after alerting and the end 60 s after
        // alerting, while airtime 48 is passed on its own.
        cb.setAlertingTime("2026-01-02 10:00:00");
        cb.setAnswerTime("2026-01-02 10:00:12");
        cb.setEndTime("2026-01-02 10:01:00");
        cb.setAirtime(48);
        cb.setBillCallDuration(1);
        return cb;
    }

    @Test
    void callStatusCallbacksAndCancel() {
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE);
        String partnerId = "co" + bizId;
        partnerInfoMapper.insertSelective(PartnerInfo.builder().bizId(bizId).corpId("wwco" + bizId).partnerId(partnerId).partnerKey("k").build());
        AppBindings b = new AppBindings();
        b.setBizId(bizId);
        b.setAppCode(appCode);
        b.setIsOpen(1);
        b.setConfigJson("{\"supplierType\":1}");
        bindingsMapper.insertSelective(b);
        CurrentUserInfo u = new CurrentUserInfo();
        u.setId(ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE / 2));
        u.setBizId(bizId);
        u.setCorpId("wwco" + bizId);
        TestLogin.login(redisTemplate, prefix, u);

        CallOutDto out = CallOutDto.builder().bizId(bizId).userId(u.getId()).userPhone("13800000001").phone("13900000002").callType("local").build();
        // The returned session id is the line's call id and is stored below as the record's
        // apiCallId.
        String sessionId = facade.call(out);
        assertEquals("click2Call", stubCall(sessionId).path("api").asText());
        assertEquals("13900000002", stubCall(sessionId).path("tel_b").asText());
        // A 7-digit phone on a local call fails the 11-digit check.
        out.setPhone("1390000");
        assertEquals("请输入11位手机号", assertThrows(IllegalArgumentException.class, () -> facade.call(out)).getMessage());
        out.setCallType("sip");
        // With callType sip, the same 7-digit phone is not rejected for its length; the call fails
        // for the empty sessionId instead.
        assertEquals("sessionId不能为空", assertThrows(IllegalArgumentException.class, () -> facade.call(out)).getMessage());

        // the record the program keeps of the call, for a task's customer
        CallTaskDetail detail = CallTaskDetail.builder().bizId(bizId).callTaskId(-1L).phone("13900000002").callSuccessCount(0).build();
        callTaskDetailMapper.insertSelective(detail);
        // The record ties the session id to the task detail, starting with status 0 and type 0.
        CallRecord record = CallRecord.builder().num("co" + System.nanoTime()).bizId(bizId).userId(u.getId()).apiCallId(sessionId)
                .status(0).type(0).callTaskDetailId(detail.getId()).createTime(new Date()).build();
        callRecordMapper.insertSelective(record);
        // The answered callback sets ringing to answer minus alerting, which is 12 s, and call
        // duration to airtime 48. It also raises the detail's success count from 0 to 1.
        facade.callback(status(sessionId, 1));
        CallRecord answered = callRecordMapper.selectByPrimaryKey(record.getId());
        assertEquals(12, answered.getRingingDuration().intValue());
        assertEquals(48, answered.getCallDuration().intValue());
        assertEquals(1, callTaskDetailMapper.selectByPrimaryKey(detail.getId()).getCallSuccessCount().intValue());
        // A repeated answered callback returns null and updates the duration to 50, but it does
        // not count a second success.
        CallBackReqDto late = status(sessionId, 1);
        late.setAirtime(50);
        assertNull(facade.callback(late));
        assertEquals(50, callRecordMapper.selectByPrimaryKey(record.getId()).getCallDuration().intValue());
        assertEquals(1, callTaskDetailMapper.selectByPrimaryKey(detail.getId()).getCallSuccessCount().intValue());

        // an unknown call: dropped when outgoing, kept for the partner's merchant when incoming
        CallBackReqDto unknown = status("in" + sessionId, 2);
        unknown.setIsCallIn(0);
        // An outgoing callback for an unknown call returns null and stores nothing checked here.
        assertNull(facade.callback(unknown));
        unknown.setIsCallIn(1);
        unknown.setPartnerId(partnerId);
        unknown.setTelB("13900000003");
        unknown.setCallType("local");
        // An incoming callback with a partnerId creates a record for that partner's bizId with
        // type 1 and userId -1. Its ringing of 60 equals end minus alerting (10:01:00 − 10:00:00),
        // not the 12 s up to the answer.
        facade.callback(unknown);
        CallRecord in = callRecordMapper.selectOne(CallRecord.builder().apiCallId("in" + sessionId).build());
        assertEquals(bizId, in.getBizId().longValue());
        assertEquals(1, in.getType().intValue());
        assertEquals(-1L, in.getUserId().longValue());
        assertEquals(60, in.getRingingDuration().intValue());

        // cancel for this user marks the outgoing record canceled and leaves the line's session in
        // the released state.
        facade.cancel(u);
        assertEquals(1, callRecordMapper.selectByPrimaryKey(record.getId()).getCanceled().intValue());
        assertEquals("released", stubCall(sessionId).path("state").asText());

        // a ZhongTong line dials from the member's own extension
        b.setConfigJson("{\"supplierType\":4}");
        bindingsMapper.updateByPrimaryKeySelective(b);
        // After the switch, the same user has no CallMember row, so call fails with the
        // not-a-call-member message.
        assertEquals("当前员工不是外呼成员", assertThrows(IllegalArgumentException.class, () -> facade.call(out)).getMessage());
    }
}
