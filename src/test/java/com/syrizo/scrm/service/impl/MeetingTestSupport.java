/*
 * Base class for the meeting service tests. It injects mappers, the cache service and the two
 * configured URLs, and provides factories that insert rows straight through the mappers. Every key
 * gets a uid() suffix, so rows never collide with those of earlier runs in the same database. Each
 * factory copies the id and corpId of a BusinessCustomer, so biz() comes first, and returned
 * objects carry the ids that insertSelective filled in. consent and stub post JSON to the server
 * at wx.api.url, and await polls for effects that show up only after the call has returned.
 */
package com.syrizo.scrm.service.impl;

import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.common.service.impl.CustomerCenterServiceImplTest;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerParamEncryRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.service.MeetingCacheService;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.client.RestTemplate;

/** An active business with a meeting on the stand-in's live site, its official account, its live-room setting, and a WeChat user's consent. */
public abstract class MeetingTestSupport {
    @Autowired protected BusinessCustomerMapper businessCustomerMapper;
    @Autowired protected MeetingMapper meetingMapper;
    @Autowired protected OfficialAccountMapper officialAccountMapper;
    @Autowired protected MeetingSettingMapper meetingSettingMapper;
    @Autowired protected MeetingCustomerParamEncryRelationMapper relationMapper;
    @Autowired protected MeetingCacheService cache;
    @Autowired protected StringRedisTemplate redis;
    @Value("${wx.api.url}") protected String wxApiUrl;
    @Value("${scrm.meeting.commonDomainSiteUrl}") protected String site;

    protected static String uid() {
        // All tests take their unique suffixes from the same source.
        return CustomerCenterServiceImplTest.uid();
    }

    protected BusinessCustomer biz() {
        BusinessCustomer b = new BusinessCustomer();
        b.setCorpId("wwmt" + uid());
        // New businesses are always active and not deleted; a test that needs another status
        // updates the row afterwards.
        b.setStatus(1);
        b.setIsDeleted(0);
        businessCustomerMapper.insertSelective(b);
        return b;
    }

    /** A meeting not yet started (external training), ending in two hours, in a numeric room. */
    protected Meeting meeting(BusinessCustomer b) {
        Meeting m = new Meeting();
        m.setNum("mt" + uid());
        m.setBizId(b.getId());
        m.setCorpId(b.getCorpId());
        m.setType(1);
        m.setStatus(0);
        // nextLong excludes its upper bound, so the room id is a 10-digit number from 1000000000
        // up to 8999999999, kept as a string.
        m.setRoomId(String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L)));
        m.setStudentCode("sc" + uid());
        m.setIsPrivate(0);
        // 7,200,000 ms is two hours from now.
        m.setEndTime(new Date(System.currentTimeMillis() + 7_200_000L));
        // "${customstr}" is plain text inside a Java string literal, so it is stored unreplaced at
        // the end of the link.
        m.setOriginMeetingUrl(site + "web/room/quickenter?code=" + m.getStudentCode() + "${customstr}");
        m.setPlaybackUrl(site + "web/playback/index?classid=" + m.getRoomId());
        m.setIsDeleted(0);
        meetingMapper.insertSelective(m);
        return m;
    }

    /** The business's official account (updated at the given time); answers its appid. */
    protected String official(BusinessCustomer b, Date updated) {
        OfficialAccount a = new OfficialAccount();
        a.setBizId(b.getId());
        a.setAppId("wxoa" + uid());
        a.setIsDeleted(0);
        // Both timestamps take the caller's date.
        a.setCreateTime(updated);
        a.setUpdateTime(updated);
        officialAccountMapper.insertSelective(a);
        return a.getAppId();
    }

    protected MeetingSetting setting(BusinessCustomer b) {
        MeetingSetting s = new MeetingSetting();
        s.setNum("ms" + uid());
        s.setBizId(b.getId());
        s.setCorpId(b.getCorpId());
        s.setDominSite(site);
        s.setBjyId("partner" + uid());
        s.setBjyKey("key" + uid());
        s.setIsDeleted(0);
        // No bjyJson is set, so the row starts with no recorded push.
        meetingSettingMapper.insertSelective(s);
        return s;
    }

    /** The user consents on WeChat's authorize page of the account; answers the code. */
    protected String consent(String appId, String scope, String openId, String unionId, String nickname) {
        Map<String, Object> user = new HashMap<>();
        user.put("appid", appId);
        user.put("scope", scope);
        user.put("openid", openId);
        user.put("unionid", unionId);
        user.put("nickname", nickname);
        // The avatar URL is derived from the openId, so each consenting user gets a distinct one.
        user.put("headimgurl", "http://127.0.0.1:18080/avatar/" + openId + ".png");
        user.put("sex", 2);
        return stub("/stub/wechat/oauth/code", user).getString("code");
    }

    /** Posts the body as JSON to a route of the stand-in server. */
    protected JSONObject stub(String route, Map<String, ?> body) {
        // fastjson turns the body into a string for the POST, and the reply string is parsed back
        // into a JSONObject.
        return JSON.parseObject(new RestTemplate().postForObject(wxApiUrl + route, JSON.toJSONString(body), String.class));
    }

    protected List<MeetingCustomerParamEncryRelation> relations(Meeting m) {
        // The example record holds only the meeting id, so the select returns every relation row
        // of that meeting.
        MeetingCustomerParamEncryRelation r = new MeetingCustomerParamEncryRelation();
        r.setMeetingId(m.getId());
        return relationMapper.select(r);
    }

    /** Polls up to five seconds for what the program does on its own threads. */
    protected static void await(BooleanSupplier done) {
        // The condition is checked before each sleep, so one that already holds returns at once;
        // otherwise it is polled every 50 ms, roughly 100 times, before failing.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("not done within 5 s");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing, so the thread running the test
                // still sees the interruption.
                Thread.currentThread().interrupt();
                fail(e);
            }
        }
    }
}
