/*
 * Integration tests of the time slots of a region plan group. For a plan with onLineType 2,
 * saveWorkCycle inserts slots that have no id, updates slots that have one and deletes slots
 * flagged isDeleted, and it stores each slot's members and auto pass config beside it. Saving the
 * all-day form removes the slots and keeps the members and config with no slot id.
 * getRegionPlanWorkCycles returns the bare slot rows, and getRegionPlanWorkCycleInfo returns slots
 * with their days, times, members and config in the order they were saved.
 */
package com.syrizo.scrm.regionplan.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.region.entity.RegionPlanWorkCycle;
import com.syrizo.scrm.regionplan.dto.RegionPlanDto;
import com.syrizo.scrm.regionplan.dto.WorkCycleDetailDto;
import com.syrizo.scrm.regionplan.dto.WorkCycleDto;
import com.syrizo.scrm.regionplan.service.RegionPlanAutoPassService;
import com.syrizo.scrm.regionplan.service.RegionPlanCycleUserService;
import com.syrizo.scrm.regionplan.service.WorkCycleService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** WorkCycleServiceImpl: the time slots of a region plan group, each with its members and auto pass config. */
@SpringBootTest(classes = Main.class)
class WorkCycleServiceImplTest extends RegionPlanTestSupport {
    @Autowired WorkCycleService workCycleService;
    @Autowired RegionPlanCycleUserService cycleUserService;
    @Autowired RegionPlanAutoPassService autoPassService;

    final long planId = System.nanoTime();
    final long groupId = planId + 1;

    /**
     * Wraps the slots in the onLineType 2 form of the plan, which carries explicit work cycles.
     */
    static RegionPlanDto timeLine(WorkCycleDto... cycles) {
        RegionPlanDto dto = new RegionPlanDto();
        dto.setOnLineType(2);
        dto.setWorkCycles(Arrays.asList(cycles));
        return dto;
    }

    /**
     * A null id makes saveWorkCycle insert the slot. Days are copied into a set, so repeated
     * varargs collapse and order doesn't matter. Every slot gets the same auto pass config, whose
     * "09:30" start time is checked below.
     */
    static WorkCycleDto slot(String id, String start, String end, Integer... days) {
        WorkCycleDto c = new WorkCycleDto();
        c.setId(id);
        c.setCycle(ImmutableSet.copyOf(days));
        c.setStartTime(start);
        c.setEndTime(end);
        c.setAutoPass(autoPass(1, 2, "09:30", "10:00"));
        return c;
    }

    @Test
    void saveWorkCycleAddsUpdatesAndDeletesSlotsWithTheirMembersAndConfig() {
        String a = member(null);
        String b = member(null);
        WorkCycleDto morning = slot(null, "09:00", "12:00", 1, 3, 5);
        morning.setWeworkUserIds(Collections.singletonList(a));
        WorkCycleDto evening = slot(null, "18:00", "21:30", 2);
        evening.setWeworkUserIds(Arrays.asList(a, b));
        // Both slots are new, so both are inserted, and a belongs to both.
        workCycleService.saveWorkCycle(planId, groupId, timeLine(morning, evening));

        List<WorkCycleDetailDto> info = workCycleService.getRegionPlanWorkCycleInfo(corpId, planId, groupId);
        assertEquals(2, info.size());
        WorkCycleDetailDto first = info.get(0);
        assertEquals(Arrays.asList(ImmutableSet.of(1, 3, 5), "09:00", "12:00", "09:30", "member " + a),
                Arrays.asList(first.getCycle(), first.getStartTime(), first.getEndTime(), first.getAutoPass().getStartTime(),
                        first.getWeworkUserList().get(0).getNickname()));
        // The evening slot lists both of its members.
        assertEquals(2, info.get(1).getWeworkUserList().size());

        // The second slot's row id is kept so the test can check afterwards that its members and
        // config were removed with it.
        Long droppedId = workCycleService.getRegionPlanWorkCycles(corpId, planId, groupId).get(1).getId();
        // Reusing the first slot's id turns this into an update that replaces its days, times and
        // members; b becomes its only member.
        WorkCycleDto changed = slot(first.getId(), "08:00", "09:00", 7);
        changed.setWeworkUserIds(Collections.singletonList(b));
        // An entry with nothing but an id and isDeleted 1 is enough to delete a slot.
        WorkCycleDto dropped = new WorkCycleDto();
        dropped.setId(info.get(1).getId());
        dropped.setIsDeleted(1);
        workCycleService.saveWorkCycle(planId, groupId, timeLine(changed, dropped));

        List<RegionPlanWorkCycle> cycles = workCycleService.getRegionPlanWorkCycles(corpId, planId, groupId);
        assertEquals(1, cycles.size());
        info = workCycleService.getRegionPlanWorkCycleInfo(corpId, planId, groupId);
        // The surviving slot keeps its id while its fields and its member list change.
        assertEquals(Arrays.asList(first.getId(), ImmutableSet.of(7), "08:00", "09:00", b),
                Arrays.asList(info.get(0).getId(), info.get(0).getCycle(), info.get(0).getStartTime(), info.get(0).getEndTime(),
                        info.get(0).getWeworkUserList().get(0).getId()));
        // Deleting a slot also removes its members and its auto pass config.
        assertTrue(cycleUserService.getCycleUsers(corpId, planId, groupId, droppedId).isEmpty());
        assertNull(autoPassService.getAutoPassConfig(corpId, planId, groupId, droppedId));

        // Switching to all day deletes the remaining slot; members and config are then stored with
        // a null slot id, which is how the two reads below find them.
        RegionPlanDto allDay = allDay(Collections.singletonList(a));
        workCycleService.saveWorkCycle(planId, groupId, allDay);
        assertTrue(workCycleService.getRegionPlanWorkCycles(corpId, planId, groupId).isEmpty());
        assertEquals(Collections.singletonList(a), cycleUserService.getCycleUsers(corpId, planId, groupId, null));
        assertEquals(1, autoPassService.getAutoPassConfig(corpId, planId, groupId, null).getType());
    }
}
