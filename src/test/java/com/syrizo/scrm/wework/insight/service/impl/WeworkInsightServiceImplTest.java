/*
 * Integration tests for the insight service. Member behaviour and group-chat figures are posted to
 * the API server for a fresh corp and pulled into statistic rows. Those rows are merged with red
 * packets from chat messages, contact add and delete logs, and quality-check logs, then read back
 * per member; a third test counts distinct customers per day. setUp creates a business, its
 * customized-app token, two members (only Alice is agent-authorized) and a logged-in account bound
 * to Alice, so reads are scoped to her. Every id carries a random suffix, so each test works on
 * its own corp.
 */
package com.syrizo.scrm.wework.insight.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.chat.RedPacket;
import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.impl.CustomerCenterDataInitServiceImplTest;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactChangeLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactChangeLogMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckLog;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckLogMapper;
import com.syrizo.scrm.dal.wework.entity.ChatRoomDataStatisticRecord;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUserStatisticsRecord;
import com.syrizo.scrm.dal.wework.mapper.ChatRoomDataStatisticRecordMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserStatisticsRecordMapper;
import com.syrizo.scrm.wework.insight.dto.ChatRoomStatisticData;
import com.syrizo.scrm.wework.insight.service.WeworkInsightService;
import com.syrizo.scrm.wework.insight.service.dto.ContactStatisticData;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalStatisticMutilParams;
import com.syrizo.scrm.wework.weworkuser.dto.StatisticResult;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Members' contact and group-chat figures pulled from WeChat Work's statistics API, the red packets of the chat
 * archive and the daily distinct-customer totals; the logged-in user is member a.
 */
@SpringBootTest(classes = Main.class)
class WeworkInsightServiceImplTest {
    @Autowired WeworkInsightService insightService;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired CorpCustomizedTokenMapper tokenMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired UserMapper userMapper;
    @Autowired WeworkChatRoomMapper chatRoomMapper;
    @Autowired WeworkContactRelationMapper relationMapper;
    @Autowired WeworkContactChangeLogMapper changeLogMapper;
    @Autowired WeworkUserStatisticsRecordMapper userRecordMapper;
    @Autowired ChatRoomDataStatisticRecordMapper roomRecordMapper;
    @Autowired QualityCheckLogMapper qualityCheckLogMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${qyapi.customized.id}") String customizedId;
    @Value("${qyapi.api.url}") String apiUrl;

    /**
     * Twelve hex characters of a random UUID. JUnit makes a new instance for each test, so every
     * test gets its own corp id and member ids.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final String corpId = "wwin" + uid;
    /**
     * Midnight at the start of yesterday in the system zone. Figures, messages and checks are all
     * placed inside that day.
     */
    final Date yesterday = day(-1);
    Long bizId;
    WeworkUser a;

    /**
     * Local midnight of today shifted by offset days; for example, day(-2) is the start of the day
     * before yesterday and day(0) is the start of today.
     */
    static Date day(int offset) {
        return Date.from(LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Runs before each test. bizId and u.getId() are read back after their inserts, so they rely
     * on insertSelective filling in the generated keys.
     */
    @BeforeEach
    void setUp() {
        BusinessCustomer b = new BusinessCustomer();
        b.setCorpId(corpId);
        b.setStatus(1);
        b.setIsDeleted(0);
        businessCustomerMapper.insertSelective(b);
        bizId = b.getId();
        CorpCustomizedToken t = new CorpCustomizedToken();
        t.setBizId(bizId);
        t.setCorpId(corpId);
        t.setSuiteId(customizedId);
        t.setPermanentCode("permanent-" + uid);
        t.setIsAuth(1);
        tokenMapper.insertSelective(t);
        // Only Alice is agent-authorized. Bob exists to show that an unauthorized member is
        // skipped by the pull.
        a = member("Alice", 1);
        member("Bob", 0);
        User u = new User();
        u.setBizId(bizId);
        u.setCorpId(corpId);
        u.setWeworkUserId(a.getWeworkUserId());
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(u.getId());
        info.setBizId(bizId);
        info.setCorpId(corpId);
        // Logs the account in through Redis, so later service calls act for this corp and business
        // as Alice's account.
        TestLogin.login(redisTemplate, prefix, info);
    }

    /**
     * Inserts a live member of this corp. The num and the userid both end with uid, so members
     * from different tests never collide.
     */
    WeworkUser member(String name, int agentAuth) {
        WeworkUser w = new WeworkUser();
        w.setBizId(bizId);
        w.setCorpId(corpId);
        w.setNum("n" + name + uid);
        w.setWeworkUserId(name.toLowerCase() + uid);
        w.setName(name);
        w.setIsAgentAuth(agentAuth);
        w.setIsDeleted(0);
        weworkUserMapper.insertSelective(w);
        return w;
    }

    /** Records figures of yesterday at the stand-in's /stub/wework/statistic/{kind}. */
    void record(String kind, String who, String whoKey, Object... figures) {
        Map<String, Object> body = new HashMap<>();
        body.put("corpid", corpId);
        body.put(whoKey, who);
        // stat_time is in seconds and falls one hour after yesterday's midnight, so it lands
        // inside yesterday.
        body.put("stat_time", yesterday.getTime() / 1000 + 3600);
        // figures alternate name and value; for example "chat_cnt", 3 puts chat_cnt = 3 into the
        // body.
        for (int i = 0; i < figures.length; i += 2) {
            body.put((String) figures[i], figures[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        new RestTemplate().postForObject(apiUrl + "/stub/wework/statistic/" + kind, new HttpEntity<>(JSON.toJSONString(body), headers), String.class);
    }

    /**
     * A red-packet message from Alice at 10:00 yesterday. The contact test passes a null room and
     * the group test passes a room id, and the packets are counted for the member or for the room
     * accordingly.
     */
    ChatMsg redPacket(String roomId, double amount) {
        RedPacket p = new RedPacket();
        p.setTotalAmount(amount);
        ChatMsg m = new ChatMsg();
        m.setBizId(bizId);
        m.setRoomId(roomId);
        m.setEncryptFormId(a.getWeworkUserId());
        m.setMsgTime(yesterday.getTime() + 10 * 3600_000L);
        m.setRedPacket(p);
        return m;
    }

    ExternalStatisticMutilParams params(Date start, Date end) {
        ExternalStatisticMutilParams p = new ExternalStatisticMutilParams();
        p.setStartTime(start);
        p.setEndTime(end);
        return p;
    }

    @Test
    void contactFiguresArePulledStoredAndReadWithRedPacketsChangesAndChecks() throws Exception {
        record("user_behavior", a.getWeworkUserId(), "userid", "chat_cnt", 3, "message_cnt", 20, "reply_percentage", 66.6,
                "avg_reply_time", 30, "negative_feedback_cnt", 0, "new_apply_cnt", 2, "new_contact_cnt", 1);
        // Pulls from yesterday until now with a null last argument. One row comes back: Bob lacks
        // agent authorization, and only yesterday has figures.
        List<WeworkUserStatisticsRecord> pulled = insightService.pullUserBehaviorData(bizId, yesterday, new Date(), null);
        assertEquals(1, pulled.size(), "only the agent-authorized member, only the day with figures");
        // The second pull must update yesterday's row rather than add another one, as the row
        // count below checks.
        insightService.pullUserBehaviorData(bizId, yesterday, new Date(), null);
        WeworkUserStatisticsRecord query = new WeworkUserStatisticsRecord();
        query.setBizId(bizId);
        List<WeworkUserStatisticsRecord> rows = userRecordMapper.select(query);
        assertEquals(1, rows.size(), "a second pull updates the day's row");
        assertEquals(yesterday, rows.get(0).getStatisticTime());
        assertEquals(20, rows.get(0).getMessageCount());

        // 1250 + 50 = 1300 fen, which is read back later as a count of 2 and an amount of 13.0.
        insightService.handleRedPacketMsg(redPacket(null, 1250));
        insightService.handleRedPacketMsg(redPacket(null, 50));
        WeworkContactChangeLog change = new WeworkContactChangeLog();
        change.setBizId(bizId);
        change.setCorpId(corpId);
        change.setWeworkUserNum(a.getNum());
        // The change log keys its day by the ISO text of yesterday's date, not by a Date.
        change.setStatisticDate(LocalDate.now().minusDays(1).toString());
        change.setAddNum(4);
        change.setDelNum(1);
        changeLogMapper.insertSelective(change);
        // Merges yesterday's add and delete counts into Alice's statistic row. The update lands
        // asynchronously, so the test polls for an add count of 4.
        insightService.updateAddOrDelContactData(yesterday, yesterday, bizId);
        CustomerCenterDataInitServiceImplTest.await(() -> userRecordMapper.select(query).stream().anyMatch(r -> r.getAddContactCount() == 4));
        // quality checks: a sensitive word, a reply too late, a red packet sent
        int[][] checks = {{0, 0}, {1, 5}, {1, 1}};
        for (int i = 0; i < checks.length; i++) {
            QualityCheckLog check = new QualityCheckLog();
            check.setBizId(bizId);
            check.setCorpId(corpId);
            check.setSendWeworkUserId(a.getWeworkUserId());
            check.setType(checks[i][0]);
            check.setTriggerBehavior(checks[i][1]);
            // The checks are timed at 11, 12 and 13 o'clock yesterday, that is (11 + i) hours
            // after midnight, so each one counts for that day.
            check.setMsgTime(new Date(yesterday.getTime() + (11 + i) * 3600_000L));
            qualityCheckLogMapper.insertSelective(check);
        }
        // Folds the quality-check logs into the statistic rows, again asynchronously, hence the
        // poll that follows.
        insightService.handleContactStatisticQualityCheckLog();
        CustomerCenterDataInitServiceImplTest.await(() -> userRecordMapper.select(query).stream().anyMatch(r -> r.getTriggerBehaviorCount() == 1));

        // Read as the logged-in user, so only Alice's row appears, with the pulled figures, red
        // packets, log counts and checks combined.
        List<ContactStatisticData> data = insightService.getContactStatisticData(params(yesterday, new Date()));
        assertEquals(1, data.size());
        ContactStatisticData d = data.get(0);
        assertEquals("Alice", d.getWeworkUserName());
        assertEquals(3, d.getChatCount());
        assertEquals(2, d.getAddApplyCount());
        // The reply percentage 66.6 comes back as text with two decimals and a percent sign.
        assertEquals("66.60%", d.getReplyPrecent());
        assertEquals(30, d.getAvgReplyTime());
        assertEquals(2, d.getRedPacketCount());
        assertEquals(13.0f, d.getRedPacketAmount(), 0.001, "1250 and 50 fen");
        assertEquals(4, d.getAddContactCount());
        assertEquals(1, d.getZombieFansCount());
        assertEquals(1, d.getTriggerWordCount());
        assertEquals(1, d.getTimeOutReplyCount());
        assertEquals(1, d.getTriggerBehaviorCount());
    }

    @Test
    void groupFiguresOfOwnersArePulledBesideTheirRoomsRedPackets() throws Exception {
        WeworkChatRoom room = new WeworkChatRoom();
        room.setBizId(bizId);
        room.setCorpId(corpId);
        room.setWeworkRoomId("wr" + uid);
        room.setOwner(a.getWeworkUserId());
        chatRoomMapper.insertSelective(room);
        // 800 fen sent in Alice's room, read back as one packet totalling 8.0.
        insightService.handleRedPacketMsg(redPacket(room.getWeworkRoomId(), 800));
        record("groupchat", a.getWeworkUserId(), "owner", "new_chat_cnt", 1, "chat_total", 5, "chat_has_msg", 2,
                "new_member_cnt", 7, "member_total", 90, "member_has_msg", 12, "msg_total", 300);

        // Pulls the group figures for yesterday for owners of this business's rooms; Alice owns
        // the only room.
        insightService.pullChatRoomStatisticData(yesterday, yesterday, bizId);
        ChatRoomDataStatisticRecord query = new ChatRoomDataStatisticRecord();
        query.setBizId(bizId);
        // msgTotal may still be null while the row is filling, and Integer.valueOf(300).equals
        // avoids unboxing it.
        CustomerCenterDataInitServiceImplTest.await(() -> roomRecordMapper.select(query).stream().anyMatch(r -> Integer.valueOf(300).equals(r.getMsgTotal())));
        assertEquals(1, roomRecordMapper.select(query).size());

        ExternalStatisticMutilParams p = params(yesterday, new Date());
        List<ChatRoomStatisticData> data = insightService.getChatRoomStatisticData(p);
        assertEquals(1, data.size());
        ChatRoomStatisticData d = data.get(0);
        assertEquals("Alice", d.getWeworkUserName());
        assertEquals(5, d.getTotal());
        assertEquals(90, d.getMemberTotal());
        assertEquals(300, d.getMsgTotal());
        assertEquals(1, d.getRedPacketCount());
        assertEquals(8.0f, d.getRedPacketTotalAmount(), 0.001);
        // The request params carry paging back to the caller, with one row in total.
        assertEquals(1, p.getPageDto().getCount());
    }

    @Test
    void distinctCustomersAreCountedDailyAndLiveForToday() {
        // Three relations: wm1 is a customer of both u1 and u2, and wm2 of u1 only, so there are
        // two distinct customers.
        for (String[] r : new String[][] {{"u1", "wm1"}, {"u2", "wm1"}, {"u1", "wm2"}}) {
            WeworkContactRelation rel = new WeworkContactRelation();
            rel.setCorpId(corpId);
            rel.setWeworkUserId(r[0]);
            rel.setContactId(r[1] + uid);
            rel.setIsDeleted(0);
            relationMapper.insertSelective(rel);
        }
        // Takes the daily snapshot now, with two distinct customers; the read below reports it as
        // yesterday's total.
        insightService.statisticContactDistinctTotalCount();
        WeworkContactRelation third = new WeworkContactRelation();
        third.setCorpId(corpId);
        third.setWeworkUserId("u3");
        third.setContactId("wm3" + uid);
        third.setIsDeleted(0);
        // Added after the snapshot, so only today's live count sees it and rises to 3.
        relationMapper.insertSelective(third);

        // Covers three days: the day before yesterday has no snapshot and counts 0, yesterday has
        // 2, and today is live with 3.
        ExternalStatisticMutilParams p = params(day(-2), day(0));
        p.setContactStatisticDataType(1);
        List<StatisticResult> totals = insightService.getContactDistinctStatisticData(p).getTotalContactCountList();
        assertEquals(Arrays.asList(0, 2, 3), totals.stream().map(StatisticResult::getCount).collect(Collectors.toList()),
                "yesterday's snapshot, today's live count");
        p.setContactStatisticDataType(9);
        // 9 is not a data type the service accepts, so it throws before reading.
        assertThrows(IllegalArgumentException.class, () -> insightService.getContactDistinctStatisticData(p), "an unknown data type");
    }
}
