package com.syrizo.scrm.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.CustomerNumReq;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.meeting.MeetingLiveDeliveryAuthMode;
import com.syrizo.scrm.common.service.ParamEncryService;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.OauthShortUrlMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dto.MeetingCustomerInfoDto;
import com.syrizo.scrm.service.MeetingAppletUrlService;
import com.syrizo.scrm.service.MeetingCusParamEncryRelService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** MeetingUrlCommonServiceImpl: authorization links, signed room links, and the customer parameters (customStr) of each viewer. */
@SpringBootTest(classes = Main.class)
class MeetingUrlCommonServiceImplTest extends MeetingTestSupport {
    private static final MeetingLiveDeliveryAuthMode OFFICIAL = MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT;
    @Autowired MeetingUrlCommonService common;
    @Autowired MeetingAppletUrlService appletUrlService;
    @Autowired MeetingCusParamEncryRelService relService;
    @Autowired OauthShortUrlMapper shortUrlMapper;
    @Autowired AppletInfoMapper appletInfoMapper;
    @Autowired ChannelMapper channelMapper;
    @Autowired ParamEncryService paramEncryService;
    @Autowired CcCustomerNumService ccCustomerNumService;
    @Autowired CcCustomerDetailService ccCustomerDetailService;
    @Autowired CorpCustomizedTokenMapper tokenMapper;
    @Autowired WeworkContactMapper weworkContactMapper;
    /**
     * Used as the suite id of the corp token inserted in the unionId test.
     */
    @Value("${qyapi.customized.id}") String customizedId;

    @Test
    void officialAccountLinksAreShortLinksMadeOncePerLongLink() {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        official(b, new Date());
        // The second call, with last argument 1, returns the same short link as this call with
        // null, so a long link is shortened only once.
        String url = common.getMeetingAuthUrl(b.getId(), null, m.getNum(), null, false, m.getRoomId(), m.getOriginMeetingUrl(), null);
        // Without a channel or WeWork user, the long link carries only meetingNum and
        // isPlayback=false.
        assertEquals("http://127.0.0.1:8080/meeting/backendMeetingCommerceUrl.json?meetingNum=" + m.getNum() + "&isPlayback=false", origin(url));
        assertEquals(url, common.getMeetingAuthUrl(b.getId(), null, m.getNum(), null, false, m.getRoomId(), m.getOriginMeetingUrl(), 1));
        String invited = common.getMeetingAuthUrl(b.getId(), "ch1", m.getNum(), "wu1", false, m.getRoomId(), m.getOriginMeetingUrl(), null);
        // When given, channelNum and weworkUserNum come before isPlayback, in that order.
        assertTrue(origin(invited).endsWith("&channelNum=ch1&weworkUserNum=wu1&isPlayback=false"), origin(invited));

        // A business with no official account gets its origin URL back unchanged instead of a
        // short link.
        Meeting withoutAccount = meeting(biz());
        assertEquals(withoutAccount.getOriginMeetingUrl(), common.getMeetingAuthUrl(withoutAccount.getBizId(), null,
                withoutAccount.getNum(), null, false, withoutAccount.getRoomId(), withoutAccount.getOriginMeetingUrl(), null));
        // An unknown meeting num is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> common.getMeetingAuthUrl(b.getId(), null, "none" + uid(), null, true, null, null, null));
    }

    @Test
    void appletLinksNeedAnAuthorizedVerifiedApplet() {
        // MeetingAppletUrlServiceImpl has no operation of its own: the started program only holds it
        assertNotNull(appletUrlService);
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        // An applet with authStatus 0 does not count, so mode 2 falls back to the origin URL.
        applet(b, 0);
        assertEquals(m.getOriginMeetingUrl(), common.getMeetingAuthUrl(b.getId(), null, m.getNum(), null, false, m.getRoomId(), m.getOriginMeetingUrl(), 2));
        applet(b, 1);
        String url = common.getMeetingAuthUrl(b.getId(), "ch1", m.getNum(), null, false, m.getRoomId(), m.getOriginMeetingUrl(), 2);
        // Once an applet with authStatus 1 exists, mode 2 gives a short link to authMiddlePage;
        // here url= is empty and isPlayback is 0 rather than false.
        assertEquals("http://127.0.0.1:8080/meeting/authMiddlePage?url=&meetingNum=" + m.getNum() + "&isPlayback=0&channelNum=ch1", origin(url));
    }

    @Test
    void roomLinksAreSignedWithThePartnerKeyAndPrivateRoomsArePrepared() throws Exception {
        MeetingSetting s = setting(biz());
        String avatar = "http://127.0.0.1:18080/a.png";
        // The last argument picks the link: 0 gives a signed enter link, and 1 gives the prepare
        // link below.
        String url = common.buildMeetingIntoUrl("cs1", 123L, avatar, "Li Lei", s, 99L, "mt1", 0);
        // Parameters are joined in alphabetical key order with raw values; the sign is the MD5 hex
        // of this string plus "&partner_key=" and the setting's key.
        String plain = "room_id=123&user_avatar=" + avatar + "&user_name=Li Lei&user_number=99&user_role=0";
        String sign = DigestUtils.md5Hex((plain + "&partner_key=" + s.getBjyKey()).getBytes(StandardCharsets.UTF_8));
        // In the link itself the values are URL-encoded (the space in "Li Lei" becomes "+"), while
        // the signature is computed over the raw values.
        assertEquals(site + "web/room/enter?room_id=123&user_avatar=" + URLEncoder.encode(avatar, "UTF-8") + "&user_name="
                + URLEncoder.encode("Li Lei", "UTF-8") + "&user_number=99&user_role=0&sign=" + sign + "&pay_channel=1&meeting_id=mt1&customstr=cs1", url);
        // The prepare link has no user fields, no sign and no customstr, which is why a null
        // customStr is accepted.
        assertEquals(site + "web/room/prepare?room_id=123&pay_channel=1&meeting_id=mt1",
                common.buildMeetingIntoUrl(null, 123L, avatar, "Li Lei", s, 99L, "mt1", 1));
    }

    @Test
    void originLinkCarriesTheViewersCustomerStrMadeOnce() {
        Meeting m = meeting(biz());
        m.setOriginMeetingUrl(common.buildQuickEnterUrl(m.getStudentCode()));
        String appId = "wxoa" + uid();
        String openId = "o" + uid();
        String unionId = "u" + uid();
        // With a viewer identity the link gains "&customstr=" and "&meeting_id=" after the
        // quickenter code.
        String url = common.buildOriginMeetingUrlAndGenCustomerStr(m, null, null, appId, openId, unionId, null, false, true);
        String cs = customStr(url);
        assertEquals(site + "web/room/quickenter?code=" + m.getStudentCode() + "&customstr=" + cs + "&meeting_id=" + m.getNum(), url);
        // The customer string resolves back to the viewer's openId and the meeting's id.
        MeetingParams params = paramEncryService.getMeetingParamsByNum(cs);
        assertEquals(openId, params.getOpenId());
        assertEquals(m.getId(), params.getMeetingId());

        // With status 2 the link is built on the playback URL, yet it reuses the same customer
        // string and adds no row; the single row keeps watchType 1.
        m.setStatus(2);
        assertEquals(m.getPlaybackUrl() + "&customstr=" + cs + "&meeting_id=" + m.getNum(),
                common.buildOriginMeetingUrlAndGenCustomerStr(m, null, null, appId, openId, unionId, null, false, true));
        List<MeetingCustomerParamEncryRelation> rows = relations(m);
        assertEquals(1, rows.size());
        assertEquals(cs, rows.get(0).getEncryNum());
        assertEquals(1, rows.get(0).getWatchType());

        m.setStatus(0);
        // With a blank appId, openId and unionId and a last argument of false, no customer string
        // is made and only meeting_id is appended.
        assertEquals(site + "web/room/quickenter?code=" + m.getStudentCode() + "&meeting_id=" + m.getNum(),
                common.buildOriginMeetingUrlAndGenCustomerStr(m, null, null, "", "", "", null, false, false));
    }

    @Test
    void viewersKeepTheirCustomerStrAndBecomeCustomers() {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        String appId = "wxoa" + uid();
        String openId = "o" + uid();
        String unionId = "u" + uid();
        MeetingCustomerInfoDto first = common.handleCustomerInfoWhenAuthorized(null, null, m, appId, openId, unionId, "http://127.0.0.1:18080/h.png", "Nick", 2, OFFICIAL);
        // A second authorization with another nickname and an empty avatar returns the same
        // customer string and user number; the row keeps the first name, "Nick".
        MeetingCustomerInfoDto again = common.handleCustomerInfoWhenAuthorized(null, null, m, appId, openId, unionId, "", "Other", 2, OFFICIAL);
        assertEquals(first.getCustomerStr(), again.getCustomerStr());
        assertEquals(first.getUserNumber(), again.getUserNumber());
        List<MeetingCustomerParamEncryRelation> rows = relations(m);
        assertEquals(1, rows.size());
        assertEquals("Nick", rows.get(0).getBjyName());
        assertEquals(String.valueOf(first.getUserNumber()), rows.get(0).getBjyNumber());
        // The user number is also kept inside the encrypted parameters.
        assertEquals(first.getUserNumber(), paramEncryService.getMeetingParamsByNum(first.getCustomerStr()).getUserNumber());

        CustomerNumReq req = new CustomerNumReq();
        req.setAppId(appId);
        req.setOpenId(openId);
        // The customer center is polled until a customer found by this appId and openId has the
        // detail name "Nick".
        await(() -> ccCustomerNumService.onlyQueryByOpenId(b.getId(), Collections.singletonList(req)).stream()
                .flatMap(c -> ccCustomerDetailService.queryCustomerDetails(b.getId(), Collections.singleton(c.getCustomerNum())).stream())
                .anyMatch(d -> "Nick".equals(d.getName())));
    }

    @Test
    void aContactOpeningTheLinkKeepsTheParametersOfTheirInvitation() {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        WeworkContact c = contact(b, "u" + uid());
        // The encrypted string comes back as an "&customstr=" fragment, so the prefix is stripped
        // to leave the bare value.
        String invitation = paramEncryService.encryMeetingParam(new MeetingParams(m.getId(), "gs1", "wu1", c.getContactId(), 1, 0L)).replace("&customstr=", "");
        relService.insertWhenInsertParamEncry(b.getId(), invitation, m.getId(), c.getContactId(), 0L);

        String openId = "o" + uid();
        // A viewer whose unionId matches the contact gets the invitation's customer string, not a
        // new one.
        assertEquals(invitation, common.handleCustomerInfoWhenAuthorized(null, null, m, "wxoa" + uid(), openId, c.getUnionid(), "", "Nick", 1, OFFICIAL).getCustomerStr());
        // The viewer's openId is written into the invitation's parameters only later, so it is
        // polled; the relation row holds it too.
        await(() -> openId.equals(paramEncryService.getMeetingParamsByNum(invitation).getOpenId()));
        assertEquals(openId, relations(m).get(0).getOpenId());
    }

    @Test
    void channelViewersGetACopyOfTheChannelsParameters() {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        Channel ch = new Channel();
        ch.setNum("ch" + uid());
        ch.setBizId(b.getId());
        ch.setIsDeleted(0);
        channelMapper.insertSelective(ch);
        // Runs after the channel insert and before any link for the channel is built.
        cache.initChannelId(b.getId());
        // A channel link with a blank identity yields the channel's template customer string.
        String channelLink = common.buildOriginMeetingUrlAndGenCustomerStr(m, ch.getNum(), null, "", "", "", null, false, true);
        String template = customStr(channelLink);

        String openId = "o" + uid();
        MeetingCustomerInfoDto viewer = common.handleCustomerInfoWhenAuthorized(ch.getNum(), null, m, "wxoa" + uid(), openId, null, "", "Nick", 0, OFFICIAL);
        assertNotEquals(template, viewer.getCustomerStr());
        MeetingParams params = paramEncryService.getMeetingParamsByNum(viewer.getCustomerStr());
        assertEquals(ch.getId(), params.getChannelId());
        assertEquals(openId, params.getOpenId());
        // Two rows carry the channel id: the template and the viewer's own copy.
        assertEquals(2, relations(m).stream().filter(r -> ch.getId().equals(r.getChannelId())).count());
    }

    @Test
    void playbackViewersKeepTheirCustomerStr() {
        Meeting m = meeting(biz());
        String appId = "wxoa" + uid();
        String openId = "o" + uid();
        MeetingCustomerInfoDto first = common.handlePlaybackCustomerInfoWhenAuthorized(m, appId, openId, null, "", "Nick", OFFICIAL);
        // Repeating a playback authorization returns the same customer string and adds no second
        // row.
        MeetingCustomerInfoDto again = common.handlePlaybackCustomerInfoWhenAuthorized(m, appId, openId, null, "", "Nick", OFFICIAL);
        assertEquals(first.getCustomerStr(), again.getCustomerStr());
        List<MeetingCustomerParamEncryRelation> rows = relations(m);
        assertEquals(1, rows.size());
        // Playback rows have watchType 2, while the live link's row has 1.
        assertEquals(2, rows.get(0).getWatchType());
        assertEquals(String.valueOf(first.getUserNumber()), rows.get(0).getBjyNumber());
    }

    @Test
    void aViewerOfTheLiveLinkWatchesThePlaybackUnderTheSameCustomerStr() {
        Meeting m = meeting(biz());
        String appId = "wxoa" + uid();
        String openId = "o" + uid();
        // the live link stores the viewer with no number yet
        common.buildOriginMeetingUrlAndGenCustomerStr(m, null, null, appId, openId, null, null, false, true);
        MeetingCustomerInfoDto playback = common.handlePlaybackCustomerInfoWhenAuthorized(m, appId, openId, null, "", "Nick", OFFICIAL);
        // Playback reuses the row stored by the live link and assigns the missing user number.
        assertEquals(relations(m).get(0).getEncryNum(), playback.getCustomerStr());
        assertNotNull(playback.getUserNumber());
    }

    @Test
    void aViewersUnionIdIsBoundToTheCorpsContact() {
        BusinessCustomer b = biz();
        CorpCustomizedToken t = new CorpCustomizedToken();
        t.setBizId(b.getId());
        t.setCorpId(b.getCorpId());
        t.setSuiteId(customizedId);
        t.setPermanentCode("pc" + uid());
        // The token carries the configured suite id and isAuth 1 for this business and corp.
        t.setIsAuth(1);
        tokenMapper.insertSelective(t);
        WeworkContact c = contact(b, null);
        String unionId = "u" + uid();
        Map<String, String> declared = new HashMap<>();
        declared.put("corpid", b.getCorpId());
        declared.put("unionid", unionId);
        declared.put("external_userid", c.getContactId());
        // Tells the server at wx.api.url which external_userid to answer for this corp and
        // unionId.
        stub("/stub/wework/customer_unionid", declared);

        common.unionId2contactId(b.getCorpId(), unionId, "o" + uid());
        // The binding shows up later, so the contact row is polled until its unionid is set.
        await(() -> unionId.equals(weworkContactMapper.selectByPrimaryKey(c.getId()).getUnionid()));
    }

    private WeworkContact contact(BusinessCustomer b, String unionId) {
        WeworkContact c = new WeworkContact();
        c.setBizId(b.getId());
        c.setCorpId(b.getCorpId());
        c.setContactId("wm" + uid());
        c.setUnionid(unionId);
        c.setIsDeleted(0);
        weworkContactMapper.insertSelective(c);
        return c;
    }

    private void applet(BusinessCustomer b, int authStatus) {
        AppletInfo a = new AppletInfo();
        a.setBizId(b.getId());
        a.setAppId("wxap" + uid());
        a.setAuthStatus(authStatus);
        // Each call adds another applet row for the business, with verifyType 0 and the given
        // authStatus.
        a.setVerifyType(0);
        a.setIsDeleted(0);
        a.setUpdateTime(new Date());
        appletInfoMapper.insertSelective(a);
    }

    /** The long link behind a short link of the program. */
    private String origin(String shortLink) {
        assertTrue(shortLink.startsWith("http://127.0.0.1:8080/s/"), shortLink);
        // The part after "/s/" is the short code used to look up the stored long link.
        return shortUrlMapper.getByShortUrl(shortLink.substring("http://127.0.0.1:8080/s/".length())).getOriginUrl();
    }

    static String customStr(String url) {
        // \w+ stops at the next "&", so "...&customstr=ab12&meeting_id=..." yields "ab12"; the
        // assertion fails when no customstr is present.
        Matcher matcher = Pattern.compile("[?&]customstr=(\\w+)").matcher(url);
        assertTrue(matcher.find(), url);
        return matcher.group(1);
    }
}
