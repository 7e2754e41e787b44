/*
 * Checks FriendFissionStatisticService against one fixed scenario built before each test. Part of
 * the scenario comes through the real poster and help calls. The rest is written straight into
 * join, reward and add-friend log rows. The tests compare the service's counts, per-level and
 * per-channel rows, member rows, contact rows, help details and two Excel exports with the numbers
 * that scenario gives. Rates come as integers out of 10000, as the exports show: 6666 exports as
 * 66.66%, 3333 as 33.33% and 10000 as 100%.
 */
package com.syrizo.scrm.friendfission.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.dto.FriendFissionFunnel;
import com.syrizo.scrm.dal.marketing.entity.MarketingAddFriendLog;
import com.syrizo.scrm.dal.marketing.entity.MarketingJoin;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingReward;
import com.syrizo.scrm.dal.marketing.mapper.MarketingAddFriendLogMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.friendfission.dto.ContactAnalyzeReq;
import com.syrizo.scrm.friendfission.dto.ContactHelpDetailReq;
import com.syrizo.scrm.friendfission.dto.ContactHelpDetailResp;
import com.syrizo.scrm.friendfission.dto.FissionPlanDto;
import com.syrizo.scrm.friendfission.dto.PlanRewardStage;
import com.syrizo.scrm.friendfission.dto.PlanStatisticsReq;
import com.syrizo.scrm.friendfission.dto.ReachCountRate;
import com.syrizo.scrm.friendfission.dto.RelateChannelRes;
import com.syrizo.scrm.friendfission.dto.resp.PlanBasicDataRespDto;
import com.syrizo.scrm.friendfission.dto.resp.StatisticsBasicInfoRespDto;
import com.syrizo.scrm.friendfission.service.FissionChannelService;
import com.syrizo.scrm.friendfission.service.FriendFissionStatisticService;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A plan's statistics. Ann made her poster on the plan's page (member "me") and Bob and Cy helped her (she reached
 * stage 2), Fay's help for her was lost; Dan came in through the Ads channel (member "other") as a new customer,
 * reached stage 1 (a code), brought in Eve yesterday, and is lost since, with no contact row left.
 */
@SpringBootTest(classes = Main.class)
class FriendFissionStatisticServiceImplTest extends FissionTestSupport {
    @Autowired FriendFissionStatisticService statistics;
    @Autowired FissionChannelService channelService;
    @Autowired MarketingAddFriendLogMapper addFriendLogMapper;

    /** 02:00 yesterday: the same day in the program's zone and in UTC+8, so in any time zone the connection names. */
    final Date yesterday = DateUtils.addHours(DateUtils.truncate(new Date(), Calendar.DATE), -22);
    /**
     * Filled by scenario before each test, along with the contacts, the Ads channel and the two
     * plain ids below.
     */
    MarketingPlan plan;
    Channel ads;
    WeworkContact ann;
    WeworkContact bob;
    WeworkContact cy;
    WeworkContact eve;
    /**
     * dan and fay are bare contact ids with no contact row.
     */
    String dan;
    String fay;

    @BeforeEach
    void scenario() throws Exception {
        FissionPlanDto dto = planDto("stat-" + uid());
        // The plan's member draw is enabled, so Ann's poster is answered by member "me"; Dan's and
        // Eve's rows are written for member "other".
        dto.setInviteQrcodeType(2);
        plan = add(dto);
        ads = channel("ads" + uid(), "Ads");
        RelateChannelRes relate = new RelateChannelRes();
        relate.setId(plan.getNum());
        relate.setChannelIds(Arrays.asList(ads.getNum()));
        // Relates the Ads channel to the plan, so it shows as the second channel in the analysis.
        channelService.addRelate(relate);

        ann = contact("Ann");
        MarketingJoin annJoin = poster(plan, ann);
        bob = contact("Bob");
        help(annJoin, bob.getContactId());
        cy = contact("Cy");
        help(annJoin, cy.getContactId());
        fay = "wm" + uid();
        // Fay's help for Ann is written straight into the log on the default channel as lost
        // (isDeleted 1); it counts toward Ann's total helps but not her effective ones.
        log(fay, ann.getContactId(), me, 1, new Date());

        dan = "wm" + uid();
        // Dan joins through Ads as level 1 with no inviter, his join already marked deleted. The
        // update gives him one invite and keeps him deleted.
        MarketingJoin danJoin = joinRow(dan, null, 1, 1, new Date());
        danJoin.setAddCount(1);
        danJoin.setIsDeleted(1);
        joinMapper.updateByPrimaryKeySelective(danJoin);
        // A received stage-1 code prize, so Dan shows as having reached stage 1 with code C-1.
        MarketingReward code = new MarketingReward();
        code.setCorpId(corpId);
        code.setPlanId(plan.getId());
        code.setPlanNum(plan.getNum());
        code.setChannelId(ads.getId());
        code.setContactId(dan);
        code.setStage(1);
        code.setRewardType(2);
        code.setContent("show it at the desk");
        code.setRewardCode("C-1");
        code.setIsReach(1);
        code.setIsReceive(1);
        code.setIsDeleted(0);
        rewardMapper.insertSelective(code);
        eve = contact("Eve");
        // Eve is a live level-2 join invited by Dan yesterday, with a live help log under member
        // "other".
        joinRow(eve.getContactId(), dan, 2, 0, yesterday);
        log(eve.getContactId(), dan, other, 0, yesterday);
    }

    /** A join through Ads, of member "other", as a new customer. */
    MarketingJoin joinRow(String contactId, String inviter, int level, int isDeleted, Date time) {
        // The row is written straight to the mapper with every field the statistics read,
        // bypassing the client service.
        MarketingJoin j = new MarketingJoin();
        j.setNum("j" + uid());
        j.setBizId(biz.getId());
        j.setCorpId(corpId);
        j.setPlanId(plan.getId());
        j.setPlanNum(plan.getNum());
        j.setChannelId(ads.getId());
        j.setContactId(contactId);
        j.setPContactId(inviter);
        j.setWeworkUserNum(other.getNum());
        j.setLevel(level);
        j.setIsNewCustomer(true);
        j.setAddFriendTime(time);
        j.setIsDeleted(isDeleted);
        j.setCreateTime(time);
        joinMapper.insertSelective(j);
        return j;
    }

    /** A successful help (isDeleted 1: lost since). */
    void log(String contactId, String inviter, WeworkUser member, int isDeleted, Date time) {
        MarketingAddFriendLog l = new MarketingAddFriendLog();
        l.setCorpId(corpId);
        l.setPlanId(plan.getId());
        l.setPlanNum(plan.getNum());
        l.setChannelId(-1L);
        l.setWeworkUserNum(member.getNum());
        l.setContactId(contactId);
        l.setPContactId(inviter);
        l.setAddFriendTime(time);
        l.setIsNewCustomer(true);
        l.setIsSuccess(true);
        l.setIsDeleted(isDeleted);
        addFriendLogMapper.insertSelective(l);
    }

    <T extends PlanStatisticsReq> T req(T r) {
        // Sets the plan num on any request subtype and answers the same object, so a call can
        // build and pass it in one expression.
        r.setId(plan.getNum());
        return r;
    }

    static String rate(Object o) {
        // Renders a stage cell as count/rate; for example, 1 of 2 reaching it gives 1/5000.
        ReachCountRate r = (ReachCountRate) o;
        return r.getReachCount() + "/" + r.getReachRate();
    }

    static List<String> row(Sheet sheet, int i) {
        List<String> cells = new ArrayList<>();
        // DataFormatter gives each cell's text as shown, so numbers compare as strings.
        DataFormatter f = new DataFormatter();
        // Iterates only the cells the row defines.
        for (Cell c : sheet.getRow(i)) {
            cells.add(f.formatCellValue(c));
        }
        return cells;
    }

    @Test
    void basicInfoFunnelAndStagesCountThePlansCustomers() {
        StatisticsBasicInfoRespDto basic = statistics.statisticBasicInfo(req(new PlanStatisticsReq()));
        // Five joins (Ann, Bob, Cy, Dan, Eve), four of them made today, all but Eve's. Dan and Eve
        // are the only joins written as new customers; Dan is deleted and Eve joined yesterday,
        // which fits the 1 and 0.
        assertEquals(5, basic.getTotalCount());
        assertEquals(4, basic.getTodayCount());
        assertEquals(1, basic.getIncrementCount());
        assertEquals(0, basic.getTodayIncrementCount());
        assertEquals(8000, basic.getSpreadRate());
        assertEquals(8000, basic.getReserveRate());

        FriendFissionFunnel funnel = statistics.queryFunnel(req(new PlanStatisticsReq()));
        assertEquals(5, funnel.getTotalCount());
        assertEquals(1, funnel.getIncrementCount());

        PlanBasicDataRespDto data = statistics.planBasicData(req(new PlanStatisticsReq()));
        assertEquals(plan.getName(), data.getPlanName());
        // Ann is the one live customer of four with a live help (Dan is lost)
        assertEquals(2500, data.getShareRate());
        // Stage 1: one help needed and two reached, Ann and Dan. Stage 2: two helps needed and one
        // reached, Ann.
        assertEquals(Arrays.asList("1:1:2", "2:2:1"), data.getStageList().stream()
                .map(s -> s.getStageNum() + ":" + s.getHelpCount() + ":" + s.getReachCount()).collect(Collectors.toList()));
        // only today's joins: not Eve
        PlanStatisticsReq today = req(new PlanStatisticsReq());
        today.setStartTime(DateUtils.truncate(new Date(), Calendar.DATE));
        data = statistics.planBasicData(today);
        // Today's live joins are Ann, Bob and Cy, and Ann is the one sharer; 1 of 3 gives 3333,
        // truncated.
        assertEquals(3333, data.getShareRate());
        assertEquals(Arrays.asList(2, 1), data.getStageList().stream().map(PlanRewardStage::getReachCount).collect(Collectors.toList()));
    }

    @Test
    void levelsAndTheDailyTrend() {
        PlanStatisticsReq page = req(new PlanStatisticsReq());
        page.setPageDto(new PageDto());
        page.getPageDto().setPageSize(1);
        // With a page size of 1, only level 1 comes back, while the page count shows both levels.
        List<Map<String, Object>> levels = statistics.queryCustomerHierarchicalDto(page);
        assertEquals(2, page.getPageDto().getCount());
        assertEquals(1, levels.size());
        assertEquals(1, levels.get(0).get("level"));
        // Level 1 holds Ann and Dan, 2 of 5 joins, so 4000. Both reached stage 1 (2/10000) and Ann
        // alone stage 2 (1/5000).
        assertEquals(2, levels.get(0).get("count"));
        assertEquals(4000, levels.get(0).get("rate"));
        assertEquals("2/10000", rate(levels.get(0).get("stage1")));
        assertEquals("1/5000", rate(levels.get(0).get("stage2")));
        Map<String, Object> second = statistics.queryCustomerHierarchicalDto(req(new PlanStatisticsReq())).get(1);
        // Level 2 holds Bob, Cy and Eve, 3 of 5, so 6000, and none reached stage 1, given as 0/0.
        assertEquals(Arrays.asList(2, 3, 6000, "0/0"), Arrays.asList(second.get("level"), second.get("count"), second.get("rate"),
                rate(second.get("stage1"))));

        // the two days before today, one of them without joins
        Date midnight = DateUtils.truncate(yesterday, Calendar.DATE);
        PlanStatisticsReq twoDays = req(new PlanStatisticsReq());
        // From noon two days ago to 20:00 yesterday: two day buckets, the first with no joins and
        // the second with Eve's.
        twoDays.setStartTime(DateUtils.addHours(midnight, -12));
        twoDays.setEndTime(DateUtils.addHours(midnight, 20));
        assertEquals(Arrays.asList(DateUtils.addDays(midnight, -1) + "=0", midnight + "=1"), statistics
                .queryCustomerIncrementTrend(twoDays).stream().map(d -> d.getDate() + "=" + d.getContactCount())
                .collect(Collectors.toList()));
    }

    @Test
    void channelsAndMembersWithTheChannelExport() throws Exception {
        List<Map<String, Object>> channels = statistics.channelAnalyzeInfo(req(new PlanStatisticsReq()));
        // The default page channel first, then Ads.
        assertEquals(Arrays.asList("企业微信", "Ads"), channels.stream().map(c -> c.get("channelName")).collect(Collectors.toList()));
        Map<String, Object> page = channels.get(0);
        // The page channel: Ann, Bob and Cy (3); one sharer, Ann; no new customer. Spread is 2 of
        // 3, 6666, and reserve 3 of 3. Ann's reach of each stage is 1 of 3, 3333.
        assertEquals(Arrays.asList(3, 1, 0, 6666, 10000, 3333, "1/3333", "1/3333"), Arrays.asList(page.get("contactCount"),
                page.get("effectShareCount"), page.get("incrementCount"), page.get("spreadRate"), page.get("reserveRate"),
                page.get("shareRate"), rate(page.get("stage1")), rate(page.get("stage2"))));
        Map<String, Object> viaAds = channels.get(1);
        // Ads: Dan and Eve (2); one sharer, Dan; one new live customer, Eve. Dan is lost, so
        // reserve is 1 of 2. Dan reached stage 1, and no one in Ads reached stage 2.
        assertEquals(Arrays.asList(2, 1, 1, 5000, 5000, 5000, "1/5000", "0/0"), Arrays.asList(viaAds.get("contactCount"),
                viaAds.get("effectShareCount"), viaAds.get("incrementCount"), viaAds.get("spreadRate"), viaAds.get("reserveRate"),
                viaAds.get("shareRate"), rate(viaAds.get("stage1")), rate(viaAds.get("stage2"))));

        List<Map<String, Object>> members = statistics.memberAnalyzeInfo(req(new PlanStatisticsReq()));
        // Members are found by num because the asserts don't rely on the list's order.
        Map<String, Object> mine = members.stream().filter(m -> me.getNum().equals(m.get("weworkUserNum"))).findFirst().get();
        Map<String, Object> others = members.stream().filter(m -> other.getNum().equals(m.get("weworkUserNum"))).findFirst().get();
        assertEquals(Arrays.asList("me", 3, 1, 0, 6666, 3333, "1/3333"), Arrays.asList(mine.get("weworkUserName"),
                mine.get("contactCount"), mine.get("effectShareCount"), mine.get("incrementCount"), mine.get("spreadRate"),
                mine.get("shareRate"), rate(mine.get("stage2"))));
        assertEquals(Arrays.asList("other", 2, 1, 5000, "1/5000"), Arrays.asList(others.get("weworkUserName"),
                others.get("contactCount"), others.get("incrementCount"), others.get("spreadRate"), rate(others.get("stage1"))));

        MockHttpServletResponse response = new MockHttpServletResponse();
        statistics.exportChannelAnalyzeInfo(req(new PlanStatisticsReq()), response);
        assertTrue(response.getHeader("Content-Disposition").startsWith("attachment;filename="));
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
        assertEquals("渠道名称", row(sheet, 0).get(0));
        // The export row puts the increment count before the effective share count (0 then 1,
        // against 1 then 0 in the map). Rates are written as percents with trailing zeros dropped,
        // stage cells as count/percent, and a third stage cell of 0/0.
        assertEquals(Arrays.asList("企业微信", "3", "0", "1", "66.66%", "100%", "33.33%", "1/33.33%", "1/33.33%", "0/0"), row(sheet, 1));
        // Row indexes start at 0: one header row and two channel rows.
        assertEquals(2, sheet.getLastRowNum());
    }

    @Test
    void contactsAndTheirHelpersWithTheContactExport() throws Exception {
        // Bob's relation to "me" gets a remark and is marked deleted. The remark then shows as his
        // name, and he reads as no longer added.
        WeworkContactRelation r = relate(me, bob, new Date());
        r.setRemark("Bobby");
        r.setIsDeleted(1);
        relationMapper.updateByPrimaryKeySelective(r);

        List<Map<String, Object>> contacts = statistics.contactAnalyzeInfo(req(new ContactAnalyzeReq()));
        // Contacts come back in the reverse of the order their join rows were inserted: Eve's
        // last, Ann's first.
        assertEquals(Arrays.asList(eve.getContactId(), dan, cy.getContactId(), bob.getContactId(), ann.getContactId()),
                contacts.stream().map(c -> c.get("contactId")).collect(Collectors.toList()));
        Map<String, Object> a = contacts.get(4);
        // Ann: 2 effective helps (Bob, Cy) of 3 in all, counting Fay's lost one. Each stage's code
        // column holds the link prize's URL, and the third stage, which the plan lacks, is empty.
        assertEquals(Arrays.asList("Ann", 1, 2, 3, 2, 1, "企业微信", "http://prize/1", "http://prize/2", ""), Arrays.asList(
                a.get("contactName"), a.get("level"), a.get("effectShareCount"), a.get("maxShareCount"), a.get("reachStage"),
                a.get("isAddFriend"), a.get("channelName"), a.get("stage1Code"), a.get("stage2Code"), a.get("stage3Code")));
        assertEquals(Arrays.asList("Bobby", 0), Arrays.asList(contacts.get(3).get("contactName"), contacts.get(3).get("isAddFriend")));
        Map<String, Object> d = contacts.get(1);
        // Dan has no contact row, so no name, and he reads as not added. His code column holds
        // C-1, and both share counts come from Eve's one live log.
        assertNull(d.get("contactName"));
        assertEquals(Arrays.asList(0, "Ads", "C-1", 1, 1), Arrays.asList(d.get("isAddFriend"), d.get("channelName"),
                d.get("stage1Code"), d.get("effectShareCount"), d.get("maxShareCount")));
        ContactAnalyzeReq byName = req(new ContactAnalyzeReq());
        // The name query "An" matches Ann alone; Dan has no name to match.
        byName.setContactQuery("An");
        assertEquals(Arrays.asList(ann.getContactId()), statistics.contactAnalyzeInfo(byName).stream().map(c -> c.get("contactId"))
                .collect(Collectors.toList()));

        ContactHelpDetailReq helpers = req(new ContactHelpDetailReq());
        helpers.setContactId(ann.getContactId());
        helpers.setType(1);
        List<ContactHelpDetailResp> effective = statistics.contactHelpDetailList(helpers);
        // Type 1 lists the live helps, Cy and then Bob under his remark, with Bob no longer added.
        assertEquals(Arrays.asList("Cy:1", "Bobby:0"), effective.stream().map(h -> h.getContactName() + ":" + h.getIsAddFriend())
                .collect(Collectors.toList()));
        helpers.setType(2);
        // Type 2 lists the lost helps: Fay's alone.
        assertEquals(Arrays.asList(fay), statistics.contactHelpDetailList(helpers).stream().map(ContactHelpDetailResp::getContactId)
                .collect(Collectors.toList()));
        helpers.setType(null);
        helpers.setPageDto(new PageDto());
        // No type gives all three helps of Ann, and the page count agrees.
        assertEquals(3, statistics.contactHelpDetailList(helpers).size());
        assertEquals(3, helpers.getPageDto().getCount());

        MockHttpServletResponse response = new MockHttpServletResponse();
        statistics.exportContactAnalyzeInfo(req(new ContactAnalyzeReq()), response);
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
        assertEquals("客户昵称", row(sheet, 0).get(0));
        // One header row and five contact rows, with Ann's in the last row and her added flag
        // written as text in place of 1.
        assertEquals(5, sheet.getLastRowNum());
        assertEquals(Arrays.asList("Ann", "1", "2", "3", "2", "是", "企业微信", "http://prize/1", "http://prize/2", ""), row(sheet, 5));
    }
}
