/*
 * Checks ConfigMarketQrcodeTaskService, which turns a marketing plan's QR codes into contact ways
 * and reads the result back over HTTP from each code's URL. handTask's outcome is awaited by
 * polling the code row with synced(...). One test follows a single code with allocType -1: first
 * sync covering both members, a re-sync after a member leaves the group, and removal once the plan
 * is switched off. The other shows that a weighted plan gets one code per member.
 */
package com.syrizo.scrm.marketing.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.marketing.dto.MarketingPlanDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanSwitchParams;
import com.syrizo.scrm.marketing.service.ConfigMarketQrcodeTaskService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/** The QR code task: a plan's unsynced codes become WeChat Work contact ways, and deleted ones are taken back. */
@SpringBootTest(classes = Main.class)
class ConfigMarketQrcodeTaskServiceImplTest extends MarketingTestSupport {
    @Autowired ConfigMarketQrcodeTaskService taskService;

    /**
     * Polls the row up to 50 times, 100 ms apart (about 5 s), until it is synced or carries a
     * non-empty error message; after that it returns whatever the last read gives.
     */
    MarketingQrcode synced(Long id) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            MarketingQrcode q = qrcodeMapper.selectByPrimaryKey(id);
            if (q.getIsSync() == 1 || (q.getSyncErrorMsg() != null && !q.getSyncErrorMsg().isEmpty())) {
                return q;
            }
            Thread.sleep(100);
        }
        return qrcodeMapper.selectByPrimaryKey(id);
    }

    static JsonNode way(String url) {
        // A 4xx answer is raised by RestTemplate as HttpClientErrorException, which the removal
        // check relies on.
        return new RestTemplate().getForObject(url, JsonNode.class);
    }

    @Test
    void codesAreMadeForTheirMembersAndTakenBackWhenSwitchedOff() throws Exception {
        MarketingPlanDto dto = planDto("task-" + uid());
        // With allocType -1 the group's single code is expected to carry every member of the
        // group.
        dto.getGroups().get(0).setAllocType(-1);
        MarketingPlan plan = add(dto);
        MarketingQrcode code = qrcodes(plan).get(0);
        taskService.handTask(code.getId());
        MarketingQrcode done = synced(code.getId());
        // On failure the assertion message shows the sync error.
        assertEquals(1, done.getIsSync(), done.getSyncErrorMsg());
        JsonNode way = way(done.getQrCodeUrl());
        assertEquals(code.getState(), way.path("state").asText());
        List<String> users = new ArrayList<>();
        way.path("user").forEach(u -> users.add(u.asText()));
        assertEquals(2, users.size());
        assertTrue(users.contains(me.getWeworkUserId()) && users.contains(other.getWeworkUserId()), users.toString());
        // The contact way is read back with skip_verify set to true.
        assertTrue(way.path("skip_verify").asBoolean());
        // a synced code is left alone
        taskService.handTask(code.getId());

        // other leaves the group: its code is synced again with me alone
        dto.getGroups().get(0).setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum())));
        planService.editMarketingPlan(dto);
        // Editing the plan marks its code unsynced again, so handTask takes it up once more.
        assertEquals(0, qrcodeMapper.selectByPrimaryKey(code.getId()).getIsSync());
        taskService.handTask(code.getId());
        MarketingQrcode again = synced(code.getId());
        // The re-sync keeps the same config id rather than creating a new one.
        assertEquals(done.getQrConfigId(), again.getQrConfigId());
        assertEquals(me.getWeworkUserId(), way(again.getQrCodeUrl()).path("user").get(0).asText());
        assertEquals(1, way(again.getQrCodeUrl()).path("user").size());

        MarketingPlanSwitchParams off = new MarketingPlanSwitchParams();
        off.setId(plan.getNum());
        off.setIsEnabled(0);
        planService.enable(off);
        taskService.handTask(code.getId());
        // After the plan is disabled, handTask removes the code: it is marked deleted and its
        // config id is set to "".
        MarketingQrcode gone = synced(code.getId());
        assertEquals(1, gone.getIsDeleted());
        assertEquals("", gone.getQrConfigId());
        try {
            // The URL of the first sync must now answer with a client error.
            way(done.getQrCodeUrl());
            throw new AssertionError("contact way still there");
        } catch (HttpClientErrorException expected) {
            // taken back from WeChat Work
        }
    }

    @Test
    void weightedCodesEachTakeOneMember() throws Exception {
        // The default plan from planDto is weighted, so handTask gets one call per code.
        MarketingPlan plan = add(planDto("task-w-" + uid()));
        for (MarketingQrcode code : qrcodes(plan)) {
            taskService.handTask(code.getId());
        }
        List<String> users = new ArrayList<>();
        for (MarketingQrcode code : qrcodes(plan)) {
            MarketingQrcode done = synced(code.getId());
            JsonNode way = way(done.getQrCodeUrl());
            assertEquals(1, way.path("user").size());
            users.add(way.path("user").get(0).asText());
        }
        // Both lists are sorted so the check does not depend on which code went to which member.
        users.sort(null);
        List<String> expected = new ArrayList<>();
        expected.add(me.getWeworkUserId());
        expected.add(other.getWeworkUserId());
        expected.sort(null);
        assertEquals(expected, users);
    }
}
