/*
 * Tests the WeChat Work sidebar service over the applet, business and operator set up by
 * AppletMaterialTestSupport. The code helper writes a spread channel for a material plus the
 * operator's staff code in it. page builds a title-filtered request with a fresh PageDto, which
 * the service fills with the total count. The tests check that appletInfo fails once the applet's
 * verify type is -1 and that material lists keep to the configured sidebar channel and enabled
 * materials. They also check that the URL link carries the staff code and material nums, that QR
 * codes show their channel's name, and that the per-department figures count the reader rows.
 */
package com.syrizo.scrm.material.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.dto.UrlParams;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialUserInfo;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannel;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannelStaff;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelStaffMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.material.dto.req.AppletMaterialSidebarReq;
import com.syrizo.scrm.material.dto.req.AppletUrlLinkReq;
import com.syrizo.scrm.material.dto.req.MaterialBaseReq;
import com.syrizo.scrm.material.dto.resp.AppletMaterialBaseResp;
import com.syrizo.scrm.material.dto.resp.SidebarSpreadCodeResp;
import com.syrizo.scrm.material.dto.resp.SpreadDataStatisticResp;
import com.syrizo.scrm.material.service.AppletMaterialSidebarService;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** The WeChat Work sidebar: the applet, the materials the operator spreads, their links, codes and figures. */
@SpringBootTest(classes = Main.class)
class AppletMaterialSidebarServiceImplTest extends AppletMaterialTestSupport {
    @Autowired AppletMaterialSidebarService service;
    @Autowired AppletSpreadChannelMapper spreadChannelMapper;
    @Autowired AppletSpreadChannelStaffMapper staffMapper;
    @Autowired AppletMarketingMaterialUserInfoMapper userInfoMapper;
    @Autowired OrganizationMapper organizationMapper;
    /**
     * The num of the spread channel the sidebar uses; materials spread only in other channels stay
     * out of its list.
     */
    @Value("${scrm.applet.sidebar.channelNum}") String sidebarChannel;

    /** The operator's staff code of the material in the channel. */
    AppletSpreadChannelStaff code(AppletMarketingMaterial m, String channelNum) {
        AppletSpreadChannel c = new AppletSpreadChannel();
        c.setBizId(biz.getId());
        c.setMaterialId(m.getId());
        c.setNum("sc" + uid());
        // The channel is referred to by num: either the sidebar channel or another channel's num.
        c.setChannelId(channelNum);
        c.setIsDeleted(0);
        spreadChannelMapper.insertSelective(c);
        AppletSpreadChannelStaff s = new AppletSpreadChannelStaff();
        s.setBizId(biz.getId());
        s.setMaterialId(m.getId());
        s.setSpreadChannelId(c.getId());
        s.setNum("ss" + uid());
        s.setUserId(user.getNum());
        s.setStaffType(1);
        s.setQrcodeUrl("http://oss/" + s.getNum() + ".png");
        s.setIsDeleted(0);
        staffMapper.insertSelective(s);
        return s;
    }

    AppletMaterialSidebarReq page(String title) {
        AppletMaterialSidebarReq req = new AppletMaterialSidebarReq();
        req.setTitle(title);
        req.setPageDto(new PageDto());
        return req;
    }

    @Test
    void appletInfoOnlyWhenAuthorised() {
        assertEquals(applet.getAppId(), service.appletInfo().getAppId());
        // Verify type -1 is written to the database, after which appletInfo throws.
        applet.setVerifyType(-1);
        appletInfoMapper.updateByPrimaryKeySelective(applet);
        assertThrows(BusinessException.class, () -> service.appletInfo());
    }

    @Test
    void materialsOfTheSidebarChannelOnPages() {
        String title = "sb" + uid();
        // Of the four materials with this title prefix, 3 is in another channel and 4 is disabled
        // after creation, so only 1 and 2 count.
        code(material(title + "1", 1), sidebarChannel);
        code(material(title + "2", 1), sidebarChannel);
        code(material(title + "3", 1), "other");
        AppletMarketingMaterial off = material(title + "4", 1);
        off.setStatus(0);
        materialMapper.updateByPrimaryKeySelective(off);
        code(off, sidebarChannel);
        AppletMaterialSidebarReq req = page(title);
        // Page 2 of size 1 holds material 1, so the service lists material 2 before 1. The count
        // is the 2 matching materials in all.
        req.getPageDto().setPageSize(1);
        req.getPageDto().setPageNum(2);
        List<AppletMaterialBaseResp> list = service.materialList(req);
        assertEquals(1, list.size());
        assertEquals(title + "1", list.get(0).getTitle());
        assertEquals(2, req.getPageDto().getCount());
    }

    @Test
    void urlLinkOfTheOperatorsSidebarCode() {
        AppletMarketingMaterial m = material("l" + uid(), 1);
        AppletUrlLinkReq req = new AppletUrlLinkReq();
        req.setAppId(applet.getAppId());
        req.setMaterialId(m.getNum());
        // getAppletUrlLink throws while the operator has no sidebar code for the material.
        assertThrows(BusinessException.class, () -> service.getAppletUrlLink(req));
        AppletSpreadChannelStaff s = code(m, sidebarChannel);
        String link = service.getAppletUrlLink(req);
        // The link's target is the index page with a=2, b set to the staff code's num and c set to
        // the material's num.
        assertEquals("pages/index/index?a=2&b=" + s.getNum() + "&c=" + m.getNum(), new RestTemplate().getForObject(link, String.class));
    }

    @Test
    void qrcodesWithChannelNamesAndMediaIdGuard() {
        AppletMarketingMaterial m = material("q" + uid(), 1);
        // The channel name is looked up through the spread channel's channelId, which holds this
        // channel's num.
        String channelNum = channel("moments").getNum();
        AppletSpreadChannelStaff s = code(m, channelNum);
        MaterialBaseReq req = new MaterialBaseReq();
        req.setMaterialId(m.getNum());
        List<SidebarSpreadCodeResp> codes = service.qrcodeList(req);
        assertEquals(1, codes.size());
        assertEquals("moments", codes.get(0).getChannelName());
        assertEquals(s.getQrcodeUrl(), codes.get(0).getQrcodeUrl());
        UrlParams url = new UrlParams();
        url.setUrl("http://127.0.0.1:18080/x/a=2&b=" + s.getNum() + "&c=" + m.getNum() + ".png");
        assertThrows(BusinessException.class, () -> service.getMediaId(url)); // the code's own guard: no local address
    }

    /**
     * Writes a reader of the material reached through the operator; scan, browse and addFriend are
     * 0 or 1 flags.
     */
    void reader(AppletMarketingMaterial m, int scan, int browse, int addFriend) {
        AppletMarketingMaterialUserInfo u = new AppletMarketingMaterialUserInfo();
        u.setBizId(biz.getId());
        u.setNum("ui" + uid());
        u.setMaterialNum(m.getNum());
        u.setOpenId("op" + uid());
        u.setSpreadChannelStaffUserId(user.getNum());
        u.setIsScan(scan);
        u.setIsBrowse(browse);
        u.setIsAddFriend(addFriend);
        u.setIsDeleted(0);
        userInfoMapper.insertSelective(u);
    }

    @Test
    void statisticOfTheOperatorsMaterials() {
        Organization org = new Organization();
        org.setBizId(biz.getId());
        org.setNum("o" + uid());
        org.setName("sales");
        org.setIsDeleted(0);
        organizationMapper.insertSelective(org);
        // The operator is placed in an organization named sales, which the statistic reports as
        // its department.
        user.setNodeId(org.getId());
        userMapper.updateByPrimaryKeySelective(user);
        String title = "st" + uid();
        AppletMarketingMaterial m = material(title, 1);
        code(m, sidebarChannel);
        // Three readers: scans 1+1+0 = 2, browses 1+1+1 = 3 and adds 1+0+0 = 1, the figures
        // asserted below.
        reader(m, 1, 1, 1);
        reader(m, 1, 1, 0);
        reader(m, 0, 1, 0);
        List<SpreadDataStatisticResp> list = service.statistic(page(title));
        assertEquals(1, list.size());
        SpreadDataStatisticResp r = list.get(0);
        assertEquals("sales", r.getDeptName());
        assertEquals(2, r.getScanCount());
        assertEquals(3, r.getBrowsePersonCount());
        assertEquals(1, r.getAddVCount());
        // A title that no material has gives empty lists from both statistic and materialList, not
        // null.
        assertTrue(service.statistic(page("none" + uid())).isEmpty());
        assertEquals(Collections.emptyList(), service.materialList(page("none" + uid())));
    }
}
