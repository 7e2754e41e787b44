/*
 * Tests for BizOpenSettingService, which records a corp's enhanced-account openings (open type 1)
 * and expansions (open type 2). An expansion needs an earlier opening that has not ended, and a
 * corp may be opened once. getSettingDetail then adds up the counts, takes the latest end time and
 * derives the days left from it. Every request comes from req() with the same prices and period,
 * and a staff login is required to open accounts.
 */
package com.syrizo.scrm.biz.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.app.center.service.impl.AppCenterTestBase;
import com.syrizo.scrm.biz.dto.request.OpenSettingBaseReq;
import com.syrizo.scrm.biz.dto.request.OpenSettingDetailReq;
import com.syrizo.scrm.biz.dto.request.OpenSettingReqDto;
import com.syrizo.scrm.biz.dto.response.OpenSettingLog;
import com.syrizo.scrm.biz.dto.response.OpenSettingResp;
import com.syrizo.scrm.biz.service.BizOpenSettingService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.vip.entity.VipWeworkSetting;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkSettingMapper;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** CS opens and expands a merchant's enhanced (VIP) WeChat Work accounts; the merchant's seats and days follow. */
@SpringBootTest(classes = Main.class)
class BizOpenSettingServieImplTest extends AppCenterTestBase {
    /**
     * Milliseconds in one day, used to place end times relative to now.
     */
    static final long DAY = 86_400_000L;

    @Autowired BizOpenSettingService openSettingService;
    @Autowired VipWeworkSettingMapper settingMapper;

    @Test
    void accountsAreOpenedOnceThenExpanded() {
        // The expansion ends forty days out, after the opening's thirty.
        OpenSettingReqDto expand = req(2, new Date(System.currentTimeMillis() + 40 * DAY));
        expand.setExpansionCount(5);
        // An expansion before any opening is refused.
        assertEquals("企业还没有开通账号，请新开之后在执行扩容",
                assertThrows(BusinessException.class, () -> openSettingService.vipWeworkOpenSetting(expand)).getMessage());

        OpenSettingReqDto open = req(1, new Date(System.currentTimeMillis() + 30 * DAY + 3_600_000L));
        open.setVipCount(10);
        openSettingService.vipWeworkOpenSetting(open);
        VipWeworkSetting row = settingMapper.queryNewOpenSetting(biz.getCorpId());
        assertEquals(biz.getId(), row.getBizId());
        assertEquals(10, row.getVipCount());
        // totalPay is stored as req() gives it, 300.
        assertEquals(300L, row.getTotalPay());
        // A second opening for the same corp is refused.
        assertEquals("企业已开通账号，不需要重复开通，请执行续费或扩容",
                assertThrows(BusinessException.class, () -> openSettingService.vipWeworkOpenSetting(open)).getMessage());

        openSettingService.vipWeworkOpenSetting(expand);
        List<OpenSettingLog> log = openSettingService.vipWeworkOpenSettingLog(base());
        // The log lists the newest entry first: the expansion, then the opening.
        assertEquals("[2, 1]", log.stream().map(OpenSettingLog::getOpenType).collect(Collectors.toList()).toString());
        assertEquals(5, log.get(0).getExpansionCount());

        OpenSettingDetailReq detail = new OpenSettingDetailReq();
        detail.setCorpId(biz.getCorpId());
        OpenSettingResp resp = openSettingService.getSettingDetail(detail);
        // The counts add up: 10 opened plus 5 expanded gives 15.
        assertEquals(15, resp.getVipCount());
        // the latest end time of all, the expansion's, counts
        assertEquals(expand.getEndTime().getTime() / 1000, resp.getEndTime().getTime() / 1000);
        // Days left run from now to the expansion's end forty days out, so the check allows 39 or
        // 40 for elapsed time and rounding.
        assertTrue(resp.getOpenPeriod() >= 39 && resp.getOpenPeriod() <= 40, "days left " + resp.getOpenPeriod());
    }

    @Test
    void expiredAccountsCountNothingAndCantBeExpanded() {
        // This opening ended two days ago, yet it is stored all the same.
        OpenSettingReqDto open = req(1, new Date(System.currentTimeMillis() - 2 * DAY));
        open.setVipCount(10);
        openSettingService.vipWeworkOpenSetting(open);
        OpenSettingReqDto expand = req(2, new Date(System.currentTimeMillis() + 10 * DAY));
        expand.setExpansionCount(5);
        assertEquals("企业开通账号已过期，请联系客服续费",
                assertThrows(BusinessException.class, () -> openSettingService.vipWeworkOpenSetting(expand)).getMessage());
        // An expired opening counts zero accounts, and a corp with no settings gives null.
        assertEquals(0, openSettingService.getVipDetail(biz.getCorpId()).getVipCount());
        assertNull(openSettingService.getVipDetail("wwnone-" + uid));
        // A log request with no corp id returns null rather than an empty list.
        assertNull(openSettingService.vipWeworkOpenSettingLog(new OpenSettingBaseReq()));

        // only a logged-in staff member may open accounts
        staffLogout();
        assertEquals("登录超时, 请退出后重新登录",
                assertThrows(BusinessException.class, () -> openSettingService.vipWeworkOpenSetting(expand)).getMessage());
        // Only the opening was stored; both refused expansions added no row.
        assertEquals(1, settingMapper.queryAllSettingBy(biz.getCorpId()).size());
    }

    private OpenSettingBaseReq base() {
        OpenSettingBaseReq base = new OpenSettingBaseReq();
        base.setCorpId(biz.getCorpId());
        return base;
    }

    /**
     * Builds a request for the test corp with period 30, account prices 40 and 30 and total 300;
     * the caller adds the account or expansion count.
     */
    private OpenSettingReqDto req(int openType, Date endTime) {
        OpenSettingReqDto r = new OpenSettingReqDto();
        r.setCorpId(biz.getCorpId());
        r.setOpenType(openType);
        r.setEndTime(endTime);
        r.setOpenPeriod(30L);
        r.setAccountPrice(40L);
        r.setAccountPayPrice(30L);
        r.setTotalPay(300L);
        return r;
    }
}
