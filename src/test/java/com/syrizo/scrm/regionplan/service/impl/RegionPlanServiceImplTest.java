/*
 * Checks the region plan service end to end inside a Spring Boot context. Each test builds
 * regions, members and channels through the support base, calls add, and then reads back the
 * stored plan, its codes, and the detail and list views. It goes on to exercise edit, enable, the
 * member region check and the visitor's code selection. The codes map compared throughout is keyed
 * "channelId/regionId" and holds sorted member ids, so each entry is one live code with the
 * members bound to it. Data is written under the base's corp and biz ids and read back through its
 * mappers in the same test.
 */
package com.syrizo.scrm.regionplan.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannelReport;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelReportMapper;
import com.syrizo.scrm.dal.region.entity.RegionInfo;
import com.syrizo.scrm.dal.region.entity.RegionPlanQrcodeUser;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.marketing.dto.MarketingListItemDto;
import com.syrizo.scrm.marketing.dto.MarketingListParams;
import com.syrizo.scrm.marketing.dto.MarketingPlanSwitchParams;
import com.syrizo.scrm.regionplan.dto.CheckUserReq;
import com.syrizo.scrm.regionplan.dto.RegionPlanDetailDto;
import com.syrizo.scrm.regionplan.dto.RegionPlanDto;
import com.syrizo.scrm.regionplan.dto.RegionPlanQrcodeDto;
import com.syrizo.scrm.regionplan.dto.RegionQrcodeDto;
import com.syrizo.scrm.regionplan.dto.SelectRegionPlanQrcodeDto;
import com.syrizo.scrm.regionplan.dto.WorkCycleDetailDto;
import com.syrizo.scrm.regionplan.dto.WorkCycleDto;
import com.syrizo.scrm.regionplan.service.RegionPlanService;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;

/** RegionPlanServiceImpl: region plans made, edited, switched and listed, and the code a visitor's position picks. */
@SpringBootTest(classes = Main.class)
class RegionPlanServiceImplTest extends RegionPlanTestSupport {
    @Autowired RegionPlanService regionPlanService;
    @Autowired MarketingChannelReportMapper reportMapper;
    /**
     * The broker address and contact-way topic come from application properties and are used only
     * by the add test, to mark the topic and read it back.
     */
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.task_config_contact_way}") String contactWayTopic;

    /**
     * Comparing member ids as a set makes the assertions ignore the order and duplicates of the
     * service's user lists.
     */
    static Set<String> ids(List<WeworkUserDto> users) {
        return users.stream().map(WeworkUserDto::getId).collect(Collectors.toSet());
    }

    /**
     * Detail and regionQrcodeList look a plan up by the number placed in the id field.
     */
    static BaseDto byNum(String num) {
        BaseDto dto = new BaseDto();
        dto.setId(num);
        return dto;
    }

    /**
     * Passing 0 as enabled turns the plan off and 1 turns it back on, as the enable test shows.
     */
    static MarketingPlanSwitchParams switchTo(String num, int enabled) {
        MarketingPlanSwitchParams p = new MarketingPlanSwitchParams();
        p.setId(num);
        p.setIsEnabled(enabled);
        return p;
    }

    @Test
    void addMakesOneCodePerChannelAndRegionWithItsMembers() {
        RegionInfo a = region("A", "116.40", "39.90");
        RegionInfo b = region("B", "121.47", "31.23");
        String a1 = member(a.getId());
        String a2 = member(a.getId());
        String b1 = member(b.getId());
        // none carries no region and spare is only an alternative member; the expected codes below
        // hold no entry for either.
        String none = member(null);
        String spare = member(null);
        Channel c1 = channel("c1");
        Channel c2 = channel("c2");
        RegionPlanDto dto = allDay(Arrays.asList(a1, a2, b1, none), c1.getNum(), c2.getNum());
        dto.setAlternativeWeworkUserIds(Collections.singletonList(spare));

        // The offsets are marked before add so that sentSince counts only messages produced by
        // this call; marking afterwards could skip them.
        Map<TopicPartition, Long> mark = mark(bootstrap, contactWayTopic);
        String num = regionPlanService.add(dto);

        MarketingPlan plan = plan(num);
        // A new all-day plan reads back as type 2 and online type 1, enabled and not a draft, in
        // the order of the list.
        assertEquals(Arrays.asList(2, 1, 1, 0), Arrays.asList(plan.getType(), plan.getOnLineType(), plan.getIsEnabled(), plan.getIsDraft()));
        // Two channels times two regions give four codes: both codes of region A carry a1 and a2,
        // and both codes of region B carry b1.
        assertEquals(new TreeMap<>(ImmutableMap.of(
                c1.getId() + "/" + a.getId(), sorted(a1, a2), c1.getId() + "/" + b.getId(), sorted(b1),
                c2.getId() + "/" + a.getId(), sorted(a1, a2), c2.getId() + "/" + b.getId(), sorted(b1))), codes(plan.getId()));
        // Each live code's id must turn up among the messages sent on the contact-way topic since
        // the mark.
        assertTrue(sentSince(bootstrap, mark, qrcodeMapper.getPlanGroupQrcodeByPlanId(plan.getId()).stream()
                .map(q -> String.valueOf(q.getId())).collect(Collectors.toList())));

        // Detail returns a general type, so the result is cast to RegionPlanDetailDto to reach the
        // plan's fields.
        RegionPlanDetailDto detail = (RegionPlanDetailDto) regionPlanService.detail(byNum(num));
        assertEquals(dto.getName(), detail.getName());
        // Detail lists all four members, including none, even though none is bound to no code.
        assertEquals(ImmutableSet.of(a1, a2, b1, none), ids(detail.getWeworkUserList()));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(detail.getAutoPass().getIsAutoPass(), detail.getAutoPass().getType()));
        // Channels come back with their num exposed as the ChannelDto id.
        assertEquals(ImmutableSet.of(c1.getNum(), c2.getNum()),
                detail.getChannelList().stream().map(ChannelDto::getId).collect(Collectors.toSet()));
        assertEquals(ImmutableSet.of(spare), ids(detail.getAlternativeWeworkUserList()));
        assertEquals("hi", detail.getAddFriendWelcome().getText());

        MarketingListParams params = new MarketingListParams();
        params.setName(dto.getName());
        // Filtering by the unique test name must find exactly this plan, returned by its number.
        List<MarketingListItemDto> list = regionPlanService.list(params);
        assertEquals(1, list.size());
        assertEquals(num, list.get(0).getId());
        assertEquals(ImmutableSet.of(a1, a2, b1, none), ids(list.get(0).getWeworkUserList()));

        RegionPlanDto again = allDay(Collections.singletonList(a1));
        again.setName(dto.getName());
        // Reusing the name in a second add is refused with a BusinessException whose message says
        // the activity name is already in use.
        BusinessException e = assertThrows(BusinessException.class, () -> regionPlanService.add(again));
        assertTrue(e.getMessage().contains("活动名已被使用"), e.getMessage());
    }

    @Test
    void editMovesMembersAndRevivesTheCodeOfARegionThatComesBack() {
        // Regions without coordinates are enough here, because edit is checked by region and not
        // by distance.
        RegionInfo a = region("A", null, null);
        RegionInfo b = region("B", null, null);
        String a1 = member(a.getId());
        String b1 = member(b.getId());
        Channel c1 = channel("c1");
        RegionPlanDto dto = allDay(Arrays.asList(a1, b1), c1.getNum());
        String num = regionPlanService.add(dto);
        Long planId = plan(num).getId();
        // B's code is kept so that its same row can be checked after region B comes back.
        MarketingQrcode codeB = qrcodeMapper.getPlanGroupQrcodeByPlanId(planId).stream()
                .filter(q -> q.getRegionInfoId().equals(b.getId())).findFirst().get();

        // Setting the id to the plan number turns the same dto into an edit request.
        dto.setId(num);
        dto.setWeworkUserIds(Collections.singletonList(a1));
        // autoPass(0, 1, ...) switches auto-pass off, so the member rows of the remaining code
        // must then show 0.
        dto.setAutoPass(autoPass(0, 1, null, null));
        regionPlanService.edit(dto);
        // Dropping b1 leaves region B with no members, so its code leaves the live map.
        assertEquals(ImmutableMap.of(c1.getId() + "/" + a.getId(), sorted(a1)), codes(planId));
        assertEquals(Collections.singletonList(0), qrcodeUserMapper.queryPlanQrcodeUserList(corpId, planId,
                qrcodeMapper.getPlanGroupQrcodeByPlanId(planId).get(0).getId()).stream()
                .map(RegionPlanQrcodeUser::getAutoPass).collect(Collectors.toList()));

        dto.setWeworkUserIds(Arrays.asList(a1, b1));
        regionPlanService.edit(dto);
        MarketingQrcode revived = qrcodeMapper.selectByPrimaryKey(codeB.getId());
        // The old row for B is brought back rather than replaced: isDeleted 0 makes it live again
        // and isSync 0 marks it as not yet synced.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(revived.getIsDeleted(), revived.getIsSync()));
        assertEquals(ImmutableMap.of(c1.getId() + "/" + a.getId(), sorted(a1), c1.getId() + "/" + b.getId(), sorted(b1)),
                codes(planId));
        // After the delete-and-revive round trip, code B holds exactly one member row in the
        // all-rows query.
        assertEquals(1, qrcodeUserMapper.queryPlanQrcodeUserAllList(corpId, planId, codeB.getId()).size());

        dto.setId("nope" + uid());
        // An unknown plan number makes edit throw.
        assertThrows(BusinessException.class, () -> regionPlanService.edit(dto));
    }

    @Test
    void timeLinePlanShowsItsCyclesAndEditDeletesACycleWithItsMembersOnTheCodes() {
        RegionInfo a = region("A", null, null);
        String a1 = member(a.getId());
        String b1 = member(region("B", null, null).getId());
        Channel c1 = channel("c1");
        RegionPlanDto dto = allDay(null, c1.getNum());
        // Online type 2 makes this a time-line plan whose members come from cycles; allDay(null)
        // sets no plan-level members.
        dto.setOnLineType(2);
        // The first cycle is the current one and holds a1; the second is not current and holds a1
        // and b1. Only c1/A gets a code, so only the current cycle's members are bound.
        dto.setWorkCycles(Arrays.asList(cycle(true, autoPass(1, 1, null, null), a1), cycle(false, autoPass(1, 1, null, null), a1, b1)));
        String num = regionPlanService.add(dto);
        Long planId = plan(num).getId();
        assertEquals(ImmutableMap.of(c1.getId() + "/" + a.getId(), sorted(a1)), codes(planId));

        RegionPlanDetailDto detail = (RegionPlanDetailDto) regionPlanService.detail(byNum(num));
        assertEquals(2, detail.getWorkCycles().size());
        // Detail returns the current cycle first, with the times it was saved with and its own
        // members.
        WorkCycleDetailDto now = detail.getWorkCycles().get(0);
        assertEquals(Arrays.asList(dto.getWorkCycles().get(0).getStartTime(), dto.getWorkCycles().get(0).getEndTime(), ImmutableSet.of(a1)),
                Arrays.asList(now.getStartTime(), now.getEndTime(), ids(now.getWeworkUserList())));
        MarketingListParams params = new MarketingListParams();
        params.setName(dto.getName());
        // The list view shows the members of all cycles combined, so b1 appears even though it has
        // no code.
        assertEquals(ImmutableSet.of(a1, b1), ids(regionPlanService.list(params).get(0).getWeworkUserList()));

        WorkCycleDto dropped = new WorkCycleDto();
        // The current cycle is sent again with its stored id and isDeleted 1, which deletes it.
        dropped.setId(now.getId());
        dropped.setIsDeleted(1);
        WorkCycleDto kept = dto.getWorkCycles().get(1);
        // The other cycle gets its stored id, so edit treats it as the existing cycle.
        kept.setId(detail.getWorkCycles().get(1).getId());
        dto.setId(num);
        dto.setWorkCycles(Arrays.asList(dropped, kept));
        regionPlanService.edit(dto);
        assertEquals(Collections.singletonList(kept.getId()), ((RegionPlanDetailDto) regionPlanService.detail(byNum(num))).getWorkCycles()
                .stream().map(WorkCycleDetailDto::getId).collect(Collectors.toList()));
        // With the current cycle gone, no running cycle has members, so the plan is left with no
        // live codes.
        assertTrue(codes(planId).isEmpty());
    }

    @Test
    void addRefusesOverlappingCyclesOfASharedDayAndWritesNothing() {
        String a1 = member(null);
        RegionPlanDto dto = allDay(null);
        dto.setOnLineType(2);
        WorkCycleDto morning = cycle(false, autoPass(1, 1, null, null), a1);
        WorkCycleDto late = cycle(false, autoPass(1, 1, null, null), a1);
        // Every ":00" in the times becomes ":30", so on the shared days late starts before morning
        // ends and the two spans overlap.
        late.setStartTime(morning.getStartTime().replace(":00", ":30"));
        late.setEndTime(morning.getEndTime().replace(":00", ":30"));
        dto.setWorkCycles(Arrays.asList(morning, late));
        BusinessException e = assertThrows(BusinessException.class, () -> regionPlanService.add(dto));
        // The refusal carries the message saying the cycles overlap.
        assertTrue(e.getMessage().contains("周期存在交集"), e.getMessage());

        // This moves late to the next weekday with d % 7 + 1: day 3 becomes 4 and day 7 wraps to
        // 1. With no shared day the same times no longer clash.
        late.setCycle(Collections.singleton(morning.getCycle().iterator().next() % 7 + 1));
        regionPlanService.add(dto);
        MarketingPlan query = new MarketingPlan();
        query.setCorpId(corpId);
        // Exactly one plan exists for the corp, so the refused add wrote nothing.
        assertEquals(1, planMapper.selectCount(query));
    }

    @Test
    void enableOffDeletesTheCodesAndOnAssignsThemAgain() {
        RegionInfo a = region("A", null, null);
        String a1 = member(a.getId());
        Channel c1 = channel("c1");
        String num = regionPlanService.add(allDay(Collections.singletonList(a1), c1.getNum()));
        Long planId = plan(num).getId();

        regionPlanService.enable(switchTo(num, 0));
        // Turning the plan off empties the live codes and marks every member row of its code
        // deleted. The code itself is still returned by the ByPlanIdAll query.
        assertEquals(0, plan(num).getIsEnabled());
        assertTrue(codes(planId).isEmpty());
        assertTrue(qrcodeUserMapper.queryPlanQrcodeUserAllList(corpId, planId,
                qrcodeMapper.getPlanGroupQrcodeByPlanIdAll(planId).get(0).getId()).stream().allMatch(u -> u.getIsDeleted() == 1));

        regionPlanService.enable(switchTo(num, 1));
        assertEquals(1, plan(num).getIsEnabled());
        // Turning it on again binds a1 once more, and the all-codes query still finds one code, so
        // the old code is reused rather than a second one made.
        assertEquals(ImmutableMap.of(c1.getId() + "/" + a.getId(), sorted(a1)), codes(planId));
        assertEquals(1, qrcodeMapper.getPlanGroupQrcodeByPlanIdAll(planId).size());
    }

    @Test
    void noChannelPlanGetsTheWeworkChannelAndMembersWithoutRegionFallBackToTheSpares() {
        String none = member(null);
        String spare = member(null);
        RegionPlanDto dto = allDay(Collections.singletonList(none));
        dto.setAlternativeWeworkUserIds(Collections.singletonList(spare));
        Long planId = plan(regionPlanService.add(dto)).getId();
        // With no channel and no member in a region, the plan gets one code keyed -1/-1 that holds
        // only the spare.
        assertEquals(ImmutableMap.of("-1/-1", sorted(spare)), codes(planId));

        CheckUserReq req = new CheckUserReq();
        String placed = member(region("A", null, null).getId());
        req.setWeworkUserIds(Arrays.asList(placed, none, spare));
        // checkWeworkUserRegion returns those of the given members that have no region: none and
        // spare, but not placed.
        assertEquals(ImmutableSet.of(none, spare), ids(regionPlanService.checkWeworkUserRegion(req)));
    }

    @Test
    void regionQrcodeListShowsEachCodeWithItsChannelRegionAndMembers() {
        RegionInfo a = region("A", null, null);
        String a1 = member(a.getId());
        Channel c1 = channel("c1");
        String num = regionPlanService.add(allDay(Collections.singletonList(a1), c1.getNum()));
        MarketingQrcode code = qrcodeMapper.getPlanGroupQrcodeByPlanId(plan(num).getId()).get(0);
        // The code is given a unique URL so the list item's qrcode field can be matched to it.
        code.setQrCodeUrl("http://qr/" + uid());
        qrcodeMapper.updateByPrimaryKeySelective(code);

        List<RegionQrcodeDto> list = regionPlanService.regionQrcodeList(byNum(num));
        assertEquals(1, list.size());
        RegionQrcodeDto got = list.get(0);
        // The expected values are the channel name, the region name, the code URL and auto-pass 1,
        // in the order of the list.
        assertEquals(Arrays.asList("c1", "A", code.getQrCodeUrl(), 1),
                Arrays.asList(got.getChannelName(), got.getRegion(), got.getQrcode(), got.getAutoPass()));
        assertEquals(ImmutableSet.of(a1), ids(got.getWeworkUserList()));
        // The member's nickname is expected back in the "member <id>" form.
        assertEquals("member " + a1, got.getWeworkUserList().get(0).getNickname());
    }

    /** A live time-line plan whose only cycle is not now has no codes: its code list is empty. */
    @Test
    void regionQrcodeListOfAPlanWithoutCodesIsEmpty() {
        RegionPlanDto dto = allDay(null, channel("c1").getNum());
        dto.setOnLineType(2);
        // cycle(false, ...) is not the current cycle, which is why no code is made.
        dto.setWorkCycles(Collections.singletonList(cycle(false, autoPass(1, 1, null, null), member(region("A", null, null).getId()))));
        String num = regionPlanService.add(dto);
        assertTrue(codes(plan(num).getId()).isEmpty());

        assertTrue(regionPlanService.regionQrcodeList(byNum(num)).isEmpty());
    }

    @Test
    void selectRegionPlanQrcodeGivesTheNearestCodeOnceAToken() {
        // The visitor below at 120.15, 30.28 is about 1.3 and 1.0 degrees from Shanghai but about
        // 3.8 and 9.6 from Beijing, so Shanghai's code is the nearest.
        RegionInfo beijing = region("Beijing", "116.40", "39.90");
        RegionInfo shanghai = region("Shanghai", "121.47", "31.23");
        Channel c1 = channel("c1");
        // a code whose region has no position is only a fallback: the nearest located code still wins
        RegionInfo unplaced = region("Unplaced", null, null);
        RegionPlanDto dto = allDay(Arrays.asList(member(beijing.getId()), member(shanghai.getId()), member(unplaced.getId())),
                c1.getNum());
        // initNumber 7 must come back as the selection's activeNumber.
        dto.setInitNumber(7);
        String num = regionPlanService.add(dto);
        MarketingPlan plan = plan(num);
        // Each code's URL ends with its region id, so the code that was chosen can be told apart.
        for (MarketingQrcode q : qrcodeMapper.getPlanGroupQrcodeByPlanId(plan.getId())) {
            q.setQrCodeUrl("http://qr/" + q.getRegionInfoId());
            qrcodeMapper.updateByPrimaryKeySelective(q);
        }
        MarketingChannel mc = marketingChannel(plan.getId(), c1.getId());
        String uniqId = "v" + uid();
        // The report row is found through the uniqId carried in the woauth-user header, and
        // selection writes the visitor's city into it.
        MarketingChannelReport report = new MarketingChannelReport();
        report.setBizId(bizId);
        report.setCorpId(corpId);
        report.setPlanId(plan.getId());
        report.setChannelId(c1.getId());
        report.setUniqId(uniqId);
        reportMapper.insertSelective(report);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("woauth-user", "{\"uniqId\":\"" + uniqId + "\"}");
        SelectRegionPlanQrcodeDto select = new SelectRegionPlanQrcodeDto();
        select.setId(mc.getNum());
        // A fresh token is set here; sending the same token again is refused below.
        select.setToken("t" + uid());
        select.setRegion("Hangzhou");
        select.setLongitude(new BigDecimal("120.15"));
        select.setLatitude(new BigDecimal("30.28"));

        RegionPlanQrcodeDto got = regionPlanService.selectRegionPlanQrcode(request, select);
        assertEquals(Arrays.asList(num, 7, "http://qr/" + shanghai.getId(), "Shanghai"),
                Arrays.asList(got.getId(), got.getActiveNumber(), got.getQrcode(), got.getRegion()));
        assertEquals("Hangzhou", reportMapper.selectByPrimaryKey(report.getId()).getCity());

        BusinessException e = assertThrows(BusinessException.class, () -> regionPlanService.selectRegionPlanQrcode(request, select));
        // The second selection with the used token is refused with the illegal-request message.
        assertTrue(e.getMessage().contains("非法请求"), e.getMessage());

        regionPlanService.enable(switchTo(num, 0));
        // Once the plan is switched off, a fresh token gets null rather than an exception.
        select.setToken("t" + uid());
        assertNull(regionPlanService.selectRegionPlanQrcode(request, select));
    }
}
