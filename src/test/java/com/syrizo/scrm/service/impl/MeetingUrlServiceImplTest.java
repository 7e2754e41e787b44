/*
 * Integration tests for the WeChat authorization flow behind meeting links. They use
 * MeetingTestSupport's business, meeting, official-account and setting helpers, and its `consent`
 * helper, which returns an authorization code for a given scope and profile. Each call is given a
 * `MockHttpServletResponse`, and `redirect()` returns the URL the service set on it. The cases
 * cover: room entry after profile consent and with a spent code; silent consent without a union
 * id; playback; goods-detail authorization that must return only to this site's pages; and the
 * backend link, which asks for authorization only inside WeChat.
 */
package com.syrizo.scrm.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dto.GoodsDetailOfficialAuthUrlDto;
import com.syrizo.scrm.service.MeetingUrlService;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** MeetingUrlServiceImpl: a viewer opening a meeting link in WeChat is authorized through the official account and sent into the room. */
@SpringBootTest(classes = Main.class)
class MeetingUrlServiceImplTest extends MeetingTestSupport {
    /**
     * The start of every authorize URL checked here; the test appends the account's appid to it.
     */
    private static final String AUTHORIZE = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=";
    @Autowired MeetingUrlService urls;
    @Autowired MeetingCustomerInfoMapper infoMapper;

    BusinessCustomer b;
    Meeting m;
    String appId;
    /**
     * Unique for each test instance, so the open id asserted on a relation row can only come from
     * this test's consent.
     */
    String openId = "o" + uid();

    /** A meeting of a business whose official account and live setting the program has cached. */
    @BeforeEach
    void meetingOfAnAuthorizedAccount() {
        // The fixture rows are written first and the two caches are loaded last, so the cache
        // loads run after the rows exist.
        b = biz();
        m = meeting(b);
        appId = official(b, new Date());
        setting(b);
        cache.initOfficialAppId(b.getId());
        cache.initMeetingSetting(b.getId());
    }

    @Test
    void authorizedViewerIsSentIntoTheRoomUnderTheirCustomerStr() throws Exception {
        String code = consent(appId, "snsapi_userinfo", openId, "u" + uid(), "Nick");
        String into = redirect(r -> urls.authRedirect(code, m.getRoomId(), null, m.getNum(), null, new MockHttpServletRequest(), r));
        // A fresh code leads to the room entry page, carrying the room id, then the avatar and
        // then the nickname given at consent.
        assertTrue(into.startsWith(site + "web/room/enter?room_id=" + m.getRoomId() + "&user_avatar="), into);
        assertTrue(into.contains("&user_name=Nick&"), into);
        List<MeetingCustomerParamEncryRelation> rows = relations(m);
        assertEquals(1, rows.size());
        assertEquals(openId, rows.get(0).getOpenId());
        // The `customstr` that ends the link must equal the one relation row's `encryNum`, so the
        // URL and the stored row point to the same parameters.
        assertTrue(into.endsWith("&meeting_id=" + m.getNum() + "&customstr=" + rows.get(0).getEncryNum()), into);

        // the code is spent: the viewer gets the meeting's own link, with parameters of their own
        String origin = redirect(r -> urls.authRedirect(code, m.getRoomId(), null, m.getNum(), null, new MockHttpServletRequest(), r));
        // Unlike the first redirect, this one uses `quickenter` with the student code instead of
        // the room id.
        assertTrue(origin.startsWith(site + "web/room/quickenter?code=" + m.getStudentCode() + "&customstr="), origin);
        assertTrue(origin.endsWith("&meeting_id=" + m.getNum()), origin);
    }

    @Test
    void aSilentAuthorizationWithoutUnionIdAsksForTheProfile() throws Exception {
        String code = consent(appId, "snsapi_base", openId, null, null);
        // Here the two optional arguments are empty strings instead of null; the URL is decoded so
        // that the nested authorize URL can be matched as text.
        String login = URLDecoder.decode(redirect(r -> urls.authRedirect(code, m.getRoomId(), "", m.getNum(), "", new MockHttpServletRequest(), r)), "UTF-8");
        // A silent grant with no union id leads to a middle page on this host; it wraps a new
        // authorize URL that asks for `snsapi_userinfo`, and `meetingNum` comes last.
        assertTrue(login.startsWith("http://127.0.0.1:8080/meeting/authMiddlePage?url=" + AUTHORIZE + appId + "&redirect_uri="), login);
        assertTrue(login.contains("&scope=snsapi_userinfo&component_appid=wxcomponent000001"), login);
        assertTrue(login.endsWith("&meetingNum=" + m.getNum()), login);
        // The failed silent step must write no relation row.
        assertTrue(relations(m).isEmpty());
    }

    @Test
    void playbackViewerGetsThePlaybackLinkUnderTheirNumber() throws Exception {
        String code = consent(appId, "snsapi_userinfo", openId, "u" + uid(), "Nick");
        String playback = redirect(r -> urls.playbackUrlRedirect(code, m.getNum(), new MockHttpServletRequest(), r));
        MeetingCustomerParamEncryRelation row = relations(m).get(0);
        // A playback redirect is expected to store the relation with watch type 2.
        assertEquals(2, row.getWatchType());
        // The playback URL gets `customstr`, `pay_channel=1` and `user_number` appended, the last
        // equal to the row's bjy number.
        assertTrue(playback.startsWith(m.getPlaybackUrl() + "&customstr=" + row.getEncryNum() + "&pay_channel=1&user_number=" + row.getBjyNumber() + "&"), playback);
    }

    @Test
    void goodsDetailViewersAreAuthorizedOnceAndKnownAfter() throws Exception {
        String goods = "http://127.0.0.1:8080/goods?id=1";
        // Before any consent, with a bjy number and no customer str, the result is unauthorized
        // (0) and carries a silent-scope authorize URL.
        GoodsDetailOfficialAuthUrlDto unknown = urls.buildGoodsDetailOfficialAuthUrl(m, goods, "77", null);
        assertEquals(0, unknown.getAuthorized());
        assertTrue(unknown.getAuthUrl().startsWith(AUTHORIZE + appId + "&redirect_uri="), unknown.getAuthUrl());
        assertTrue(unknown.getAuthUrl().contains("&scope=snsapi_base&"), unknown.getAuthUrl());
        assertTrue(URLDecoder.decode(unknown.getAuthUrl(), "UTF-8").contains("&redirect_uri=http://127.0.0.1:8080/meeting/goodsDetailAuthRedirect.json?meetingNum="
                + m.getNum() + "&"), unknown.getAuthUrl());

        String code = consent(appId, "snsapi_base", openId, null, null);
        // The callback is expected to write one customer info row for this meeting with the open
        // id and bjy number "77", then send the viewer back to the goods page with `customerStr`
        // and `authorized=1` appended.
        String back = redirect(r -> urls.goodsDetailAuthRedirect(code, appId, m.getNum(), goods, "77", null, r));
        MeetingCustomerInfo select = new MeetingCustomerInfo();
        select.setMeetingId(m.getId());
        MeetingCustomerInfo info = infoMapper.selectOne(select);
        assertEquals(openId, info.getOpenId());
        assertEquals("77", info.getBjyNumber());
        String cs = info.getCustomerStr();
        assertEquals(goods + "&customerStr=" + cs + "&authorized=1", back);

        // Once known, the same bjy number gives back the stored customer str, and that customer
        // str alone is reported as authorized (1).
        assertEquals(cs, urls.buildGoodsDetailOfficialAuthUrl(m, goods, "77", null).getCustomerStr());
        assertEquals(1, urls.buildGoodsDetailOfficialAuthUrl(m, goods, null, cs).getAuthorized());
    }

    @Test
    void goodsDetailViewersAreSentBackToPagesOfThisSiteOnly() throws Exception {
        String outside = "http://elsewhere.example/goods?id=1";
        // A page on another host is refused when the URL is built, with
        // `IllegalArgumentException`.
        assertThrows(IllegalArgumentException.class, () -> urls.buildGoodsDetailOfficialAuthUrl(m, outside, "78", null));
        String code = consent(appId, "snsapi_base", openId, null, null);
        // At the callback the same page gets no redirect at all, so `redirect()` returns null.
        assertNull(redirect(r -> urls.goodsDetailAuthRedirect(code, appId, m.getNum(), outside, "78", null, r)));
        assertNull(redirect(r -> urls.goodsDetailAuthRedirect(code, appId, m.getNum(), "http://127.0.0.1:8080.elsewhere.example/g?id=1", "78", null, r)));
        MeetingCustomerInfo select = new MeetingCustomerInfo();
        select.setMeetingId(m.getId());
        // Neither refused callback may write a customer info row.
        assertNull(infoMapper.selectOne(select));
        String goods = "http://127.0.0.1:8080/goods?id=1";
        // The same code then works for a page of this site.
        assertTrue(redirect(r -> urls.goodsDetailAuthRedirect(code, appId, m.getNum(), goods, "78", null, r)).startsWith(goods + "&customerStr="));
    }

    @Test
    void backendLinkAuthorizesInWeChatOnly() throws Exception {
        MockHttpServletRequest wechat = new MockHttpServletRequest();
        // A User-Agent that contains MicroMessenger is what makes this request count as coming
        // from WeChat.
        wechat.addHeader("User-Agent", "Mozilla/5.0 MicroMessenger/8.0");
        MockHttpServletResponse r = new MockHttpServletResponse();
        // With the flag false, WeChat is sent back to the live-room callback with the room id and
        // meeting number and a silent scope; with true (below), it is sent to the playback
        // callback instead.
        urls.backendMeetingCommerceUrlResponse(m.getNum(), null, null, false, wechat, r);
        assertTrue(r.getRedirectedUrl().startsWith(AUTHORIZE + appId + "&redirect_uri="), r.getRedirectedUrl());
        // WeChat sends the viewer back to this machine's authorization callback
        assertTrue(URLDecoder.decode(r.getRedirectedUrl(), "UTF-8").contains("&redirect_uri=http://127.0.0.1:8080/meeting/authRedirect.json?roomId="
                + m.getRoomId() + "&meetingNum=" + m.getNum()), r.getRedirectedUrl());
        assertTrue(r.getRedirectedUrl().contains("&scope=snsapi_base&"), r.getRedirectedUrl());
        r = new MockHttpServletResponse();
        urls.backendMeetingCommerceUrlResponse(m.getNum(), null, null, true, wechat, r);
        assertTrue(URLDecoder.decode(r.getRedirectedUrl(), "UTF-8").contains("&redirect_uri=http://127.0.0.1:8080/meeting/playbackUrlRedirect.json?meetingNum="
                + m.getNum() + "&"), r.getRedirectedUrl());

        MockHttpServletRequest browser = new MockHttpServletRequest();
        browser.addHeader("User-Agent", "Mozilla/5.0 Chrome/120");
        r = new MockHttpServletResponse();
        urls.backendMeetingCommerceUrlResponse(m.getNum(), null, null, false, browser, r);
        // Outside WeChat there is no authorization: the viewer goes straight to `quickenter` with
        // the student code and the meeting number only.
        assertEquals(site + "web/room/quickenter?code=" + m.getStudentCode() + "&meeting_id=" + m.getNum(), r.getRedirectedUrl());
    }

    /**
     * Unlike `Consumer`, this lets a lambda throw checked exceptions from the service calls.
     */
    interface Call {
        void on(MockHttpServletResponse response) throws Exception;
    }

    private static String redirect(Call call) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        call.on(response);
        // Null when the service set no redirect, which the refusal test relies on.
        return response.getRedirectedUrl();
    }
}
