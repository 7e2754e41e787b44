/*
 * Checks the installers that run by app code when an app is opened, changed or closed for a
 * merchant: appletShop, bjyMeeting, baijiayunwangxiao and pay. Apps are opened through appBind,
 * the dedicated open methods or CS appBinding, and the rows the installers write are read back
 * through their mappers or through the state endpoint of the configured API host. Each test checks
 * a first open and then what a later open, change or close does: shop seeding happens once, the
 * meeting keeps one setting per merchant, the school config updates in place only when complete,
 * and pay is installed only after the corp is marked paid.
 */
package com.syrizo.scrm.app.center.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.AppOpenBaseReqDto;
import com.syrizo.scrm.common.enums.applet.AppletLevelConfigTypeEnum;
import com.syrizo.scrm.dal.app.entity.App;
import com.syrizo.scrm.dal.applet.entity.AppletLevelConfig;
import com.syrizo.scrm.dal.applet.mapper.AppletLevelConfigMapper;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.wework.entity.TabUrlParamsConfig;
import com.syrizo.scrm.dal.wework.mapper.TabUrlParamsConfigMapper;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The installers the app centre runs, by app code, when an app is opened, changed or closed for a merchant. */
@SpringBootTest(classes = Main.class)
class AppInstallServicesTest extends AppCenterTestBase {
    @Autowired AppletLevelConfigMapper levelConfigMapper;
    @Autowired MeetingSettingMapper meetingSettingMapper;
    @Autowired TabUrlParamsConfigMapper tabConfigMapper;

    @Test
    void appletShopSeedsItsTreesOnTheFirstOpenOnly() {
        App shop = app("appletShop");
        bind(shop, null);
        // Rows are sorted by id, so the categories below come in insert order, which the string
        // compare depends on.
        List<AppletLevelConfig> rows = levelConfigs();
        List<AppletLevelConfig> categories = rows.stream()
                .filter(r -> AppletLevelConfigTypeEnum.CATEGORY.getType().equals(r.getType())).collect(Collectors.toList());
        assertEquals("[推荐, 热销, 新品]", categories.stream().map(AppletLevelConfig::getName).collect(Collectors.toList()).toString());
        List<AppletLevelConfig> areas = rows.stream()
                .filter(r -> AppletLevelConfigTypeEnum.AREA.getType().equals(r.getType())).collect(Collectors.toList());
        Map<String, AppletLevelConfig> byNum = areas.stream().collect(Collectors.toMap(AppletLevelConfig::getNum, Function.identity()));
        // Five area rows are seeded, the district 310101 among them.
        assertEquals(5, areas.size());
        // each district points at its city through p_num
        AppletLevelConfig district = areas.stream().filter(a -> "310101".equals(a.getValue())).findFirst().get();
        // The district's parent is the city row, and that city's own pNum is "0".
        assertEquals("上海市", byNum.get(district.getpNum()).getName());
        assertEquals("0", byNum.get(district.getpNum()).getpNum());

        csBinding(shop, 0, null);
        csBinding(shop, 1, null);
        // Closing and opening again adds no rows, so the seeding does not repeat on a later open.
        assertEquals(rows.size(), levelConfigs().size());
    }

    @Test
    void meetingAppKeepsOneSettingPerMerchant() {
        App meeting = app("bjyMeeting");
        AppOpenBaseReqDto open = open(meeting, "http://meet-" + uid, "id-" + uid, "key-" + uid, null);
        // A key of one space counts as empty, so whitespace-only values are refused.
        open.setFkKey(" ");
        assertEquals("Key不能为空", assertThrows(IllegalArgumentException.class, () -> appCenterService.openBjyMeeting(open)).getMessage());
        // The refused open leaves no binding row behind.
        assertNull(binding(meeting, biz));
        open.setFkKey("key-" + uid);
        // The setting takes url as dominSite, fkId as bjyId and fkKey as bjyKey.
        appCenterService.openBjyMeeting(open);
        MeetingSetting setting = meetingSettingMapper.getSetting(biz.getId());
        assertEquals(open.getUrl(), setting.getDominSite());
        assertEquals(open.getFkId(), setting.getBjyId());
        assertEquals(open.getFkKey(), setting.getBjyKey());

        // CS changes the account: the same row takes it
        open.setFkId("id2-" + uid);
        open.setFkKey("key2-" + uid);
        // The whole open DTO is sent as the configJson of a CS open, and the installer applies it
        // to the merchant's setting.
        csBinding(meeting, 1, JSON.toJSONString(open));
        MeetingSetting q = new MeetingSetting();
        q.setBizId(biz.getId());
        List<MeetingSetting> all = meetingSettingMapper.select(q);
        // Still one row for the merchant, now carrying the new key.
        assertEquals(1, all.size());
        assertEquals("key2-" + uid, all.get(0).getBjyKey());
        // The binding keeps the sent config, so its configJson holds the new fkId.
        assertEquals("id2-" + uid, JSON.parseObject(binding(meeting, biz).getConfigJson()).getString("fkId"));
    }

    @Test
    void netSchoolAppWritesTheTabUrlConfigWhenFullyGiven() {
        App school = app("baijiayunwangxiao");
        AppOpenBaseReqDto open = open(school, "http://school-" + uid, "wx-" + uid, "key-" + uid, null);
        // With no secret the open is refused.
        assertEquals("Secret不能为空", assertThrows(IllegalArgumentException.class, () -> appCenterService.openBjyNetSchool(open)).getMessage());
        open.setFkSecret("secret-" + uid);
        appCenterService.openBjyNetSchool(open);
        // The merchant's tab config of type 1 holds the url, with fkId stored as wxId and fkSecret
        // as wxSecretKey.
        TabUrlParamsConfig config = tabConfig();
        assertEquals(open.getUrl(), config.getUrl());
        JSONObject json = JSON.parseObject(config.getConfigJson());
        assertEquals("wx-" + uid, json.getString("wxId"));
        assertEquals("secret-" + uid, json.getString("wxSecretKey"));

        // a change without the secret leaves the config as it was; a full one updates it in place
        open.setUrl("http://school2-" + uid);
        open.setFkSecret(null);
        csBinding(school, 1, JSON.toJSONString(open));
        // The change without a secret did not touch the url.
        assertEquals("http://school-" + uid, tabConfig().getUrl());
        open.setFkSecret("secret2-" + uid);
        csBinding(school, 1, JSON.toJSONString(open));
        // The same row id with the new url shows the update happened in place.
        assertEquals(config.getId(), tabConfig().getId());
        assertEquals("http://school2-" + uid, tabConfig().getUrl());
    }

    @Test
    void payAppIsInstalledOnlyForAPaidCorp() {
        App pay = app("pay");
        bind(pay, null);
        // The binding opens even though the pay system did not install for this corp.
        assertEquals(1, binding(pay, biz).getIsOpen());
        // the pay system refused the unpaid corp; the binding stands
        assertFalse(state().getBooleanValue("payInstalled"));

        // After this GET, opening sets payInstalled and closing clears it.
        stub("/stub/systems/paid?corpId={c}", biz.getCorpId());
        // The app is closed first, so the next open is a new open made after the corp was marked
        // paid.
        csBinding(pay, 0, null);
        csBinding(pay, 1, null);
        assertTrue(state().getBooleanValue("payInstalled"));
        csBinding(pay, 0, null);
        assertFalse(state().getBooleanValue("payInstalled"));
    }

    /**
     * Reads the pay state for the merchant's corp id from the configured API host.
     */
    private JSONObject state() {
        return stub("/stub/systems/state?corpId={c}", biz.getCorpId());
    }

    /**
     * Builds an open request addressed by the app's num.
     */
    private AppOpenBaseReqDto open(App app, String url, String fkId, String fkKey, String fkSecret) {
        AppOpenBaseReqDto open = new AppOpenBaseReqDto();
        open.setAppId(app.getNum());
        open.setUrl(url);
        open.setFkId(fkId);
        open.setFkKey(fkKey);
        open.setFkSecret(fkSecret);
        return open;
    }

    private List<AppletLevelConfig> levelConfigs() {
        AppletLevelConfig q = new AppletLevelConfig();
        q.setBizId(biz.getId());
        // Sorting by id gives insert order, which the category names assert relies on.
        return levelConfigMapper.select(q).stream().sorted((a, b) -> Long.compare(a.getId(), b.getId())).collect(Collectors.toList());
    }

    private TabUrlParamsConfig tabConfig() {
        TabUrlParamsConfig q = new TabUrlParamsConfig();
        q.setBizId(biz.getId());
        q.setConfigType(1);
        // Config type 1 is the row the school installer writes for the merchant.
        return tabConfigMapper.selectOne(q);
    }
}
