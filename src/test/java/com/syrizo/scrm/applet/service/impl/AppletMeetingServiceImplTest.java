/*
 * Integration tests of the applet meeting service, run against the whole Spring application
 * started from Main, with merchants, meetings, official accounts and settings made by the
 * inherited MeetingTestSupport helpers. Each test inserts its own rows and then checks the
 * service's answers: which app id, auth mode and avatar the live-delivery config gives, which kind
 * of applet URL comes back, what opening the applet reports, and when a phone report yields a room
 * URL. Some checks hold only after a later insert, so the order of steps inside each test matters.
 */
package com.syrizo.scrm.applet.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.AppletSessionResp;
import com.syrizo.scrm.applet.dto.req.AuthPhoneReportReq;
import com.syrizo.scrm.applet.dto.req.GetMeetingLiveDeliveryConfigReq;
import com.syrizo.scrm.applet.dto.req.OpenAppletReportReq;
import com.syrizo.scrm.applet.dto.req.meeting.GetAppletUrlReq;
import com.syrizo.scrm.applet.dto.resp.AppletUserResp;
import com.syrizo.scrm.applet.service.AppletMeetingService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjyStudentInfo;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyStudentInfoMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.mapper.SettingMapper;
import com.syrizo.scrm.service.impl.MeetingTestSupport;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = Main.class)
class AppletMeetingServiceImplTest extends MeetingTestSupport {
    @Autowired AppletMeetingService service;
    @Autowired AppletInfoMapper appletInfoMapper;
    /**
     * Used only by the whitelist test to put a mobile on a room's student list.
     */
    @Autowired MeetingBjyStudentInfoMapper studentMapper;
    @Autowired SettingMapper settingMapper;

    /**
     * Inserts an applet row of merchant b with auth status 1, business type 2 and a logo URL built
     * from its app id, and returns it; tests compare that logo with the avatar the service
     * answers.
     */
    private AppletInfo applet(BusinessCustomer b) {
        AppletInfo a = new AppletInfo();
        a.setBizId(b.getId());
        a.setCorpId(b.getCorpId());
        a.setAppId("wxmt" + uid());
        a.setAuthStatus(1);
        a.setVerifyType(0);
        a.setBusinessType(2);
        a.setIsDeleted(0);
        a.setRefreshToken("rt");
        a.setLogo("http://127.0.0.1:18080/logo/" + a.getAppId() + ".png");
        a.setUpdateTime(new Date());
        appletInfoMapper.insertSelective(a);
        return a;
    }

    @Test
    void liveDeliveryConfigFollowsTheAuthMode() {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        String official = official(b, new Date());
        GetMeetingLiveDeliveryConfigReq req = new GetMeetingLiveDeliveryConfigReq();
        req.setMeetingNum(m.getNum());
        // A meeting with no live-delivery auth mode set answers the merchant's official app id and
        // auth mode 1.
        assertEquals(official, service.getMeetingLiveDeliveryConfig(req).getAppId());
        assertEquals(1, service.getMeetingLiveDeliveryConfig(req).getAuthMode());

        // A second meeting set to auth mode 2 switches the config to the merchant's applet, and
        // its logo becomes the avatar.
        Meeting byApplet = meeting(b);
        byApplet.setLiveDeliveryAuthMode(2);
        meetingMapper.updateByPrimaryKeySelective(byApplet);
        AppletInfo a = applet(b);
        req.setMeetingNum(byApplet.getNum());
        assertEquals(a.getAppId(), service.getMeetingLiveDeliveryConfig(req).getAppId());
        assertEquals(a.getLogo(), service.getMeetingLiveDeliveryConfig(req).getAvatar());
        // A meeting number that matches no meeting makes the service throw
        // IllegalArgumentException.
        req.setMeetingNum("none" + uid());
        assertThrows(IllegalArgumentException.class, () -> service.getMeetingLiveDeliveryConfig(req));
    }

    @Test
    void appletUrlIsASchemeOfTheMerchantsApplet() {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        GetAppletUrlReq req = new GetAppletUrlReq();
        req.setMeetingNum(m.getNum());
        req.setPath("pages/live");
        assertThrows(IllegalArgumentException.class, () -> service.getAppletUrl(req));
        applet(b);
        assertTrue(service.getAppletUrl(req).getUrl().startsWith("weixin://dl/business/?t="));
        // the merchant's setting 2 asks for a URL link instead of a scheme
        Setting type = new Setting();
        type.setBizId(b.getId());
        type.setParamName("meetingLiveDeliveryAppletUrlType");
        type.setParamValue("2");
        settingMapper.insertSelective(type);
        String link = service.getAppletUrl(req).getUrl();
        // The URL link is fetched, and its body must begin with the page path and a query whose a
        // parameter is the meeting number; the link itself is the failure message.
        assertTrue(new RestTemplate().getForObject(link, String.class).startsWith("pages/live?a=" + m.getNum() + "&"), link);
    }

    @Test
    void openReportGivesTheRoomUrlAndTheAppletsAvatar() {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        setting(b);
        AppletInfo a = applet(b);
        AppletSessionResp session = new AppletSessionResp();
        session.setOpenId("o" + uid());
        session.setUnionId("u" + uid());
        OpenAppletReportReq req = new OpenAppletReportReq();
        req.setAppId(a.getAppId());
        req.setMeetingNum(m.getNum());
        req.setIsPlayback(0);
        // Opening the live room (isPlayback 0) with a new open id answers isAuth 0, the applet's
        // logo as avatar, a customer string and a room URL.
        AppletUserResp resp = service.doBusinessWhenOpenAppletReport(b.getId(), session, req);
        assertEquals(0, resp.getIsAuth());
        assertEquals(a.getLogo(), resp.getAvatar());
        assertNotNull(resp.getCustomerStr());
        assertNotNull(resp.getUrl());
    }

    @Test
    void phoneReportLetsOnlyListedMobilesIntoAWhitelistRoom() {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        setting(b);
        // The merchant's meeting settings are loaded into the cache before the first phone report.
        cache.initMeetingSetting(b.getId());
        AuthPhoneReportReq req = new AuthPhoneReportReq();
        req.setMeetingNum(m.getNum());
        req.setPhone("13900000002");
        req.setCustomerStr("cs" + uid());
        // A meeting left at its default privacy gives this phone a room URL.
        assertNotNull(service.doBusinessWhenAuthPhoneReport(b.getId(), req).getUrl());

        Meeting whitelist = meeting(b);
        // Private mode 2 gives the same phone no URL until a student row with that mobile is added
        // for the meeting's room.
        whitelist.setIsPrivate(2);
        meetingMapper.updateByPrimaryKeySelective(whitelist);
        req.setMeetingNum(whitelist.getNum());
        assertNull(service.doBusinessWhenAuthPhoneReport(b.getId(), req).getUrl());
        MeetingBjyStudentInfo s = new MeetingBjyStudentInfo();
        s.setBizId(b.getId());
        s.setRoomId(whitelist.getRoomId());
        s.setMobile("13900000002");
        s.setIsDeleted(0);
        studentMapper.insertSelective(s);
        assertNotNull(service.doBusinessWhenAuthPhoneReport(b.getId(), req).getUrl());
    }
}
