/*
 * Tests the QR code service on a plan made through MarketingTestSupport. Each test sets the plan's
 * single group to allocation type -1 and takes the plan's first QR code row by id. The first test
 * looks the code up by its state and turns stored sync error texts into messages for the admin.
 * The second inserts a pending refresh task and polls until the refresh run marks it done. The
 * third checks that a change to the plan's auto-pass marks the code for re-sync and that
 * configuring the code again applies the new setting.
 */
package com.syrizo.scrm.marketing.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.entity.MarketingRefreshQrcodeTask;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRefreshQrcodeTaskMapper;
import com.syrizo.scrm.marketing.dto.ConfigQrcodeError;
import com.syrizo.scrm.marketing.dto.MarketingPlanDto;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.marketing.dto.client.MarketingGroupInfoDto;
import com.syrizo.scrm.marketing.service.MarketingQrcodeService;
import com.syrizo.scrm.regionplan.dto.AutoPassDto;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** A plan's QR codes: the client's code, sync errors shown to the admin, and the refresh task. */
@SpringBootTest(classes = Main.class)
class MarketingQrcodeServiceImpTest extends MarketingTestSupport {
    @Autowired MarketingQrcodeService qrcodeService;
    @Autowired MarketingRefreshQrcodeTaskMapper refreshMapper;

    @Test
    void theClientGetsTheGroupCodeAndTheAdminItsSyncErrors() throws Exception {
        MarketingPlanDto dto = planDto("qr-" + uid());
        dto.getGroups().get(0).setAllocType(-1);
        MarketingPlan plan = add(dto);
        MarketingQrcode code = qrcodes(plan).get(0);
        // The code's state is the id the client sees: queryPlanGroupInfo returns it as the group
        // id, and getQrcode finds the code by it.
        List<MarketingGroupInfoDto> groups = qrcodeService.queryPlanGroupInfo(plan.getId(), -1L);
        assertEquals(1, groups.size());
        assertEquals(code.getState(), groups.get(0).getId());
        assertEquals("g1", groups.get(0).getName());
        // A unique URL is written straight to the row, so a matching result can only have come
        // from this code.
        code.setQrCodeUrl("http://qr/" + uid());
        qrcodeMapper.updateByPrimaryKeySelective(code);
        ClientParamsDto p = new ClientParamsDto();
        p.setId(code.getState());
        assertEquals(code.getQrCodeUrl(), qrcodeService.getQrcode(p));
        // An id that matches no code's state makes getQrcode throw a BusinessException rather than
        // return a value.
        p.setId("no-" + uid());
        assertThrows(BusinessException.class, () -> qrcodeService.getQrcode(p));

        // Error texts have the form error(code):message. Code 40098 maps to a fixed message, while
        // for code 1 the text after the colon is returned as it stands, here "other".
        code.setSyncErrorMsg("error(40098):not verified");
        qrcodeMapper.updateByPrimaryKeySelective(code);
        List<ConfigQrcodeError> errors = qrcodeService.getConfigQrcodeErrors(plan.getId());
        assertEquals(1, errors.size());
        assertEquals("g1", errors.get(0).getGroupName());
        assertEquals("存在成员没实名", errors.get(0).getErrorMsg());
        code.setSyncErrorMsg("error(1):other");
        qrcodeMapper.updateByPrimaryKeySelective(code);
        assertEquals("other", qrcodeService.getConfigQrcodeErrors(plan.getId()).get(0).getErrorMsg());
    }

    @Test
    void theRefreshTaskMakesTheCodeAndMarksItsTaskDone() throws Exception {
        MarketingPlanDto dto = planDto("refresh-" + uid());
        dto.getGroups().get(0).setAllocType(-1);
        MarketingPlan plan = add(dto);
        MarketingQrcode code = qrcodes(plan).get(0);
        // A hand-made task row with isSync 0 and an empty error text is a pending refresh of this
        // code.
        MarketingRefreshQrcodeTask task = new MarketingRefreshQrcodeTask();
        task.setBizId(biz.getId());
        task.setMarketingQrcodeId(code.getId());
        task.setIsSync(0);
        task.setSyncErrorMsg("");
        task.setIsDeleted(0);
        task.setCreateBy(-1L);
        task.setCreateTime(new Date());
        task.setUpdateBy(-1L);
        task.setUpdateTime(new Date());
        refreshMapper.insertSelective(task);
        // The work may finish after refreshQrcodeTask returns. The loop polls up to 50 times at
        // 100 ms, about five seconds, and keeps the last row read if isSync never becomes 1.
        qrcodeService.refreshQrcodeTask();
        MarketingRefreshQrcodeTask done = null;
        for (int i = 0; i < 50; i++) {
            done = refreshMapper.selectByPrimaryKey(task.getId());
            if (done.getIsSync() == 1) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(1, done.getIsSync());
        // The task's note is the service's text for a code that had no config id yet, the case
        // that generates a code.
        assertEquals("configId为空，生成二维码", done.getSyncErrorMsg());
        MarketingQrcode made = qrcodeMapper.selectByPrimaryKey(code.getId());
        // The code row is marked synced too, not only its task, and its URL now points at the
        // generated code.
        assertTrue(made.getQrCodeUrl().contains("/stub/wework/qrcode/"), made.getQrCodeUrl());
        assertEquals(1, made.getIsSync());
    }

    @Test
    void aChangedAutoPassPutsTheCodeBackToSync() throws Exception {
        MarketingPlanDto dto = planDto("pass-" + uid());
        dto.getGroups().get(0).setAllocType(-1);
        MarketingPlan plan = add(dto);
        MarketingQrcode code = qrcodes(plan).get(0);
        // configQrcode makes the code with the plan's default auto-pass, so skip_verify is true in
        // the JSON the URL serves.
        qrcodeService.configQrcode(code);
        MarketingQrcode made = qrcodeMapper.selectByPrimaryKey(code.getId());
        assertTrue(way(made).path("skip_verify").asBoolean());
        // unchanged: left alone
        qrcodeService.refreshQrcodeAutoPass(made);
        // isSync stays 1 because the stored setting still matches the plan.
        assertEquals(1, qrcodeMapper.selectByPrimaryKey(code.getId()).getIsSync());

        AutoPassDto manual = new AutoPassDto();
        // isAutoPass 0 turns auto-pass off for the edited plan.
        manual.setIsAutoPass(0);
        manual.setType(1);
        dto.setAutoPass(manual);
        dto.getGroups().get(0).setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum(), other.getNum())));
        planService.editMarketingPlan(dto);
        // made still holds the old setting, so refreshQrcodeAutoPass sees a difference from the
        // plan and resets isSync to 0.
        qrcodeService.refreshQrcodeAutoPass(made);
        MarketingQrcode stale = qrcodeMapper.selectByPrimaryKey(code.getId());
        assertEquals(0, stale.getIsSync());
        // Configuring the stale row again writes the new setting into the code, so skip_verify now
        // reads false.
        qrcodeService.configQrcode(stale);
        assertFalse(way(stale).path("skip_verify").asBoolean());
    }

    /**
     * Reads the JSON that the code's URL serves. The tests look at its skip_verify and user
     * fields.
     */
    static JsonNode way(MarketingQrcode q) {
        return new RestTemplate().getForObject(q.getQrCodeUrl(), JsonNode.class);
    }
}
