/*
 * Tests how curCycleAutoPass answers 1 or 0 from a stored auto-pass config. Type 1 goes by
 * isAutoPass alone, while type 2 also needs the current time to lie between start and end. Every
 * save goes through the now helper, which saves and then reads. A second save for the same plan,
 * group and cycle replaces the config rather than adding a row. A config keyed by a real cycle id
 * stands apart from the null-cycle one, and deleting that cycle by num drops its config.
 */
package com.syrizo.scrm.regionplan.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.region.entity.RegionPlanAutoPassConfig;
import com.syrizo.scrm.dal.region.entity.RegionPlanWorkCycle;
import com.syrizo.scrm.dal.region.mapper.RegionPlanAutoPassConfigMapper;
import com.syrizo.scrm.dal.region.mapper.RegionPlanWorkCycleMapper;
import com.syrizo.scrm.regionplan.dto.AutoPassDto;
import com.syrizo.scrm.regionplan.dto.WorkCycleDto;
import com.syrizo.scrm.regionplan.service.RegionPlanAutoPassService;
import java.time.LocalTime;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** RegionPlanAutoPassServiceImpl: whether a cycle's new friends pass on their own now, from its stored config. */
@SpringBootTest(classes = Main.class)
class RegionPlanAutoPassServiceImplTest extends RegionPlanTestSupport {
    @Autowired RegionPlanAutoPassService autoPassService;
    @Autowired RegionPlanAutoPassConfigMapper configMapper;
    @Autowired RegionPlanWorkCycleMapper workCycleMapper;

    /**
     * JUnit makes a new instance for each test, so every test gets its own nanoTime plan id, with
     * the group id derived from it, and the configs of different tests don't meet.
     */
    final long planId = System.nanoTime();
    final long groupId = planId + 1;

    /**
     * Saves the config under the cycle id (null allowed) and answers what curCycleAutoPass says
     * right after.
     */
    int now(Long cycleId, AutoPassDto config) {
        autoPassService.saveAutoPass(planId, groupId, cycleId, config);
        return autoPassService.curCycleAutoPass(corpId, planId, groupId, cycleId);
    }

    @Test
    void curCycleAutoPassFollowsTheSavedConfig() {
        // With nothing saved yet, the answer is 1.
        assertEquals(1, autoPassService.curCycleAutoPass(corpId, planId, groupId, null));
        // Only the times of a slot holding now are used; at 14:20, for example, they are 13:20 and
        // 15:20, so a type 2 config over them passes now.
        WorkCycleDto slot = cycle(true, null);
        String around = slot.getStartTime();
        String until = slot.getEndTime();
        assertEquals(1, now(null, autoPass(1, 2, around, until)));
        AutoPassDto got = autoPassService.getAutoPassConfig(corpId, planId, groupId, null);
        assertEquals(Arrays.asList(1, 2, around, until), Arrays.asList(got.getIsAutoPass(), got.getType(), got.getStartTime(), got.getEndTime()));

        // A half-hour slot on the other half of the day: at 09:00 it runs from 22:00 to 22:30, and
        // at 15:00 from 00:00 to 00:30, so now is outside it and type 2 answers 0.
        String elsewhere = LocalTime.now().getHour() < 12 ? "22:00" : "00:00";
        assertEquals(0, now(null, autoPass(1, 2, elsewhere, elsewhere.replace(":00", ":30"))));
        assertEquals(0, now(null, autoPass(0, 1, null, null)));
        assertEquals(1, now(null, autoPass(1, 1, null, null)));
        RegionPlanAutoPassConfig query = new RegionPlanAutoPassConfig();
        query.setCorpId(corpId);
        // Four saves for the same plan, group and null cycle leave one config row in the corp.
        assertEquals(1, configMapper.selectCount(query));
        got = autoPassService.getAutoPassConfig(corpId, planId, groupId, null);
        // The last save was type 1 with null times, so the start reads back null and the earlier
        // 22:00 or 00:00 is gone.
        assertEquals(Arrays.asList(1, 1, null), Arrays.asList(got.getIsAutoPass(), got.getType(), got.getStartTime()));
    }

    @Test
    void eachCycleHasItsOwnConfigAndDeletingTheCycleDropsIt() {
        RegionPlanWorkCycle cycle = new RegionPlanWorkCycle();
        // insertSelective fills in the id used below as the cycle key.
        cycle.setNum("wc" + uid());
        cycle.setBizId(bizId);
        cycle.setCorpId(corpId);
        cycle.setPlanId(planId);
        cycle.setPlanGroupId(groupId);
        cycle.setWorkCycle("1");
        cycle.setIsDeleted(0);
        workCycleMapper.insertSelective(cycle);
        assertEquals(0, now(cycle.getId(), autoPass(0, 1, null, null)));
        assertEquals(1, now(null, autoPass(1, 1, null, null)));
        // The cycle's own config still says 0 after the null-cycle config was saved as 1, so the
        // two are kept apart.
        assertEquals(0, autoPassService.curCycleAutoPass(corpId, planId, groupId, cycle.getId()));

        autoPassService.delCycleAutoPass(corpId, planId, groupId, cycle.getNum(), user.getId());
        assertNull(autoPassService.getAutoPassConfig(corpId, planId, groupId, cycle.getId()));
        // With the cycle's config gone, the answer is 1, the same as when nothing is saved.
        assertEquals(1, autoPassService.curCycleAutoPass(corpId, planId, groupId, cycle.getId()));
        assertEquals(1, autoPassService.getAutoPassConfig(corpId, planId, groupId, null).getIsAutoPass());
    }
}
