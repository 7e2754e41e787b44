/*
 * Integration tests for AppletSettingService, covering the merchant-side setup of an applet
 * (config JSON, a two-level category tree, a province and city area tree) and the applet-side
 * material flows. Setup calls run after login(), while applet-side calls carry an appId; the
 * config test clears the login first to show that the appId alone is enough. Materials, groups and
 * files are inserted straight through the mappers, read back through the service, and view counts
 * and user rows are checked in the database. The phone tests either register a code with the
 * WeChat stub over HTTP or seal the phone data under the session key the server keeps in Redis.
 */
package com.syrizo.scrm.applet.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.applet.dto.dto.CategoryDto;
import com.syrizo.scrm.applet.dto.req.AuthPhoneReportReq;
import com.syrizo.scrm.applet.dto.req.MaterialDetailReq;
import com.syrizo.scrm.applet.dto.req.MaterialListReq;
import com.syrizo.scrm.applet.dto.req.MaterialListSearchReq;
import com.syrizo.scrm.applet.dto.req.MaterialQueryBaseReq;
import com.syrizo.scrm.applet.dto.req.MaterialScanHistoryReq;
import com.syrizo.scrm.applet.dto.req.MaterialScanReportReq;
import com.syrizo.scrm.applet.dto.req.OpenAppletReportReq;
import com.syrizo.scrm.applet.dto.req.QueryBaseReq;
import com.syrizo.scrm.applet.dto.req.QueryConfigReq;
import com.syrizo.scrm.applet.dto.req.SettingConfigReq;
import com.syrizo.scrm.applet.dto.req.setting.AddCategoryReq;
import com.syrizo.scrm.applet.dto.req.setting.DelAreaReq;
import com.syrizo.scrm.applet.dto.req.setting.DelCategoryReq;
import com.syrizo.scrm.applet.dto.req.setting.ModAreaReq;
import com.syrizo.scrm.applet.dto.req.setting.ModCategoryReq;
import com.syrizo.scrm.applet.dto.req.setting.ModFirstCategorySortReq;
import com.syrizo.scrm.applet.dto.resp.AppletUserResp;
import com.syrizo.scrm.applet.dto.resp.AreaResp;
import com.syrizo.scrm.applet.dto.resp.CategoryResp;
import com.syrizo.scrm.applet.dto.resp.MaterialDetailResp;
import com.syrizo.scrm.applet.dto.resp.MaterialScanHistoryResp;
import com.syrizo.scrm.applet.service.AppletSettingService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialFile;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialGroup;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialUserInfo;
import com.syrizo.scrm.dal.applet.mapper.AppletContactInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialFileMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialGroupMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = Main.class)
class AppletSettingServiceImplTest extends AppletTestSupport {
    @Autowired AppletSettingService service;
    @Autowired AppletMarketingMaterialMapper materialMapper;
    @Autowired AppletMarketingMaterialUserInfoMapper userInfoMapper;
    @Autowired AppletContactInfoMapper contactInfoMapper;
    @Autowired AppletMarketingMaterialGroupMapper groupMapper;
    @Autowired AppletMarketingMaterialFileMapper fileMapper;
    @Autowired StringRedisTemplate stringRedisTemplate;
    /**
     * Base URL of the configured WeChat API; the phone test posts to its /stub path to register
     * which phone a code stands for.
     */
    @Value("${wx.api.url}") String wxUrl;

    /**
     * Config lookup of type 1; a null appId makes the service fall back on the logged-in merchant,
     * which the first config assertion relies on.
     */
    private QueryConfigReq configReq(String appId) {
        QueryConfigReq q = new QueryConfigReq();
        q.setAppId(appId);
        q.setType(1);
        return q;
    }

    @Test
    void configDefaultsToTheSettingAndIsKeptPerMerchant() {
        login();
        // Nothing is saved yet, so the default config JSON comes back as-is.
        assertEquals("{\"material\":{\"showArea\":1},\"category\":{\"level\":2}}", service.getAppletConfig(configReq(null)).getData());
        SettingConfigReq req = new SettingConfigReq();
        req.setType(1);
        req.setData("{\"category\":{\"level\":1}}");
        // Saving twice for the same type keeps one config: the lookup below sees only the second
        // data.
        service.setAppletConfig(req);
        req.setData("{\"category\":{\"level\":2}}");
        service.setAppletConfig(req);
        AppletInfo a = applet("wxcf" + uid, 1, 1);
        // With the login cleared, the merchant must come from the appId alone.
        LoginUtils.clear();
        assertEquals(req.getData(), service.getAppletConfig(configReq(a.getAppId())).getData());
        // An appId with no applet is rejected.
        assertThrows(IllegalArgumentException.class, () -> service.getAppletConfig(configReq("wxnone" + uid)));
    }

    /**
     * Builds a category request entry with sort 1; parent is the id of an existing category, or
     * null.
     */
    private CategoryDto category(String name, int level, String parent) {
        CategoryDto c = new CategoryDto();
        c.setCategoryName(name);
        c.setLevel(level);
        c.setPCategoryId(parent);
        c.setSort(1);
        return c;
    }

    @Test
    void categoriesAreAddedRenamedSortedAndDeleted() {
        login();
        AddCategoryReq add = new AddCategoryReq();
        // A1 is sent with no parent right after the level-1 A, and it ends up as A's child, as the
        // check on A's children shows.
        add.setData(Arrays.asList(category("A", 1, null), category("A1", 2, null)));
        service.addCategory(add);
        add.setData(Collections.singletonList(category("B", 1, null)));
        service.addCategory(add);
        List<CategoryResp> list = service.getCategoryList(new QueryBaseReq());
        // A and B are the two first-level categories, with A ahead of B.
        assertEquals(2, list.size());
        CategoryResp a = list.get(0);
        assertEquals("A", a.getCategoryName());
        assertEquals("A1", a.getChildren().get(0).getCategoryName());
        String b = list.get(1).getCategoryId();
        // Adding A1 again, now with A as its explicit parent, duplicates a child name and throws
        // BusinessException.
        add.setData(Collections.singletonList(category("A1", 2, a.getCategoryId())));
        assertThrows(BusinessException.class, () -> service.addCategory(add));

        ModCategoryReq mod = new ModCategoryReq();
        mod.setCategoryId(b);
        mod.setCategoryName("A");
        // Renaming B to A clashes with the existing first-level A and throws
        // IllegalArgumentException, unlike the BusinessException of a duplicate add.
        assertThrows(IllegalArgumentException.class, () -> service.modCategory(mod));
        mod.setCategoryName("C");
        service.modCategory(mod);
        ModFirstCategorySortReq sort = new ModFirstCategorySortReq();
        // The new order puts B (now C) before A, and the list then reflects it.
        sort.setFirstCategoryIds(Arrays.asList(b, a.getCategoryId()));
        service.modFirstCategorySortReq(sort);
        list = service.getCategoryList(new QueryBaseReq());
        assertEquals("C", list.get(0).getCategoryName());

        DelCategoryReq del = new DelCategoryReq();
        del.setCategoryId(a.getCategoryId());
        // Deleting A leaves C as the only top-level category.
        service.delCategory(del);
        list = service.getCategoryList(new QueryBaseReq());
        assertEquals(1, list.size());
        assertTrue(list.get(0).getChildren().isEmpty());
    }

    /**
     * Builds an area entry; value is the area code, and level "1" or "2" marks a province or a
     * city in these tests.
     */
    private AreaResp area(String label, String value, String level) {
        AreaResp a = new AreaResp();
        a.setLabel(label);
        a.setValue(value);
        a.setLevel(level);
        return a;
    }

    @Test
    void areasAreAddedUnderTheirProvinceAndDeleted() {
        login();
        ModAreaReq mod = new ModAreaReq();
        mod.setData(Arrays.asList(area("Beijing", "110000", "1"), area("Dongcheng", "110101", "2"), area("Hebei", "130000", "1")));
        // Three areas in one request: Beijing and Hebei at level 1, with Dongcheng at level 2
        // between them.
        service.modArea(mod);
        List<AreaResp> areas = service.getAreaList(new QueryBaseReq());
        assertEquals(3, areas.size());
        AreaResp beijing = areas.stream().filter(x -> x.getValue().equals("110000")).findFirst().get();
        AreaResp dongcheng = areas.stream().filter(x -> x.getValue().equals("110101")).findFirst().get();
        // Dongcheng is linked to Beijing, not to Hebei, which follows it in the request.
        assertEquals(beijing.getAreaId(), dongcheng.getPAreaId());
        DelAreaReq del = new DelAreaReq();
        del.setAreaIds(Collections.singletonList(beijing.getAreaId()));
        // Deleting Beijing also removes its city Dongcheng: three areas drop to one, Hebei.
        service.delArea(del);
        assertEquals(1, service.getAreaList(new QueryBaseReq()).size());
    }

    /**
     * Inserts a material directly. num from nanoTime keeps it unique per call, initNumber 10 and
     * viewCount 5 make the listed total of 15, and the listings show status 1 but not status 0.
     */
    private AppletMarketingMaterial material(String title, String area, int status) {
        AppletMarketingMaterial m = new AppletMarketingMaterial();
        m.setNum("m" + System.nanoTime());
        m.setBizId(bizId);
        m.setTitle(title);
        m.setAreaCode(area);
        m.setFirstCategoryId("c1");
        m.setInitNumber(10L);
        m.setViewCount(5L);
        m.setAuthConfig(0);
        m.setQrcodeConfig(0);
        m.setGroupConfig(0);
        m.setStatus(status);
        m.setStatusChangeTime(new Date());
        m.setCreateTime(new Date());
        materialMapper.insertSelective(m);
        return m;
    }

    @Test
    void materialsAreListedSearchedAndShown() {
        AppletInfo a = applet("wxmt" + uid, 1, 1);
        MaterialListReq list = new MaterialListReq();
        list.setAppId(a.getAppId());
        list.setPageDto(new PageDto());
        // A fresh applet lists nothing.
        assertTrue(service.queryMaterialList(list).isEmpty());
        login();
        ModAreaReq areas = new ModAreaReq();
        areas.setData(Arrays.asList(area("Beijing", "110000", "1"), area("Dongcheng", "110101", "2")));
        service.modArea(areas);
        // city (110101, status 1), province (130000, status 1) and off (110000, status 0) cover a
        // city match, another province and a hidden material.
        AppletMarketingMaterial city = material("city guide " + uid, "110101", 1);
        material("province guide " + uid, "130000", 1);
        AppletMarketingMaterial off = material("off guide " + uid, "110000", 0);

        // a province takes in the areas of its cities
        list.setAreaCode("110000");
        // Filtering by 110000 returns only city: its 110101 falls under Beijing, off is skipped
        // for its status 0, and 130000 is another province.
        assertEquals(city.getNum(), service.queryMaterialList(list).get(0).getId());
        // The query writes the total, 1, back into the PageDto it was given.
        assertEquals(1, list.getPageDto().getCount());
        // The listed view count of 15 is initNumber 10 plus viewCount 5.
        assertEquals(15, service.queryMaterialList(list).get(0).getViewCount());
        MaterialListSearchReq search = new MaterialListSearchReq();
        search.setAppId(a.getAppId());
        search.setQuery("guide " + uid);
        // Searching by title text finds city and province but not off, whose status is 0.
        assertEquals(2, service.searchMaterialList(search).size());

        MaterialQueryBaseReq config = new MaterialQueryBaseReq();
        config.setAppId(a.getAppId());
        config.setMaterialId(city.getNum());
        // The config reports 10 for the same material whose list entry showed 15.
        assertEquals(10, service.getMaterialConfig(config).getViewCount());
        MaterialDetailReq detail = new MaterialDetailReq();
        detail.setAppId(a.getAppId());
        detail.setMaterialId(city.getNum());
        // With no file rows, the material's files come back as an empty list, not null.
        assertTrue(service.queryMaterialDetail(detail).getMaterialFiles().isEmpty());
        detail.setMaterialId(off.getNum());
        // A material with status 0 still returns a detail, but without its area code.
        assertNull(service.queryMaterialDetail(detail).getAreaCode());
    }

    @Test
    void groupedMaterialShowsFilesPerGroupAndCountsFileViews() {
        AppletInfo a = applet("wxgr" + uid, 1, 1);
        AppletMarketingMaterial m = material("grouped " + uid, "110000", 1);
        // groupConfig 1 makes the detail return files per group.
        m.setGroupConfig(1);
        materialMapper.updateByPrimaryKeySelective(m);
        AppletMarketingMaterialFile file = null;
        // Groups are inserted as sort 2 then sort 1, and only group 2 gets the file, so the detail
        // order can be told apart from the insert order.
        for (int i = 2; i > 0; i--) {
            AppletMarketingMaterialGroup g = new AppletMarketingMaterialGroup();
            g.setBizId(bizId);
            g.setMaterialId(m.getId());
            g.setGroupName("group " + i);
            g.setSort(i);
            g.setIsDeleted(0);
            groupMapper.insertSelective(g);
            if (i == 2) {
                file = new AppletMarketingMaterialFile();
                file.setBizId(bizId);
                file.setNum("f" + uid);
                file.setMaterialId(m.getId());
                file.setGroupId(g.getId());
                file.setFileName("file.pdf");
                file.setSort(1);
                file.setViewCount(0L);
                file.setIsDeleted(0);
                fileMapper.insertSelective(file);
            }
        }
        MaterialDetailReq detail = new MaterialDetailReq();
        detail.setAppId(a.getAppId());
        detail.setMaterialId(m.getNum());
        List<MaterialDetailResp> groups = service.queryMaterialDetail(detail).getGroupDetailResps();
        // Group 1 comes first although it was inserted second, so groups are ordered by sort.
        assertEquals("group 1", groups.get(0).getGroupName());
        assertTrue(groups.get(0).getMaterialFiles().isEmpty());
        assertEquals("file.pdf", groups.get(1).getMaterialFiles().get(0).getName());

        MaterialScanReportReq scan = new MaterialScanReportReq();
        scan.setAppId(a.getAppId());
        scan.setOpenId("o" + uid);
        // Type 2 with a file number reports a view of that file.
        scan.setType(2);
        scan.setMaterialId(m.getNum());
        scan.setMaterialFileId(file.getNum());
        service.materialScanReport(scan);
        // The file's view count moves from 0 to 1.
        assertEquals(1L, fileMapper.selectByNum(file.getNum()).getViewCount());
        // This openId never opened the applet, and the file report adds no user-info row for it.
        assertTrue(userInfoMapper.select(userOf("o" + uid)).isEmpty());
    }

    /**
     * Probe entity with only openId set; tk.mybatis select uses non-null fields as equality
     * conditions, so it matches rows by openId alone.
     */
    private static AppletMarketingMaterialUserInfo userOf(String openId) {
        AppletMarketingMaterialUserInfo select = new AppletMarketingMaterialUserInfo();
        select.setOpenId(openId);
        return select;
    }

    @Test
    void appletUserOpensScansAndAuthorizesThePhone() {
        AppletInfo a = applet("wxus" + uid, 1, 1);
        AppletMarketingMaterial m = material("doc " + uid, "110000", 1);
        OpenAppletReportReq open = new OpenAppletReportReq();
        open.setAppId(a.getAppId());
        open.setJsCode("js" + uid);
        open.setMaterialId(m.getNum());
        // Opening the applet exchanges the js code for an openId and records the contact together
        // with the appId.
        AppletUserResp opened = service.openAppletReport(open);
        String openId = opened.getOpenId();
        // A new user starts unauthorized (isAuth 0).
        assertEquals(0, opened.getIsAuth());
        // the session key stays on the server
        assertNull(opened.getSessionKey());
        assertEquals(a.getAppId(), contactInfoMapper.queryContactInfo(bizId, openId).getAppId());

        MaterialScanReportReq scan = new MaterialScanReportReq();
        scan.setAppId(a.getAppId());
        scan.setOpenId(openId);
        scan.setType(1);
        scan.setMaterialId(m.getNum());
        // Two type-1 scans of the material: viewCount goes from 5 to 7, one per report.
        service.materialScanReport(scan);
        service.materialScanReport(scan);
        assertEquals(7L, materialMapper.selectByNum(m.getNum()).getViewCount());
        MaterialScanHistoryReq history = new MaterialScanHistoryReq();
        history.setAppId(a.getAppId());
        history.setOpenId(openId);
        history.setPageDto(new PageDto());
        List<MaterialScanHistoryResp> records = service.getMaterialScanHistoryList(history);
        // Both scans fold into one history record; its view count of 17 is initNumber 10 plus the
        // stored 7.
        assertEquals(1, records.size());
        assertEquals(17, records.get(0).getViewCount());

        // An 11-digit number: 139 followed by the uid hash reduced to eight zero-padded digits.
        String phone = "139" + String.format("%08d", Math.abs(uid.hashCode()) % 100_000_000);
        Map<String, String> code = new HashMap<>();
        code.put("code", "pc" + uid);
        code.put("phone", phone);
        // Tells the WeChat stub which phone the code pc+uid resolves to, so the service's lookup
        // of that code returns it.
        new RestTemplate().postForObject(wxUrl + "/stub/wechat/applet_phone", JSON.toJSONString(code), String.class);
        AuthPhoneReportReq auth = new AuthPhoneReportReq();
        auth.setAppId(a.getAppId());
        auth.setOpenId(openId);
        // Here the phone field carries that code, not the number; the service resolves it through
        // WeChat.
        auth.setPhone("pc" + uid);
        auth.setAppletBusinessType(1);
        assertEquals(phone, service.authPhoneReport(auth).getPhone());
        assertEquals(phone, contactInfoMapper.queryContactInfo(bizId, openId).getPhone());
        // Every user-info row of this openId ends with latestAuthStatus 1.
        assertTrue(userInfoMapper.select(userOf(openId)).stream().allMatch(u -> Integer.valueOf(1).equals(u.getLatestAuthStatus())));
    }

    /** The phone data encrypted under a key (base64, filled up to whole AES blocks as the server does) and an IV of 16 zero bytes. */
    private static String encryptPhone(String phone, String keyB64) throws Exception {
        byte[] key = Base64.getDecoder().decode(keyB64);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Arrays.copyOf zero-extends the key to the next multiple of 16 bytes: a 16-byte key stays
        // 16 bytes, and a 20-byte key becomes (20+15)/16*16 = 32.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, (key.length + 15) / 16 * 16), "AES"),
                new IvParameterSpec(new byte[16]));
        // The plaintext is a JSON object that carries the number as purePhoneNumber, the field the
        // service reads.
        byte[] data = ("{\"purePhoneNumber\":\"" + phone + "\"}").getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(cipher.doFinal(data));
    }

    @Test
    void encryptedPhoneIsReadWithTheSessionKeyOfTheServerOnly() throws Exception {
        AppletInfo a = applet("wxek" + uid, 1, 1);
        OpenAppletReportReq open = new OpenAppletReportReq();
        open.setAppId(a.getAppId());
        open.setJsCode("jk" + uid);
        String openId = service.openAppletReport(open).getOpenId();
        String phone = "138" + String.format("%08d", Math.abs(uid.hashCode()) % 100_000_000);
        AuthPhoneReportReq auth = new AuthPhoneReportReq();
        auth.setAppId(a.getAppId());
        auth.setOpenId(openId);
        auth.setAppletBusinessType(1);
        // IV of 16 zero bytes, the same IV that encryptPhone uses.
        auth.setIv(Base64.getEncoder().encodeToString(new byte[16]));

        // data sealed under a key the client chose itself is not taken
        String own = Base64.getEncoder().encodeToString("client-chosen-16".getBytes(StandardCharsets.UTF_8));
        auth.setSessionKey(own);
        auth.setPhone(encryptPhone(phone, own));
        // No phone is returned or stored, so the server does not decrypt with the key supplied in
        // the request.
        assertNull(service.authPhoneReport(auth).getPhone());
        assertNull(contactInfoMapper.queryContactInfo(bizId, openId).getPhone());

        // The key the server stored for this openId when the applet was opened.
        String serverKey = stringRedisTemplate.opsForValue().get("appletSessionKey:" + a.getAppId() + ":" + openId);
        auth.setPhone(encryptPhone(phone, serverKey));
        // The same data sealed under the stored key is accepted while auth still carries the
        // client's key, so only the server's copy is used.
        assertEquals(phone, service.authPhoneReport(auth).getPhone());
        assertEquals(phone, contactInfoMapper.queryContactInfo(bizId, openId).getPhone());
    }
}
