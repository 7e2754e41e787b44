/*
 * Tests saving members per work cycle of a plan group, using a null cycle id for the list that has
 * no cycle. Each save diffs against the stored rows of that cycle only, so saving cycle one again
 * with b and c marks a's row deleted without touching cycle two or the null-cycle list. Reads
 * return member nums in save order, names with avatars, and the members of several cycles at once.
 * Deleting cycle one by num empties that cycle alone.
 */
package com.syrizo.scrm.regionplan.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.region.entity.RegionPlanCycleUser;
import com.syrizo.scrm.dal.region.entity.RegionPlanWorkCycle;
import com.syrizo.scrm.dal.region.mapper.RegionPlanCycleUserMapper;
import com.syrizo.scrm.dal.region.mapper.RegionPlanWorkCycleMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.regionplan.service.RegionPlanCycleUserService;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** RegionPlanCycleUserServiceImpl: the members online in a cycle (or all day), saved as a diff of the stored ones. */
@SpringBootTest(classes = Main.class)
class RegionPlanCycleUserServiceImplTest extends RegionPlanTestSupport {
    @Autowired RegionPlanCycleUserService cycleUserService;
    @Autowired RegionPlanCycleUserMapper cycleUserMapper;
    @Autowired RegionPlanWorkCycleMapper workCycleMapper;

    final long planId = System.nanoTime();
    final long groupId = planId + 1;

    /**
     * Inserts a bare cycle row with work cycle "1" in this test's plan and group, so its generated
     * id and its num can key the members.
     */
    RegionPlanWorkCycle cycle() {
        RegionPlanWorkCycle c = new RegionPlanWorkCycle();
        c.setNum("wc" + uid());
        c.setBizId(bizId);
        c.setCorpId(corpId);
        c.setPlanId(planId);
        c.setPlanGroupId(groupId);
        c.setWorkCycle("1");
        c.setIsDeleted(0);
        workCycleMapper.insertSelective(c);
        return c;
    }

    /**
     * Member nums of the users, in the order given.
     */
    static List<String> ids(List<WeworkUserDto> users) {
        return users.stream().map(WeworkUserDto::getId).collect(Collectors.toList());
    }

    @Test
    void saveCycleUserKeepsCyclesApartAndDeletesWhoIsLeftOut() {
        String a = member(null);
        String b = member(null);
        String c = member(null);
        RegionPlanWorkCycle one = cycle();
        RegionPlanWorkCycle two = cycle();
        cycleUserService.saveCycleUser(planId, groupId, null, Arrays.asList(a, b));
        cycleUserService.saveCycleUser(planId, groupId, one.getId(), Arrays.asList(a, b));
        cycleUserService.saveCycleUser(planId, groupId, two.getId(), Arrays.asList(b, c));
        // Second save for cycle one: b stays, c is added and a's row is marked deleted.
        cycleUserService.saveCycleUser(planId, groupId, one.getId(), Arrays.asList(b, c));

        assertEquals(Arrays.asList(a, b), cycleUserService.getCycleUsers(corpId, planId, groupId, null));
        assertEquals(Arrays.asList(b, c), cycleUserService.getCycleUsers(corpId, planId, groupId, one.getId()));
        RegionPlanCycleUser query = new RegionPlanCycleUser();
        query.setCorpId(corpId);
        query.setPlanWorkCycleId(one.getId());
        query.setWeworkUserNum(a);
        // Exactly one row for a in cycle one, now with isDeleted 1, so the diff updates the row
        // rather than inserting a new one.
        assertEquals(Arrays.asList(1), cycleUserMapper.select(query).stream().map(RegionPlanCycleUser::getIsDeleted).collect(Collectors.toList()));
        List<WeworkUserDto> info = cycleUserService.getCycleUserInfo(corpId, planId, groupId, null);
        assertEquals(Arrays.asList("member " + a, "http://avatar/" + a), Arrays.asList(info.get(0).getNickname(), info.get(0).getAvatar()));
        // Cycles one and two both hold b and c, yet each comes back only once.
        assertEquals(Arrays.asList(b, c), ids(cycleUserService.getTimeLineUserInfo(corpId, planId, groupId, Arrays.asList(one.getId(), two.getId()))));

        // delCycleUser takes the cycle's num, not its id, along with the operator's user id.
        cycleUserService.delCycleUser(corpId, planId, groupId, one.getNum(), user.getId());
        assertTrue(cycleUserService.getCycleUsers(corpId, planId, groupId, one.getId()).isEmpty());
        assertEquals(Arrays.asList(b, c), cycleUserService.getCycleUsers(corpId, planId, groupId, two.getId()));
    }
}
