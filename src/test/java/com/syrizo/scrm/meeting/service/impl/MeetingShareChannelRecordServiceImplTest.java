/*
 * Tests the meeting share-link service against a running Spring context, database and Redis. Each
 * test builds a business, a meeting whose invite text holds a link, a logged-in member and channel
 * rows. It then calls batchGenerateShareLink and reads the result back through the service queries
 * and the mappers. The first test covers one link per channel, join counts and the refusal to
 * generate twice. The second covers the checks that fail before anything is stored, and the third
 * covers the H5 invite format and live delivery.
 */
package com.syrizo.scrm.meeting.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingShareChannelRecord;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingShareChannelRecordMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.meeting.dto.reponse.WeworkUserMeetinChannelRespDto;
import com.syrizo.scrm.meeting.dto.request.BatchGenerateShareLinkReqDto;
import com.syrizo.scrm.meeting.service.MeetingShareChannelRecordService;
import com.syrizo.scrm.service.impl.MeetingTestSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** MeetingShareChannelRecordServiceImpl: a member's share links of a meeting, one per channel, and what they brought in. */
@SpringBootTest(classes = Main.class)
class MeetingShareChannelRecordServiceImplTest extends MeetingTestSupport {
    @Autowired MeetingShareChannelRecordService service;
    @Autowired MeetingShareChannelRecordMapper recordMapper;
    @Autowired ParamEncryMapper paramEncryMapper;
    @Autowired ChannelMapper channelMapper;
    @Autowired MeetingJoinQuitLogMapper joinQuitLogMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    @AfterEach
    void logout() {
        // Runs after every test so that one test's logged-in member is not the current user of the
        // next.
        LoginUtils.clear();
    }

    @Test
    void aMemberGetsOneLinkPerChannelAndSeesWhoCameThroughIt() {
        BusinessCustomer b = biz();
        setting(b);
        // The ${customstr} placeholder marks where each generated URL gets its tracking part: the
        // loop below expects code=1${customstr} to become code=1&customstr= followed by the link's
        // param num.
        Meeting m = invitedMeeting(b, "会议主题：直播\n直播链接：" + site + "web/room/quickenter?code=1${customstr}\n");
        CurrentUserInfo user = login(b);
        Channel a = channel(b, "A");
        Channel c = channel(b, "C");
        // Two real channel nums plus one that matches no channel; the unknown num is passed over
        // without an error, so exactly two links result.
        service.batchGenerateShareLink(request(m, user, a.getNum(), c.getNum(), "none" + uid()));

        List<WeworkUserMeetinChannelRespDto> links = service.queryWeworkUserMeetingChannels(m.getId());
        assertEquals(2, links.size());
        assertEquals(new HashSet<>(Arrays.asList(a.getId(), c.getId())), service.getWeworkUserMeetingChannelIds(m.getId()));
        // Three joins through channel A by two distinct participant numbers, and A's expected
        // count below is 2. So a participant who joins again counts once, and C, with no joins,
        // counts 0.
        join(m, a, "u1");
        join(m, a, "u1");
        join(m, a, "u2");
        for (WeworkUserMeetinChannelRespDto link : service.queryWeworkUserMeetingChannels(m.getId())) {
            assertEquals(site + "web/room/quickenter?code=1&customstr=" + link.getParamNum(), link.getMeetingUrl());
            assertEquals(link.getChannelId().equals(a.getId()) ? "A" : "C", link.getChannelName());
            assertEquals(link.getChannelId().equals(a.getId()) ? 2 : 0, link.getCount());
            // Each link's param num keys a ParamEncry row whose JSON params must carry that link's
            // channel id and the member's wework user num.
            ParamEncry p = new ParamEncry();
            p.setNum(link.getParamNum());
            MeetingParams params = JSON.parseObject(paramEncryMapper.selectOne(p).getParams(), MeetingParams.class);
            assertEquals(link.getChannelId(), params.getChannelId());
            assertEquals(user.getWeworkUserNum(), params.getWeworkUserNum());
            // One of the meeting's relation rows must point at this link through its encry num.
            assertTrue(relations(m).stream().anyMatch(r -> link.getParamNum().equals(r.getEncryNum())));
        }

        // Asking again for channel C, which already has a link, is refused with the
        // already-generated message and adds nothing: the link count stays at 2.
        IllegalArgumentException again = assertThrows(IllegalArgumentException.class,
                () -> service.batchGenerateShareLink(request(m, user, c.getNum())));
        assertEquals("部分或者全部渠道已经生成渠道链接，不能重复生成", again.getMessage());
        assertEquals(2, service.queryWeworkUserMeetingChannels(m.getId()).size());
    }

    @Test
    void linksNeedTheMeetingChannelsAndTheCallersLiveSetting() {
        BusinessCustomer b = biz();
        Meeting m = invitedMeeting(b, "link:" + site + "x");
        CurrentUserInfo user = login(b);
        String ch = channel(b, "A").getNum();
        BatchGenerateShareLinkReqDto noMeeting = request(m, user, ch);
        // -1 matches no meeting, so this request fails with the meeting-missing message even
        // though it names a real channel.
        noMeeting.setMeetingId(-1L);
        assertEquals("会议不存在", assertThrows(IllegalArgumentException.class, () -> service.batchGenerateShareLink(noMeeting)).getMessage());
        // With no channel nums the request carries an empty list, which is refused with the
        // choose-a-channel message.
        assertEquals("请选择渠道", assertThrows(IllegalArgumentException.class, () -> service.batchGenerateShareLink(request(m, user))).getMessage());
        // Unlike the other tests, this one never calls setting(b), so a request with a real
        // meeting and channel fails on the missing live parameters.
        assertEquals("没有配置百家云直播参数，请联系企微管理员",
                assertThrows(IllegalArgumentException.class, () -> service.batchGenerateShareLink(request(m, user, ch))).getMessage());
        // None of the three failed calls leaves a link behind.
        assertTrue(service.getWeworkUserMeetingChannelIds(m.getId()).isEmpty());
        assertTrue(service.queryWeworkUserMeetingChannels(m.getId()).isEmpty());
    }

    @Test
    void h5InvitationsTakeTheLinkEntryAndLiveDeliveryTheSignedLink() {
        BusinessCustomer b = biz();
        setting(b);
        official(b, new java.util.Date());
        CurrentUserInfo user = login(b);
        // The H5 format is comma-separated key:value pairs. The link value already has & before
        // the placeholder, and the expected URL has a single &, so no second one is added.
        Meeting h5 = invitedMeeting(b, "title:直播,link:" + site + "web/room/quickenter?code=2&${customstr},time:8");
        // Invite type 1 switches to the H5 format; updateByPrimaryKeySelective writes only the
        // fields that are set.
        h5.setInviteInfoType(1);
        meetingMapper.updateByPrimaryKeySelective(h5);
        service.batchGenerateShareLink(request(h5, user, channel(b, "A").getNum()));
        MeetingShareChannelRecord h5Link = records(h5).get(0);
        // For H5 the customstr value is the record's own num, not a param num.
        assertEquals(site + "web/room/quickenter?code=2&customstr=" + h5Link.getNum(), h5Link.getChannelUrl());

        Meeting live = invitedMeeting(b, "直播链接：" + site + "x");
        // With live delivery on, the stored URL is a short link under /s/ on the local host
        // instead of the meeting link. Generating it also puts two entries in the cache under the
        // business id: the channel id for the channel num, and the member's id for the wework user
        // num.
        live.setLiveDeliverySwitch(1);
        meetingMapper.updateByPrimaryKeySelective(live);
        Channel ch = channel(b, "B");
        service.batchGenerateShareLink(request(live, user, ch.getNum()));
        String url = records(live).get(0).getChannelUrl();
        assertTrue(url.startsWith("http://127.0.0.1:8080/s/"), url);
        assertEquals(ch.getId(), cache.getInviteChannel(b.getId(), ch.getNum()));
        assertEquals(user.getId(), cache.getInviteUserId(b.getId(), user.getWeworkUserNum()));
    }

    /**
     * Every link record stored for the meeting id.
     */
    private List<MeetingShareChannelRecord> records(Meeting m) {
        MeetingShareChannelRecord r = new MeetingShareChannelRecord();
        r.setMeetingId(m.getId());
        return recordMapper.select(r);
    }

    private Meeting invitedMeeting(BusinessCustomer b, String info) {
        Meeting m = meeting(b);
        m.setMeetingInfo(info);
        // Invite type 0 and live delivery 0 start each meeting in plain-text mode; tests that need
        // another mode change these afterwards.
        m.setInviteInfoType(0);
        m.setLiveDeliverySwitch(0);
        meetingMapper.updateByPrimaryKeySelective(m);
        return m;
    }

    private CurrentUserInfo login(BusinessCustomer b) {
        CurrentUserInfo u = new CurrentUserInfo();
        // A random id below 1,000,000,000 keeps users from different tests apart.
        u.setId(ThreadLocalRandom.current().nextLong(1_000_000_000L));
        u.setBizId(b.getId());
        u.setCorpId(b.getCorpId());
        u.setWeworkUserNum("wu" + uid());
        TestLogin.login(redisTemplate, prefix, u);
        return u;
    }

    private Channel channel(BusinessCustomer b, String name) {
        Channel ch = new Channel();
        ch.setNum("ch" + uid());
        ch.setBizId(b.getId());
        ch.setName(name);
        ch.setIsDeleted(0);
        channelMapper.insertSelective(ch);
        return ch;
    }

    private BatchGenerateShareLinkReqDto request(Meeting m, CurrentUserInfo u, String... channelNums) {
        BatchGenerateShareLinkReqDto dto = new BatchGenerateShareLinkReqDto();
        dto.setMeetingId(m.getId());
        // No nums gives an empty list rather than null; the choose-a-channel check is tested with
        // this case.
        dto.setChannelIds(channelNums.length == 0 ? Collections.emptyList() : Arrays.asList(channelNums));
        dto.setWeworkUserNum(u.getWeworkUserNum());
        return dto;
    }

    /**
     * Inserts one join log row tying participant bjyNumber to the meeting and channel; the
     * per-link counts asserted above are checked after such rows.
     */
    private void join(Meeting m, Channel ch, String bjyNumber) {
        MeetingJoinQuitLog l = new MeetingJoinQuitLog();
        l.setMeetingId(m.getId());
        l.setChannelId(ch.getId());
        l.setBjyNumber(bjyNumber);
        l.setJoinTime(new java.util.Date());
        joinQuitLogMapper.insertSelective(l);
    }
}
