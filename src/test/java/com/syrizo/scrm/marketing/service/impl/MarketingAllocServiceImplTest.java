/*
 * Tests MarketingAllocService's weighted queues for plan groups, kept as Redis lists. Weights are
 * divided by their greatest common divisor and each member is queued that many times; each
 * getRedisAllocCache call takes one entry, and taking the last one refills the queue. Editing
 * weights rebuilds the queue, deleting it empties the list, and a lost queue is rebuilt when next
 * asked for. Members with weight 0 and groups with allocType -1 get no entries.
 */
package com.syrizo.scrm.marketing.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupUser;
import com.syrizo.scrm.marketing.dto.MarketingCacheDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanDto;
import com.syrizo.scrm.marketing.service.MarketingAllocService;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The weighted allocation queues of plan groups in Redis. */
@SpringBootTest(classes = Main.class)
class MarketingAllocServiceImplTest extends MarketingTestSupport {
    @Autowired MarketingAllocService allocService;

    @Test
    void membersAreHandedOutByTheirWeightsRoundAfterRound() throws Exception {
        MarketingPlanDto dto = planDto("alloc-" + uid());
        MarketingPlan plan = add(dto);
        // All group users share one plan group here, so the first one's group id is the group.
        List<MarketingPlanGroupUser> users = groupUsers(plan);
        Long groupId = users.get(0).getPlanGroupId();
        // Finds me's group-user id to count how often me is handed out.
        Long meId = users.stream().filter(u -> u.getWeworkUserNum().equals(me.getNum())).findFirst().get().getId();
        // weights 3 and 6 are cut by their gcd to 1 and 2
        assertEquals(3, allocList(plan, groupId).size());
        // Two full rounds, to show the queue refills after each one.
        for (int round = 0; round < 2; round++) {
            Map<Long, Integer> handed = new HashMap<>();
            for (int i = 0; i < 3; i++) {
                MarketingCacheDto d = allocService.getRedisAllocCache(plan.getId(), groupId);
                // Each answer reports the divisor used, 3 for weights 3 and 6.
                assertEquals(3, d.getGcd());
                handed.merge(d.getGroupUserId(), 1, Integer::sum);
            }
            // Me is handed out once per round and other twice, matching the reduced weights 1 and
            // 2.
            assertEquals(1, handed.get(meId));
            assertEquals(Arrays.asList(1, 2), handed.values().stream().sorted().collect(Collectors.toList()));
            // the last one refills the queue
            assertEquals(3, allocList(plan, groupId).size());
        }
        // new weights 2 and 2: the queue is rebuilt with one entry each
        dto.getGroups().get(0).getWeworkUserWeights().put(me.getNum(), 2);
        dto.getGroups().get(0).getWeworkUserWeights().put(other.getNum(), 2);
        planService.editMarketingPlan(dto);
        // Gives the rebuild after the edit time to finish before the queue is read.
        Thread.sleep(500);
        assertEquals(2, allocList(plan, groupId).size());
        assertEquals(2, allocService.getRedisAllocCache(plan.getId(), groupId).getGcd());
        allocService.delRedisAllocCache(plan.getId(), Arrays.asList(groupId));
        // The queue lives under "marketing:alloc:<planId>:<groupId>" and is empty after the
        // delete.
        assertTrue(stringRedis.opsForList().range("marketing:alloc:" + plan.getId() + ":" + groupId, 0, -1).isEmpty());
        // A null group id gives null.
        assertNull(allocService.getRedisAllocCache(plan.getId(), null));
    }

    @Test
    void aLostQueueIsRebuiltForTheAllocationAskedFor() throws Exception {
        MarketingPlan plan = add(planDto("realloc-" + uid()));
        Long groupId = groupUsers(plan).get(0).getPlanGroupId();
        assertEquals(3, allocList(plan, groupId).size());
        allocService.delRedisAllocCache(plan.getId(), Arrays.asList(groupId));
        // The deleted queue is rebuilt on demand: 3 entries are made, one is taken, and 2 remain.
        MarketingCacheDto d = allocService.getRedisAllocCache(plan.getId(), groupId);
        assertEquals(3, d.getGcd());
        assertEquals(2, allocList(plan, groupId).size());
    }

    @Test
    void unweightedMembersAndGroupsGetNoQueue() throws Exception {
        MarketingPlanDto dto = planDto("noalloc-" + uid());
        // Me's weight 0 leaves me out of the queue.
        dto.getGroups().get(0).getWeworkUserWeights().put(me.getNum(), 0);
        MarketingPlan plan = add(dto);
        Long groupId = groupUsers(plan).get(0).getPlanGroupId();
        Long otherId = groupUsers(plan).stream().filter(u -> u.getWeworkUserNum().equals(other.getNum())).findFirst().get().getId();
        // only other is weighted: one entry
        assertEquals(1, allocList(plan, groupId).size());
        // The single entry belongs to other.
        assertEquals(otherId, allocService.getRedisAllocCache(plan.getId(), groupId).getGroupUserId());

        MarketingPlanDto plain = planDto("plain-" + uid());
        // allocType -1 turns weighting off for this group.
        plain.getGroups().get(0).setAllocType(-1);
        MarketingPlan plainPlan = add(plain);
        Long plainGroup = groupUsers(plainPlan).get(0).getPlanGroupId();
        // Even an explicit rebuild, given time to run, makes no queue for this group.
        allocService.genRedisAllocCache(plainPlan.getId());
        Thread.sleep(500);
        assertNull(allocService.getRedisAllocCache(plainPlan.getId(), plainGroup));
    }
}
