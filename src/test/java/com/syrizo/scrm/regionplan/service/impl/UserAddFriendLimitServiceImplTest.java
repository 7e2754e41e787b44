/*
 * Integration tests, run against a Spring context and database, of the daily friend-add limits set
 * per member in a region plan group. saveAddFriendLimit replaces the group's list of limits, and
 * getUserLimit reads it back with nicknames. isMoreLimit compares the member's count from
 * getWeworkUserNumAddFriends with that member's limit. Rows are scoped by the corp from the
 * support class plus a plan and group id made fresh for each test instance, so repeated runs don't
 * read each other's rows.
 */
package com.syrizo.scrm.regionplan.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.region.entity.RegionPlanFriendsLimit;
import com.syrizo.scrm.dal.region.mapper.RegionPlanFriendsLimitMapper;
import com.syrizo.scrm.regionplan.dto.WeworkUserLimitDto;
import com.syrizo.scrm.regionplan.service.UserAddFriendLimitService;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** UserAddFriendLimitServiceImpl: members' daily limits of new friends under a region plan, and who reached theirs today. */
@SpringBootTest(classes = Main.class)
class UserAddFriendLimitServiceImplTest extends RegionPlanTestSupport {
    @Autowired UserAddFriendLimitService limitService;
    @Autowired RegionPlanFriendsLimitMapper limitMapper;
    @Autowired WeworkContactLogMapper contactLogMapper;

    /**
     * nanoTime gives each test instance a new plan id, and the group id is derived from it, so the
     * pair is unlikely to match rows left by earlier runs.
     */
    final long planId = System.nanoTime();
    final long groupId = planId + 1;

    /**
     * The DTO id is the member number, which is how saveAddFriendLimit knows whose limit it is.
     */
    static WeworkUserLimitDto limit(String num, int limitNum) {
        WeworkUserLimitDto l = new WeworkUserLimitDto();
        l.setId(num);
        l.setLimitNum(limitNum);
        return l;
    }

    /**
     * Inserts one contact log row, as if the member added a friend at that time under that plan;
     * uid gives each row its own contact id.
     */
    void added(String num, long plan, Date when) {
        WeworkContactLog log = new WeworkContactLog();
        log.setBizId(bizId);
        log.setCorpId(corpId);
        log.setWeworkUserNum(num);
        log.setContactId("wm" + uid());
        log.setPlanId(plan);
        log.setAddTime(when);
        contactLogMapper.insertSelective(log);
    }

    @Test
    void saveUpdatesChangedLimitsAddsNewOnesAndDeletesTheRest() {
        String a = member(null);
        String b = member(null);
        String c = member(null);
        limitService.saveAddFriendLimit(planId, groupId, Arrays.asList(limit(a, 1), limit(b, 2)));
        // The group's first row is a's; its id is taken before the second save so that an in-place
        // update can be checked afterwards.
        Long rowOfA = limitMapper.queryRegionPlanFriendLimit(corpId, planId, groupId).get(0).getId();
        // The second list keeps a with a new limit, leaves out b and adds c.
        limitService.saveAddFriendLimit(planId, groupId, Arrays.asList(limit(a, 3), limit(c, 1)));

        List<WeworkUserLimitDto> got = limitService.getUserLimit(corpId, planId, groupId);
        assertEquals(Arrays.asList(a + ":3:member " + a, c + ":1:member " + c),
                got.stream().map(l -> l.getId() + ":" + l.getLimitNum() + ":" + l.getNickname()).collect(Collectors.toList()));
        // The same id with isDeleted 0 shows that a's row was updated rather than deleted and
        // inserted again.
        assertEquals(Arrays.asList(rowOfA, 0), Arrays.asList(limitMapper.queryRegionPlanFriendLimit(corpId, planId, groupId).get(0).getId(),
                limitMapper.queryRegionPlanFriendLimit(corpId, planId, groupId).get(0).getIsDeleted()));
        RegionPlanFriendsLimit query = new RegionPlanFriendsLimit();
        query.setCorpId(corpId);
        query.setWeworkUserNum(b);
        // b's row still exists with isDeleted 1, so leaving a member out of the list is a soft
        // delete.
        assertEquals(1, limitMapper.selectOne(query).getIsDeleted());

        // A null list deletes every limit of the group.
        limitService.saveAddFriendLimit(planId, groupId, null);
        assertTrue(limitService.getUserLimit(corpId, planId, groupId).isEmpty());
    }

    @Test
    void isMoreLimitCountsTodaysAddsUnderThePlanAgainstTheLimit() {
        String a = member(null);
        String free = member(null);
        limitService.saveAddFriendLimit(planId, groupId, Arrays.asList(limit(a, 2)));
        // Of these four adds, only this one counts for a: the next is from yesterday, then one is
        // under another plan and one is by another member.
        added(a, planId, new Date());
        added(a, planId, DateUtils.addDays(new Date(), -1));
        added(a, planId + 5, new Date());
        added(free, planId, new Date());
        assertEquals(1, limitService.getWeworkUserNumAddFriends(corpId, planId, a));
        // One add today against a limit of 2 is not over it; free has no limit row, so it is not
        // over even though it added a friend today.
        assertFalse(limitService.isMoreLimit(corpId, planId, groupId, a));
        assertFalse(limitService.isMoreLimit(corpId, planId, groupId, free));

        added(a, planId, new Date());
        // A second add today brings a to 2, equal to the limit, and that already counts as over.
        assertTrue(limitService.isMoreLimit(corpId, planId, groupId, a));
    }
}
