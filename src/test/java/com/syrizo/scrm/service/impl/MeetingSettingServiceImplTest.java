/*
 * Exercises the live-account setting service as a logged-in user of a fresh business. Before each
 * test, a user carrying the business id is stored through TestLogin, and after each test
 * LoginUtils is cleared, so the service calls take the business from that login rather than from
 * an argument. The tests check the saved row, the cached copy (polled with await), the JSON
 * response kept in bjyJson and the callback config that the server at wx.api.url reports for the
 * partner id. Startup pushing is run by calling afterPropertiesSet by hand.
 */
package com.syrizo.scrm.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dto.req.SettingAddReqDto;
import com.syrizo.scrm.dto.req.SettingBaseDto;
import com.syrizo.scrm.service.MeetingSettingService;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;

/** MeetingSettingServiceImpl: a business's live account (site, partner id and key), cached, with its callbacks pushed to Baijiacloud. */
@SpringBootTest(classes = Main.class)
class MeetingSettingServiceImplTest extends MeetingTestSupport {
    @Autowired MeetingSettingService service;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    BusinessCustomer b;

    @BeforeEach
    void login() {
        b = biz();
        CurrentUserInfo user = new CurrentUserInfo();
        // nanoTime gives each test a distinct user id without needing a sequence.
        user.setId(System.nanoTime());
        user.setBizId(b.getId());
        user.setCorpId(b.getCorpId());
        TestLogin.login(redisTemplate, prefix, user);
    }

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    @Test
    void settingIsSavedCachedAndItsCallbacksPushedOnChange() {
        SettingAddReqDto add = new SettingAddReqDto();
        add.setDominSite(site);
        add.setBjyId("partner" + uid());
        add.setBjyKey("key" + uid());
        service.addSetting(add);

        SettingBaseDto detail = service.getSettingDetail();
        MeetingSetting row = meetingSettingMapper.getSetting(b.getId());
        // The detail's id is the row's num, not its numeric primary key.
        assertEquals(row.getNum(), detail.getId());
        assertEquals(add.getBjyId(), detail.getBjyId());
        // The cache is not checked at once but polled for up to five seconds.
        await(() -> cache.getMeetingSetting(b.getId()) != null);

        // The detail read back is reused as the modification request, so it already carries the
        // setting's num as its id.
        detail.setBjyKey("key2" + uid());
        service.modSetting(detail);
        row = meetingSettingMapper.getSetting(b.getId());
        assertEquals(detail.getBjyKey(), row.getBjyKey());
        JSONObject pushed = JSON.parseObject(row.getBjyJson());
        // bjyJson holds an object whose "response" field is itself a JSON string, so it is parsed
        // twice before the code is read; 0 is the code expected after a push.
        assertEquals(0, JSON.parseObject(pushed.getString("response")).getIntValue("code"));
        Map<?, ?> config = new RestTemplate().getForObject(wxApiUrl + "/stub/bjy/account/config?partner_id={p}", Map.class, add.getBjyId());
        assertEquals("http://127.0.0.1:8080/callback/bjy/hitKeyword", config.get("live_chat_keyword_callback_url"));
        assertEquals("http://127.0.0.1:8080/callback/bjy", config.get("user_event_callback_url"));
        await(() -> detail.getBjyKey().equals(cache.getMeetingSetting(b.getId()).getBjyKey()));
    }

    @Test
    void aNewSettingsCallbacksArePushedToItsPartnerAccount() {
        SettingAddReqDto add = new SettingAddReqDto();
        add.setDominSite(site);
        add.setBjyId("partner" + uid());
        add.setBjyKey("key" + uid());
        service.addSetting(add);
        JSONObject pushed = JSON.parseObject(meetingSettingMapper.getSetting(b.getId()).getBjyJson());
        assertEquals(0, JSON.parseObject(pushed.getString("response")).getIntValue("code"));
        Map<?, ?> config = new RestTemplate().getForObject(wxApiUrl + "/stub/bjy/account/config?partner_id={p}", Map.class, add.getBjyId());
        assertEquals("http://127.0.0.1:8080/callback/bjy", config.get("user_event_callback_url"));
    }

    @Test
    void blankOrOverlongFieldsAreRefused() {
        SettingAddReqDto add = new SettingAddReqDto();
        // A 200-character site is refused first; the second refusal below uses a key of one space,
        // so blank input is refused and not only empty input.
        add.setDominSite(StringUtils.repeat('a', 200));
        add.setBjyId("partner");
        add.setBjyKey("key");
        assertThrows(IllegalArgumentException.class, () -> service.addSetting(add));
        add.setDominSite(site);
        add.setBjyKey(" ");
        assertThrows(IllegalArgumentException.class, () -> service.addSetting(add));
        // A modification with no id, for a business that has no setting yet, is also refused; the
        // final null detail shows that none of the three calls saved a row.
        SettingBaseDto mod = new SettingBaseDto();
        mod.setDominSite(site);
        mod.setBjyId("partner");
        mod.setBjyKey("key");
        assertThrows(IllegalArgumentException.class, () -> service.modSetting(mod));
        assertNull(service.getSettingDetail());
    }

    @Test
    void settingsNeverPushedArePushedAtStart() throws Exception {
        // setting() inserts the row directly with no bjyJson, so it counts as never pushed; the
        // cast works only because the service bean implements InitializingBean.
        MeetingSetting s = setting(b);
        ((InitializingBean) service).afterPropertiesSet();
        assertNotNull(JSON.parseObject(meetingSettingMapper.selectByPrimaryKey(s.getId()).getBjyJson()).getString("response"));
        Map<?, ?> config = new RestTemplate().getForObject(wxApiUrl + "/stub/bjy/account/config?partner_id={p}", Map.class, s.getBjyId());
        // The config reports the flag as the string "1", not a number.
        assertEquals("1", config.get("enable_user_event_callback"));
    }
}
