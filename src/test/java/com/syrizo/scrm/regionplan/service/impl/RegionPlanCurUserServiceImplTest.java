/*
 * Tests which members sit on a region plan's codes, each code keyed by channel and region. Plans
 * are made through RegionPlanService.add. Work cycles or contact logs are then changed in the
 * database, and assignWeworkUser recomputes the codes: the members of the cycle holding now are
 * placed by their region, spare members take a code when no cycle holds, and a member at the
 * friend limit is dropped. delAssignWorkUser removes the codes and their members, and the test
 * checks that a synced code's id reaches the contact-way Kafka topic.
 */
package com.syrizo.scrm.regionplan.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.region.entity.RegionInfo;
import com.syrizo.scrm.dal.region.entity.RegionPlanWorkCycle;
import com.syrizo.scrm.dal.region.mapper.RegionPlanWorkCycleMapper;
import com.syrizo.scrm.regionplan.dto.PlanQrcodeUserDto;
import com.syrizo.scrm.regionplan.dto.RegionPlanDto;
import com.syrizo.scrm.regionplan.dto.WeworkUserLimitDto;
import com.syrizo.scrm.regionplan.service.RegionPlanCurUserService;
import com.syrizo.scrm.regionplan.service.RegionPlanService;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** RegionPlanCurUserServiceImpl: which members are on a region plan's codes now, by cycle, limit and region. */
@SpringBootTest(classes = Main.class)
class RegionPlanCurUserServiceImplTest extends RegionPlanTestSupport {
    @Autowired RegionPlanCurUserService curUserService;
    @Autowired RegionPlanService regionPlanService;
    @Autowired RegionPlanWorkCycleMapper workCycleMapper;
    @Autowired WeworkContactLogMapper contactLogMapper;
    /**
     * The broker and topic come from the same test config, so the test reads where the contact-way
     * records go.
     */
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.task_config_contact_way}") String contactWayTopic;

    /**
     * One per-member limit entry, whose id is the member num.
     */
    static WeworkUserLimitDto limit(String num, int limitNum) {
        WeworkUserLimitDto l = new WeworkUserLimitDto();
        l.setId(num);
        l.setLimitNum(limitNum);
        return l;
    }

    @Test
    void assignPutsTheMembersOfTheCycleHoldingNowOnTheCodes() {
        RegionInfo a = region("A", null, null);
        RegionInfo b = region("B", null, null);
        String a1 = member(a.getId());
        String b1 = member(b.getId());
        String spare = member(null);
        Channel c1 = channel("c1");
        // A single channel and no plain members; onLineType is set to 2 instead of allDay's 1,
        // with the work cycles below, and the plan-level auto pass is cleared.
        RegionPlanDto dto = allDay(null, c1.getNum());
        dto.setAlternativeWeworkUserIds(Collections.singletonList(spare));
        dto.setOnLineType(2);
        dto.setAutoPass(null);
        // The first cycle holds now, with a type 2 auto pass from 00:00 to 00:01 that leaves now
        // outside, hence autoPass 0 on codeA below; the second cycle is a slot clear of now.
        dto.setWorkCycles(Arrays.asList(cycle(true, autoPass(1, 2, "00:00", "00:01"), a1),
                cycle(false, autoPass(1, 1, null, null), b1)));
        MarketingPlan plan = plan(regionPlanService.add(dto));
        // Only region A's member is on, because only the first cycle holds now; the key is the
        // channel id, a slash, then the region id.
        assertEquals(ImmutableMap.of(c1.getId() + "/" + a.getId(), sorted(a1)), codes(plan.getId()));
        MarketingQrcode codeA = qrcodeMapper.getPlanGroupQrcodeByPlanId(plan.getId()).get(0);
        assertEquals(0, curUserService.getCurQrcodeUser(corpId, plan.getId(), codeA.getId()).get(0).getAutoPass());

        // the day moves on: the first cycle is over, the second holds now
        List<RegionPlanWorkCycle> cycles = workCycleMapper.queryRegionPlanWorkCycle(corpId, plan.getId(), null);
        // Setting the first cycle to tomorrow's ISO weekday number takes it out of today.
        cycles.get(0).setWorkCycle(String.valueOf(LocalDate.now().plusDays(1).getDayOfWeek().getValue()));
        workCycleMapper.updateByPrimaryKeySelective(cycles.get(0));
        RegionPlanWorkCycle second = cycles.get(1);
        // The two dates are 86,399,000 ms, which is 23 h 59 min 59 s, apart, stretching the second
        // cycle across the day.
        second.setWorkStartTime(new Date(0));
        second.setWorkEndTime(new Date(86_399_000L));
        workCycleMapper.updateByPrimaryKeySelective(second);
        curUserService.assignWeworkUser(plan);

        assertEquals(ImmutableMap.of(c1.getId() + "/" + b.getId(), sorted(b1)), codes(plan.getId()));
        List<PlanQrcodeUserDto> left = curUserService.getCurQrcodeUser(corpId, plan.getId(), codeA.getId());
        // codeA's member row is kept but marked deleted, and codeA itself is marked deleted as
        // well.
        assertEquals(Arrays.asList(a1, 1), Arrays.asList(left.get(0).getWeworkUserNum(), left.get(0).getIsDeleted()));
        assertEquals(1, qrcodeMapper.selectByPrimaryKey(codeA.getId()).getIsDeleted());

        // no cycle holds now: the spare members take one code of no region
        second.setWorkCycle(cycles.get(0).getWorkCycle());
        workCycleMapper.updateByPrimaryKeySelective(second);
        curUserService.assignWeworkUser(plan);
        assertEquals(ImmutableMap.of(c1.getId() + "/-1", sorted(spare)), codes(plan.getId()));
    }

    @Test
    void memberWhoReachedTheDayLimitIsLeftOffTheCodes() {
        RegionInfo a = region("A", null, null);
        String a1 = member(a.getId());
        String a2 = member(a.getId());
        Channel c1 = channel("c1");
        RegionPlanDto dto = allDay(Arrays.asList(a1, a2), c1.getNum());
        // a1 may add 1 friend and a2 may add 5, and limitAddFriend is set to 1.
        dto.setLimitAddFriend(1);
        dto.setWeworkUserLimits(Arrays.asList(limit(a1, 1), limit(a2, 5)));
        MarketingPlan plan = plan(regionPlanService.add(dto));
        assertEquals(ImmutableMap.of(c1.getId() + "/" + a.getId(), sorted(a1, a2)), codes(plan.getId()));

        // One contact log for a1 on this plan, added now, brings a1 to its limit of 1, so the next
        // assign leaves a1 off while a2 stays.
        WeworkContactLog log = new WeworkContactLog();
        log.setBizId(bizId);
        log.setCorpId(corpId);
        log.setWeworkUserNum(a1);
        log.setContactId("wm" + uid());
        log.setPlanId(plan.getId());
        log.setAddTime(new Date());
        contactLogMapper.insertSelective(log);
        curUserService.assignWeworkUser(plan);
        assertEquals(ImmutableMap.of(c1.getId() + "/" + a.getId(), sorted(a2)), codes(plan.getId()));
    }

    @Test
    void delAssignWorkUserDeletesTheCodesAndTheirMembersAndSendsThemToSync() {
        RegionInfo a = region("A", null, null);
        Channel c1 = channel("c1");
        MarketingPlan plan = plan(regionPlanService.add(allDay(Collections.singletonList(member(a.getId())), c1.getNum())));
        MarketingQrcode code = qrcodeMapper.getPlanGroupQrcodeByPlanId(plan.getId()).get(0);
        // The code is marked as synced before the delete, and the test then expects its id on the
        // topic.
        code.setIsSync(1);
        qrcodeMapper.updateByPrimaryKeySelective(code);

        // End offsets are taken before the delete, so only records sent after this point are read.
        Map<TopicPartition, Long> mark = mark(bootstrap, contactWayTopic);
        curUserService.delAssignWorkUser(plan);
        assertTrue(codes(plan.getId()).isEmpty());
        assertEquals(Collections.singletonList(1), curUserService.getCurQrcodeUser(corpId, plan.getId(), code.getId()).stream()
                .map(PlanQrcodeUserDto::getIsDeleted).collect(Collectors.toList()));
        // The record key looked for is the code id written as a string.
        assertTrue(sentSince(bootstrap, mark, Collections.singletonList(String.valueOf(code.getId()))));
    }
}
