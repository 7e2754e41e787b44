/*
 * Exercises the customer-facing SMS service inside a Spring Boot context started from Main, using
 * the fixture business, user and binding set up by SmsTestSupport. The first test writes task
 * detail rows straight through detailMapper, so it controls each row's phone, status and age. It
 * then checks paged record lists, per-phone counts, filtering by a time window, and status lookup
 * by id against those rows. The second test switches the binding's open flag off and back on. It
 * then sends a custom message and checks that a request with no mobile is rejected before any
 * detail row exists.
 */
package com.syrizo.scrm.sms.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.ScrmSmsService;
import com.syrizo.scrm.common.service.dto.AppSmsRespDto;
import com.syrizo.scrm.common.service.dto.req.ScrmSendSmsReqDto;
import com.syrizo.scrm.common.service.dto.req.SmsSendReqDto;
import com.syrizo.scrm.common.service.dto.resp.SmsCountRespDto;
import com.syrizo.scrm.common.service.dto.resp.SmsRecordDto;
import com.syrizo.scrm.dal.sms.entity.SmsTaskDetail;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** ScrmSmsServiceImpl, the SMS service other parts call: a customer's sent messages, their counts and states. */
@SpringBootTest(classes = Main.class)
class ScrmSmsServiceImplTest extends SmsTestSupport {
    @Autowired ScrmSmsService scrmSmsService;

    /**
     * Inserts one detail row directly, bypassing the service, so that status and timestamps are
     * free to choose. The smsTaskId of -1 ties the row to no real task, and the num gets a uid
     * suffix so it stays unique.
     */
    SmsTaskDetail detail(String phone, int status, long minutesAgo) {
        // Both create and update time are set minutesAgo before now; for example, 30 gives
        // 1,800,000 ms earlier. Because minutesAgo is a long, the multiplication cannot overflow
        // int.
        Date at = new Date(System.currentTimeMillis() - minutesAgo * 60_000);
        SmsTaskDetail d = SmsTaskDetail.builder().num("d" + uid()).bizId(bizId).corpId(corpId).smsTaskId(-1L).phone(phone)
                .status(status).createBy(user.getId()).createTime(at).updateTime(at).build();
        detailMapper.insertSelective(d);
        return d;
    }

    @Test
    void recordsCountsAndStates() {
        String a = phone();
        String b = phone();
        SmsTaskDetail a1 = detail(a, 1, 30);
        SmsTaskDetail a2 = detail(a, 2, 20);
        SmsTaskDetail a3 = detail(a, 1, 10);
        SmsTaskDetail b1 = detail(b, 0, 5);

        // Page 1 holds two rows, while phone a has three rows and the random second phone has
        // none. The expected total is therefore 3, with 2 rows on the page, both for a.
        PageDto page = page(1, 2);
        AppSmsRespDto records = scrmSmsService.recordList(Arrays.asList(a, "1" + uid()), page);
        assertEquals(3, records.getPageDto().getCount());
        assertEquals(2, records.getPageDto().getCurPageCount());
        assertEquals(Arrays.asList(a, a), records.getSmsRecordDtoList().stream().map(SmsRecordDto::getPhone).collect(Collectors.toList()));
        assertEquals(user.getId(), records.getSmsRecordDtoList().get(0).getUserId());
        // The single-phone form of recordList finds b's one row even though its status is 0.
        assertEquals(1, scrmSmsService.recordList(b, page(1, 10)).getSmsRecordDtoList().size());

        SmsSendReqDto count = new SmsSendReqDto();
        count.setBizId(bizId);
        count.setPhones(Arrays.asList(a, b));
        Map<String, SmsCountRespDto> counts = scrmSmsService.smsCount(count).stream()
                .collect(Collectors.toMap(SmsCountRespDto::getPhone, c -> c));
        // Phone a has statuses 1, 2 and 1, so it has 3 sends. The test expects status 1 to count
        // as success (2) and status 2 as failure (1).
        assertEquals(Arrays.asList(3, 2, 1), Arrays.asList(counts.get(a).getSmsCount(), counts.get(a).getSmsSuccessCount(), counts.get(a).getSmsFailCount()));
        // The latest id is the num of a3, the row created 10 minutes ago, which is a's most
        // recent.
        assertEquals(a3.getNum(), counts.get(a).getLatestSmsId());
        assertEquals(b1.getNum(), counts.get(b).getLatestSmsId());
        // With null phones, smsCount returns an empty list rather than counting every phone of the
        // business.
        count.setPhones(null);
        assertTrue(scrmSmsService.smsCount(count).isEmpty());

        // The window starts 25 minutes ago, which drops a1 (30 minutes old) and keeps a2, a3 and
        // b1. The expected order a, a, b follows create time, oldest first.
        List<SmsRecordDto> byTime = scrmSmsService.recordListByTime(bizId, Arrays.asList(a, b),
                new Date(System.currentTimeMillis() - 25 * 60_000), null);
        assertEquals(Arrays.asList(a, a, b), byTime.stream().map(SmsRecordDto::getPhone).collect(Collectors.toList()));
        // With no start time, the service returns nothing rather than the whole history.
        assertTrue(scrmSmsService.recordListByTime(bizId, Collections.singletonList(a), null, null).isEmpty());

        Map<Long, Integer> states = new HashMap<>();
        states.put(a1.getId(), 1);
        states.put(a2.getId(), 2);
        states.put(b1.getId(), 0);
        // The result maps each requested detail id to its status; an empty id list gives an empty
        // map.
        assertEquals(states, scrmSmsService.getSendStatusBySmsTaskDetailIds(Arrays.asList(a1.getId(), a2.getId(), b1.getId())));
        assertTrue(scrmSmsService.getSendStatusBySmsTaskDetailIds(Collections.emptyList()).isEmpty());
    }

    @Test
    void openFlagAndCustomSend() {
        assertTrue(scrmSmsService.isOpenSms(bizId));
        // Closing the binding alone must turn isOpenSms false. Business id 0 and an id that does
        // not exist are also expected to give false.
        binding.setIsOpen(0);
        bindingsMapper.updateByPrimaryKeySelective(binding);
        assertFalse(scrmSmsService.isOpenSms(bizId));
        assertFalse(scrmSmsService.isOpenSms(0L));
        assertFalse(scrmSmsService.isOpenSms(bizId + 1_000_000_000L));
        // Reopens the binding so that the send below is not refused for a closed account.
        binding.setIsOpen(1);
        bindingsMapper.updateByPrimaryKeySelective(binding);

        ScrmSendSmsReqDto req = new ScrmSendSmsReqDto();
        req.setBizId(bizId);
        req.setCorpId(corpId);
        req.setContent("code 1234");
        // A request without a mobile throws, and no detail row is written for the business.
        assertThrows(IllegalArgumentException.class, () -> scrmSmsService.sendCustomSms(req));
        assertEquals(0, detailMapper.selectCount(SmsTaskDetail.builder().bizId(bizId).build()));
        req.setMobile(phone());
        // Tops up the balance before the send, since this test never recharged before.
        recharge(5);
        // The returned id is the new detail's primary key. The detail carries the mobile, and the
        // recorded outgoing message carries the content unchanged.
        Long id = scrmSmsService.sendCustomSms(req);
        assertEquals(req.getMobile(), detailMapper.selectByPrimaryKey(id).getPhone());
        assertEquals("code 1234", sent(req.getMobile()).getJSONObject(0).getString("content"));
    }
}
