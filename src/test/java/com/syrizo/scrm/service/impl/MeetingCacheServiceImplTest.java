/*
 * Tests MeetingCacheService, the cache field inherited from MeetingTestSupport along with redis,
 * meetingMapper, meeting, biz, setting, official and await. The tests run against Redis and the
 * real tables. Rows are written through the mappers, the cache is filled or read, and Redis keys
 * and TTLs are checked directly. The tests cover reading a meeting through the cache, filling
 * caches from tables with the init methods, and storing and finding customer links by their key
 * parts.
 */
package com.syrizo.scrm.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** MeetingCacheServiceImpl: meetings, settings, accounts, inviters, channels and customer links in Redis. */
@SpringBootTest(classes = Main.class)
class MeetingCacheServiceImplTest extends MeetingTestSupport {
    @Autowired ChannelMapper channelMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired UserMapper userMapper;

    @Test
    void meetingIsReadFromItsRowOnceThenFromRedisUntilThreeHoursAfterItsEnd() {
        Meeting m = meeting(biz());
        // The cache key the meeting is expected under.
        String key = "meetingCache:meeting:" + m.getNum();
        assertEquals(m.getId(), cache.getMeetingByNum(m.getNum()).getId());
        // Polls until the key exists, because the first read fills Redis only after it returns.
        await(() -> redis.hasKey(key));
        Meeting changed = new Meeting();
        changed.setId(m.getId());
        changed.setTitle("changed");
        // The row's title is changed, but the next read still shows the cached copy with no title,
        // so the cache is served, not the row.
        meetingMapper.updateByPrimaryKeySelective(changed);
        assertNull(cache.getMeetingByNum(m.getNum()).getTitle());

        // a meeting long over is still kept three hours, as Redis takes no expiry in the past
        m.setEndTime(new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
        cache.setMeetingCache(m);
        // A margin of 60 seconds allows for the time between setting the key and reading its TTL.
        long ttl = redis.getExpire(key, TimeUnit.SECONDS);
        assertTrue(ttl > 3 * 3600 - 60 && ttl <= 3 * 3600, "ttl " + ttl);

        // An unknown number answers null.
        assertNull(cache.getMeetingByNum("none" + uid()));
    }

    @Test
    void initFillsTheCachesFromTheTables() throws Exception {
        BusinessCustomer b = biz();
        Long bizId = b.getId();
        String bjyId = setting(b).getBjyId();
        // Two official app ids 60 seconds apart, so the cache must pick the newer one.
        official(b, new Date(System.currentTimeMillis() - 60_000));
        String latest = official(b, new Date());
        Channel live = channel(b, 0);
        Channel deleted = channel(b, 1);
        WeworkUser bound = member(b, true);
        WeworkUser unbound = member(b, false);

        cache.initMeetingSetting(bizId);
        cache.initOfficialAppId(bizId);
        cache.initChannelId(bizId);
        // The invite-user init is given a time string one hour ahead in "yyyy-MM-dd HH:mm:ss"
        // form.
        cache.initInviteUserId(bizId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3_600_000)));

        assertEquals(bjyId, cache.getMeetingSetting(bizId).getBjyId());
        assertEquals(latest, cache.getOfficialAppId(bizId));
        assertEquals(live.getId(), cache.getInviteChannel(bizId, live.getNum()));
        // A channel flagged deleted is not cached.
        assertNull(cache.getInviteChannel(bizId, deleted.getNum()));
        assertEquals(bound.getUserId(), cache.getInviteUserId(bizId, bound.getNum()));
        // A member with no linked user maps to -1.
        assertEquals(-1L, cache.getInviteUserId(bizId, unbound.getNum()));
    }

    @Test
    void customerLinksAreFoundByTheirKeysAndNoChannelIsChannelZero() {
        Meeting m = meeting(biz());
        MeetingCustomerParamEncryRelation r = new MeetingCustomerParamEncryRelation();
        r.setBizId(m.getBizId());
        r.setMeetingId(m.getId());
        r.setAppId("wxa" + uid());
        r.setOpenId("o" + uid());
        // Channel 0 is stored, and a lookup with a null channel finds it, while channel 5 does
        // not.
        r.setChannelId(0L);
        r.setEncryNum("cs" + uid());
        cache.setParamEncryRelation(r, m.getEndTime());
        assertEquals(r.getEncryNum(), cache.getParamEncryRelation(m.getBizId(), m.getId(), r.getAppId(), r.getOpenId(), null, null).getEncryNum());
        assertNull(cache.getParamEncryRelation(m.getBizId(), m.getId(), r.getAppId(), r.getOpenId(), null, 5L));

        // Parameters are cached per channel, so channel 6 finds nothing.
        MeetingParams params = new MeetingParams(m.getId(), "-1", "wu1", null, -1, 5L);
        cache.setMeetingParamWhenGenChannelInvite(m.getBizId(), m.getId(), 5L, params, m.getEndTime());
        assertEquals("wu1", cache.getMeetingParamByChannel(m.getBizId(), m.getId(), 5L).getWeworkUserNum());
        assertNull(cache.getMeetingParamByChannel(m.getBizId(), m.getId(), 6L));

        ParamEncry p = new ParamEncry();
        p.setNum("pe" + uid());
        // With an empty unionId nothing can be read back. The same parameters under a real unionId
        // are found.
        cache.setMeetingParamWhenSidebarGenInvite(m.getBizId(), m.getId(), "", p, m.getEndTime());
        assertNull(cache.getMeetingParamBySidebarInvite(m.getBizId(), m.getId(), ""));
        String unionId = "u" + uid();
        cache.setMeetingParamWhenSidebarGenInvite(m.getBizId(), m.getId(), unionId, p, m.getEndTime());
        assertEquals(p.getNum(), cache.getMeetingParamBySidebarInvite(m.getBizId(), m.getId(), unionId).getNum());
    }

    private Channel channel(BusinessCustomer b, int deleted) {
        Channel c = new Channel();
        c.setNum("ch" + uid());
        c.setBizId(b.getId());
        c.setCorpId(b.getCorpId());
        c.setName("channel");
        // 0 keeps the channel live and 1 marks it deleted, which initChannelId is expected to
        // skip.
        c.setIsDeleted(deleted);
        channelMapper.insertSelective(c);
        return c;
    }

    /** A member of the business's WeChat Work, with a user of the program (its id set on the answer) or without. */
    private WeworkUser member(BusinessCustomer b, boolean withUser) {
        WeworkUser u = new WeworkUser();
        u.setNum("wu" + uid());
        u.setBizId(b.getId());
        u.setCorpId(b.getCorpId());
        u.setWeworkUserId("u" + uid());
        u.setIsDeleted(0);
        weworkUserMapper.insertSelective(u);
        if (withUser) {
            User user = new User();
            user.setBizId(b.getId());
            // The user is linked to the member through weworkUserId.
            user.setWeworkUserId(u.getWeworkUserId());
            user.setIsDeleted(0);
            userMapper.insertSelective(user);
            // userId is set only on the returned object, for comparison with the cache, and is not
            // written to the member row.
            u.setUserId(user.getId());
        }
        return u;
    }
}
