/*
 * Integration tests of the tab settings service in the full Spring Boot context. Corp tabs (handle
 * type 0) are added, changed and deleted in one addOrMod call; members store their own seqs
 * (handle type 1); system tabs are added and removed by name for a named corp. The tab URL config,
 * with the main biz's as fallback, feeds the encrypted secret parameters. The service acts for the
 * user that login registers through TestLogin, so switching login switches the biz, corp and
 * member whose tabs are read and written. A random uid and a random bizId keep each test's rows
 * apart.
 */
package com.syrizo.scrm.wework.tab.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CustomerCenterStore;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.AES256Util;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BizApiConfig;
import com.syrizo.scrm.dal.biz.mapper.BizApiConfigMapper;
import com.syrizo.scrm.dal.wework.entity.TabUrlParamsConfig;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.TabUrlParamsConfigMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.tab.dto.SecretParamDto;
import com.syrizo.scrm.wework.tab.dto.SecretParamReq;
import com.syrizo.scrm.wework.tab.dto.TabUrlParamsConfigDto;
import com.syrizo.scrm.wework.tab.dto.WeworkTabReq;
import com.syrizo.scrm.wework.tab.dto.WeworkTabSettingReq;
import com.syrizo.scrm.wework.tab.dto.WeworkTabSettingResp;
import com.syrizo.scrm.wework.tab.service.WeworkTabSettingService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The corp's sidebar tabs, each member's own order of them, and the encrypted parameters a custom tab's URL gets. */
@SpringBootTest(classes = Main.class)
class WeworkTabSettingServiceImplTest {
    @Autowired WeworkTabSettingService tabService;
    @Autowired TabUrlParamsConfigMapper configMapper;
    @Autowired BizApiConfigMapper bizApiConfigMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired WeworkContactMapper contactMapper;
    @Autowired CcCustomerNumService ccCustomerNumService;
    @Autowired CustomerCenterStore store;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${main.biz.id}") Long mainBizId;

    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    /**
     * Drawn from a billion upward so it is unlikely to meet the bizId of existing rows; this biz
     * starts without a tab URL config.
     */
    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE / 2);
    final String corpId = "wwtab" + uid;

    @BeforeEach
    void setUp() {
        // Every test starts logged in as user 1 of this biz and corp.
        login(1L, bizId, corpId);
    }

    CurrentUserInfo login(Long userId, Long biz, String corp) {
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(userId);
        info.setBizId(biz);
        info.setCorpId(corp);
        info.setWeworkUserNum("n" + uid);
        TestLogin.login(redisTemplate, prefix, info);
        return info;
    }

    static WeworkTabSettingReq tab(String id, String name, int seq) {
        WeworkTabSettingReq t = new WeworkTabSettingReq();
        t.setId(id);
        t.setTabName(name);
        t.setTabSeq(seq);
        t.setStatus(1);
        // Only a null name gives no URL; a blank name such as " " still gets one.
        t.setUrl(name == null ? null : "https://tabs.example/" + name);
        return t;
    }

    /**
     * Handle type 0 saves the corp's tabs and type 1 the logged-in member's seqs, and deleteIds
     * are removed within the same call.
     */
    void save(int handleType, List<String> deleteIds, WeworkTabSettingReq... tabs) {
        WeworkTabReq req = new WeworkTabReq();
        req.setHandleType(handleType);
        req.setHandleData(Arrays.asList(tabs));
        req.setDeleteIds(deleteIds);
        tabService.addOrMod(req);
    }

    /**
     * With handle type 1 the tabs still come in the corp's order but carry the logged-in member's
     * seqs where it has stored them.
     */
    List<WeworkTabSettingResp> list(int handleType) {
        WeworkTabReq req = new WeworkTabReq();
        req.setHandleType(handleType);
        return tabService.tabSettingList(req);
    }

    /** name:seq of each tab, in the corp's order. */
    List<String> seqs(int handleType) {
        return list(handleType).stream().map(t -> t.getTabName() + ":" + t.getTabSeq()).collect(Collectors.toList());
    }

    String id(String name) {
        // Looks the id up among the corp's tabs; get throws if no tab has that name.
        return list(0).stream().filter(t -> t.getTabName().equals(name)).findFirst().get().getId();
    }

    @Test
    void corpTabsAreAddedChangedAndDeletedAtOnce() {
        save(0, null, tab(null, "orders", 1), tab(null, "coupons", 2));
        List<WeworkTabSettingResp> tabs = list(0);
        // A new custom tab comes back with tab type 2, status 1 and the URL it was given.
        assertEquals(Arrays.asList("orders:1", "coupons:2"), seqs(0));
        assertEquals(Arrays.asList(2, 1, "https://tabs.example/orders"),
                Arrays.asList(tabs.get(0).getTabType(), tabs.get(0).getStatus(), tabs.get(0).getUrl()));

        WeworkTabSettingReq renamed = tab(tabs.get(0).getId(), "my orders", 3);
        renamed.setStatus(0);
        // One call renames and disables the first tab, deletes the second and adds points; the
        // list is ordered by seq, so points (2) comes before my orders (3).
        save(0, Collections.singletonList(tabs.get(1).getId()), renamed, tab(null, "points", 2));
        assertEquals(Arrays.asList("points:2", "my orders:3"), seqs(0));
        // A disabled tab stays in the list, with status 0.
        assertEquals(0, list(0).get(1).getStatus());

        // A blank tab name fails the whole call, so late, which came first in it, is not stored
        // either.
        assertThrows(IllegalArgumentException.class, () -> save(0, null, tab(null, "late", 4), tab(null, " ", 5)));
        // A blank delete id is refused the same way.
        assertThrows(IllegalArgumentException.class, () -> save(0, Collections.singletonList(" "), tab(null, "late", 4)));
        assertEquals(Arrays.asList("points:2", "my orders:3"), seqs(0));
        // Another corp with the same biz and user sees none of these tabs.
        login(1L, bizId, "wwtab-other" + uid);
        assertEquals(Collections.emptyList(), list(0));
    }

    @Test
    void membersKeepTheirOwnOrderAndGetNewTabsAtItsEnd() {
        // Corp tabs a:1 and b:2; user 1 then stores b:1 and a:2, the tab without an id in its save
        // is dropped, and the corp's own seqs stay as they were.
        save(0, null, tab(null, "a", 1), tab(null, "b", 2));
        save(1, null, tab(id("b"), "b", 1), tab(id("a"), "a", 2), tab(null, "dropped", 3));
        assertEquals(Arrays.asList("a:2", "b:1"), seqs(1));
        assertEquals(Arrays.asList("a:1", "b:2"), seqs(0));

        // The corp adds c:3 and d:4, and user 1 sees them at 3 and 4, after its own seqs 1 and 2.
        save(0, null, tab(null, "c", 3), tab(null, "d", 4));
        assertEquals(Arrays.asList("a:2", "b:1", "c:3", "d:4"), seqs(1));
        // A member save needs only the tabs it changes; a keeps its earlier 2.
        save(1, null, tab(id("d"), "d", 1), tab(id("b"), "b", 4));
        assertEquals(Arrays.asList("a:2", "b:4", "c:3", "d:1"), seqs(1));

        // User 2's saves do not touch user 1's seqs, and saving c twice keeps the last value, 1.
        login(2L, bizId, corpId);
        save(1, null, tab(id("c"), "c", 9));
        save(1, null, tab(id("c"), "c", 1), tab(id("a"), "a", 7));
        // b and d have no seq stored by user 2 and show the corp's 2 and 4.
        assertEquals(Arrays.asList("a:7", "b:2", "c:1", "d:4"), seqs(1));
        // The new tab e goes after user 2's two stored seqs, at 3, while user 1, with four stored
        // seqs, gets it at 5.
        save(0, null, tab(null, "e", 5));
        assertEquals(Arrays.asList("a:7", "b:2", "c:1", "d:4", "e:3"), seqs(1));
        login(1L, bizId, corpId);
        assertEquals(Arrays.asList("a:2", "b:4", "c:3", "d:1", "e:5"), seqs(1));
    }

    @Test
    void systemTabsComeOnlyToCorpsWithTabs() {
        // A corp with no tabs gets no system tab.
        tabService.addSystemTab(bizId, corpId, "portrait");
        assertEquals(Collections.emptyList(), list(0));
        save(0, null, tab(null, "a", 1), tab(null, "b", 2));
        // User 1 stores only b:1, so a keeps the corp's seq 1 in its view.
        save(1, null, tab(id("b"), "b", 1));
        // The job adds the tab to the corp it names, whoever is logged in.
        login(2L, bizId + 1, "wwtab-other" + uid);
        tabService.addSystemTab(bizId, corpId, "portrait");
        assertEquals(Collections.emptyList(), list(0));
        login(1L, bizId, corpId);
        // The system tab is appended after the corp's two tabs at 3, and after user 1's single
        // stored seq at 2.
        assertEquals(Arrays.asList("a:1", "b:2", "portrait:3"), seqs(0));
        assertEquals(Arrays.asList("a:1", "b:1", "portrait:2"), seqs(1), "after the member's own tabs");
        // The system tab carries no URL.
        assertNull(list(0).get(2).getUrl());
        // Removal goes by tab name and takes the custom tab a as well as portrait; unknown and
        // blank names are ignored, and a null list removes nothing.
        tabService.delSystemTabs(bizId, corpId, Arrays.asList("portrait", "a", "none", " "));
        assertEquals(Collections.singletonList("b:2"), seqs(0));
        tabService.delSystemTabs(bizId, corpId, null);
        assertEquals(Collections.singletonList("b:2"), seqs(0));
    }

    TabUrlParamsConfigDto config(String url) {
        TabUrlParamsConfigDto c = new TabUrlParamsConfigDto();
        c.setUrl(url);
        c.setWxId("wx" + uid);
        c.setWxKey("key");
        c.setWxSecretKey("secret-key");
        c.setRegionName("east");
        return c;
    }

    /** The main biz starts without a tab URL config or API secret (its rows are this test's alone). */
    void clearMainBiz() {
        TabUrlParamsConfig main = new TabUrlParamsConfig();
        main.setBizId(mainBizId);
        configMapper.delete(main);
        BizApiConfig api = new BizApiConfig();
        api.setBizId(mainBizId);
        bizApiConfigMapper.delete(api);
    }

    @Test
    void tabUrlConfigIsKeptPerBizWithTheMainBizsAsFallback() {
        clearMainBiz();
        // Neither this biz nor the main biz has a config, so the result is null.
        assertNull(tabService.getTabUrlParamsConfig());
        login(1L, mainBizId, "wwmain" + uid);
        tabService.setTabUrlParamsConfig(config("https://main.example"));
        // The region name is saved, but no regionId comes back for it.
        assertNull(tabService.getTabUrlParamsConfig().getRegionId());
        login(1L, bizId, corpId);
        // A biz without its own config reads the main biz's.
        assertEquals(config("https://main.example"), tabService.getTabUrlParamsConfig());

        // Saving twice leaves one row for the biz, holding the latest URL, as the mapper query
        // below shows.
        tabService.setTabUrlParamsConfig(config("https://first.example"));
        tabService.setTabUrlParamsConfig(config("https://sub.example"));
        assertEquals(config("https://sub.example"), tabService.getTabUrlParamsConfig());
        TabUrlParamsConfig mine = new TabUrlParamsConfig();
        mine.setBizId(bizId);
        List<TabUrlParamsConfig> rows = configMapper.select(mine);
        assertEquals(Arrays.asList(1, "https://sub.example"), Arrays.asList(rows.size(), rows.get(0).getUrl()));

        TabUrlParamsConfigDto noKey = config("https://sub.example");
        noKey.setWxKey("");
        // An empty wxKey is refused with IllegalArgumentException, a null config with
        // BusinessException.
        assertThrows(IllegalArgumentException.class, () -> tabService.setTabUrlParamsConfig(noKey));
        assertThrows(BusinessException.class, () -> tabService.setTabUrlParamsConfig(null));
    }

    @Test
    void secretParamsDescribeTheContactEncryptedWithTheMainBizsSecret() throws Exception {
        clearMainBiz();
        WeworkUser staff = new WeworkUser();
        staff.setCorpId(corpId);
        staff.setWeworkUserId("zhang");
        staff.setNum("n" + uid);
        staff.setMobile("13800000001");
        // Its num is the login's member num, and this mobile comes back as weworkUserMobile.
        weworkUserMapper.insertSelective(staff);
        WeworkContact contact = new WeworkContact();
        contact.setBizId(bizId);
        contact.setCorpId(corpId);
        contact.setContactId("wm" + uid);
        contact.setUnionid("union-" + uid);
        contactMapper.insertSelective(contact);
        // Links a second mobile, in the customer center, to the customer number of this contact;
        // it comes back in contactMobiles.
        store.linkMobile(bizId, "13900000002", ccCustomerNumService.getCustomerNumByWeworkContactId(bizId, "wm" + uid, null));
        SecretParamReq req = new SecretParamReq();
        req.setContactId("wm" + uid);

        // No tab URL config yet, so no parameters.
        assertNull(tabService.getSecretParams(req));
        tabService.setTabUrlParamsConfig(config("https://sub.example"));
        // With the config but no API secret for the main biz there are still none.
        assertNull(tabService.getSecretParams(req));
        BizApiConfig api = new BizApiConfig();
        api.setBizId(mainBizId);
        api.setSecret("s3cret-" + uid);
        // The secret belongs to the main biz, not to this test's biz.
        bizApiConfigMapper.insertSelective(api);

        String params = tabService.getSecretParams(req);
        assertTrue(params.startsWith("params="), params);
        // Drops the 7-character params= prefix and decrypts the rest with the main biz's secret
        // into the DTO.
        SecretParamDto dto = JacksonUtil.str2Obj(AES256Util.decode(params.substring(7), "s3cret-" + uid), SecretParamDto.class);
        // The wx fields come from the tab config, weworkUserId is the member num n+uid rather than
        // the user id zhang, and the mobile is the staff member's.
        assertEquals(Arrays.asList(bizId, corpId, "wx" + uid, "key", "secret-key", "n" + uid, "13800000001", "wm" + uid, "union-" + uid),
                Arrays.asList(dto.getBizId(), dto.getCorpId(), dto.getWxId(), dto.getWxKey(), dto.getWxSecretKey(), dto.getWeworkUserId(),
                        dto.getWeworkUserMobile(), dto.getContactId(), dto.getUnionId()));
        assertEquals(Collections.singletonList("13900000002"), dto.getContactMobiles());
        // A request without a contact id is refused.
        assertThrows(IllegalArgumentException.class, () -> tabService.getSecretParams(new SecretParamReq()));
    }
}
