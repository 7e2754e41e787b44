/*
 * Drives the statistic service over call records inserted straight into the database. analyse
 * folds the day's records into per-merchant statistic rows, statistic sums those rows by date for
 * mode 1, exportExcel writes the sums to an xls sheet, billCallDurationBackfill recounts billed
 * durations, and autoAnalyse processes a given time window without a login. Each test uses a
 * random bizId, so selects by bizId see only that test's rows.
 */
package com.syrizo.scrm.call.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.call.dto.req.CallRecordReqDto.CallStatisticRespDto;
import com.syrizo.scrm.call.dto.req.CallStatisticReqDto;
import com.syrizo.scrm.call.service.CallStatisticService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.entity.CallStatistic;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.call.mapper.CallStatisticMapper;
import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

/** Call statistics: a day's call records counted per user, type and call type, then summed by day or user, and exported. */
@SpringBootTest(classes = Main.class)
class CallStatisticServiceImplTest {
    @Autowired CallStatisticService service;
    @Autowired CallRecordMapper callRecordMapper;
    @Autowired CallStatisticMapper callStatisticMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    @AfterEach
    void logout() {
        // Clears the login set up through TestLogin so it does not carry into the next test.
        LoginUtils.clear();
    }

    /**
     * Each record gets a unique num from System.nanoTime, fixed nodeId 7 and type 0, and corpId
     * "wwst" plus the bizId, which the corpId check in autoAnalyseCountsEachMerchantOfTheWindow
     * relies on.
     */
    private CallRecord record(long bizId, long userId, Date at, int status, int userType, int duration, int bill) {
        CallRecord r = CallRecord.builder().num("cr" + System.nanoTime()).bizId(bizId).corpId("wwst" + bizId).userId(userId)
                .nodeId(7L).type(0).userType(userType).status(status).callDuration(duration).billCallDuration(bill)
                .createTime(at).build();
        callRecordMapper.insertSelective(r);
        return r;
    }

    private CallStatisticReqDto req(int mode, String start, String end) {
        CallStatisticReqDto req = new CallStatisticReqDto();
        req.setMode(mode);
        req.setStartDate(start);
        req.setEndDate(end);
        return req;
    }

    @Test
    void analyseCountsTodayAndStatisticSumsAndExports() throws Exception {
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE);
        CurrentUserInfo u = new CurrentUserInfo();
        u.setId(ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE / 2));
        u.setBizId(bizId);
        u.setCorpId("wwst" + bizId);
        // The analyse and statistic calls below run as this user of the random merchant.
        TestLogin.login(redisTemplate, prefix, u);
        Date now = new Date();
        // Today's four records: status 1 with 125 s and bill 3, status 2 with nothing, status 0
        // with 50 s and bill 1, and status 1 under userType 2 with 10 s and bill 1.
        CallRecord manual = record(bizId, u.getId(), now, 1, 0, 125, 3);
        record(bizId, u.getId(), now, 2, 0, 0, 0);
        record(bizId, u.getId(), now, 0, 0, 50, 1);
        record(bizId, u.getId(), now, 1, 2, 10, 1);
        service.analyse(new CallStatisticReqDto());
        // A second analyse still leaves 2 rows, so re-analysing the day does not add rows; the
        // records share user and type, so the two rows come from their two userType values, 0 and
        // 2.
        service.analyse(new CallStatisticReqDto());
        assertEquals(2, callStatisticMapper.select(CallStatistic.builder().bizId(bizId).build()).size());

        String today = DateUtil.dateToDateString(now, "yyyy-MM-dd");
        String yesterday = DateUtil.dateToDateString(new Date(now.getTime() - 86_400_000L), "yyyy-MM-dd");
        // Mode 1 over two days yields one entry per date in order, and yesterday appears with 0
        // successes though it has no records, so empty days are filled in.
        List<CallStatisticRespDto> days = service.statistic(req(1, yesterday, today));
        assertEquals(2, days.size());
        assertEquals(yesterday, days.get(0).getX());
        assertEquals(0, days.get(0).getSuccessCount().intValue());
        assertEquals(today, days.get(1).getX());
        assertEquals(2, days.get(1).getSuccessCount().intValue());
        assertEquals(1, days.get(1).getNobodyCount().intValue());
        // 185 = 125 + 0 + 50 + 10, summed over both rows of the day; the 2 successes are the two
        // status-1 records.
        assertEquals(185, days.get(1).getCallDuration().intValue());
        assertEquals(2, service.statistic(req(2, today, today)).get(0).getSuccessCount().intValue());

        MockHttpServletResponse response = new MockHttpServletResponse();
        service.exportExcel(req(1, today, today), response);
        // HSSFWorkbook because the export is xls; row 0 is the header and row 1 the day's sums.
        Row row = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0).getRow(1);
        assertEquals(today, row.getCell(0).getStringCellValue());
        assertEquals(1, (int) row.getCell(2).getNumericCellValue());
        // 185 s is shown as 3 min 5 s, and the billed total 3 + 0 + 1 + 1 = 5 is shown as 5 min.
        assertEquals("3分5秒", row.getCell(3).getStringCellValue());
        assertEquals("5分", row.getCell(4).getStringCellValue());

        // a changed bill duration is counted again by the backfill
        manual.setBillCallDuration(13);
        callRecordMapper.updateByPrimaryKeySelective(manual);
        // The backfill recounts this merchant's billed durations from the records: 13 + 0 + 1 + 1
        // = 15.
        service.billCallDurationBackfill(bizId, 0);
        assertEquals(15, service.statistic(req(1, today, today)).get(0).getBillCallDuration().intValue());
    }

    @Test
    void autoAnalyseCountsEachMerchantOfTheWindow() {
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE);
        // The window is the whole of one past day, from its beginning to its end.
        Date start = DateUtil.getTheDateBeginFromString("2001-03-04");
        Date end = DateUtil.getTheDateEndFromString("2001-03-04");
        record(bizId, 5L, new Date(start.getTime() + 3_600_000L), 5, 1, 0, 0);
        record(bizId, 6L, new Date(start.getTime() + 7_200_000L), 7, 1, 0, 0);
        // Two hours past the window's end, so it falls on the next day; a closeCount of 1 for user
        // 6 shows it was left out.
        record(bizId, 6L, new Date(end.getTime() + 7_200_000L), 7, 1, 0, 0);
        // No login is set up in this test, and the merchant's rows are still produced from the
        // window alone.
        service.autoAnalyse(start, end);
        List<CallStatistic> rows = callStatisticMapper.select(CallStatistic.builder().bizId(bizId).date("2001-03-04").build());
        assertEquals(2, rows.size());
        // User 6's only record inside the window has status 7 and is counted in closeCount.
        assertEquals(1, rows.stream().filter(r -> r.getUserId() == 6L).findFirst().get().getCloseCount().intValue());
        // corpId is copied from the records, since no merchant row exists for this bizId.
        assertEquals("wwst" + bizId, rows.get(0).getCorpId());
    }
}
