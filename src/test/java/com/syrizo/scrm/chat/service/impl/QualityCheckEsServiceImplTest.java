/*
 * Runs QualityCheckEsService end to end against the Spring context, Elasticsearch, Redis and the
 * database. corpSetUp gives the corp's token an agent id and creates the customer Bob with the
 * remark Bobby. It maps the archive-side ids "pu"+uid and "pc"+uid to me's and Bob's stored ids,
 * and builds a department tree with me in department 101. The helpers insert word groups,
 * behaviour settings and alert rules, then reset the CorpWordTree for the biz so the service sees
 * the new rows. Each test feeds archived messages or deletion callbacks to the service. It then
 * checks the outcome through getByMsgId, direct index reads, the statistics row, Redis keys and
 * the app messages fetched by alerts.
 */
package com.syrizo.scrm.chat.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.callback.corp.external.DelExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.DelFollowUser;
import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.chat.msg.Card;
import cn.mirevo.wework.sdk.entity.chat.msg.Revoke;
import cn.mirevo.wework.sdk.entity.chat.msg.Text;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.chat.check.CorpWordTree;
import com.syrizo.scrm.chat.service.QualityCheckEsService;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.agent.entity.AgentDecryptWeworkContactId;
import com.syrizo.scrm.dal.agent.entity.AgentDecryptWeworkUserId;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkContactIdMapper;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkUserIdMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkConversation;
import com.syrizo.scrm.dal.chat.mapper.WeworkConversationMapper;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckBehaviorSetting;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckLog;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckLogEs;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckNotification;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckNotificationBehavior;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckNotificationScope;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWordGroup;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWordGroupNode;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWords;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckBehaviorSettingMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckLogMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckNotificationBehaviorMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckNotificationMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckNotificationScopeMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordGroupMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordGroupNodeMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordsMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUserStatisticsRecord;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserStatisticsRecordMapper;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * Quality check of archived messages: member "me" (department 101 under 100) chats with customer Bob (remark Bobby);
 * the archive names them "pu.." and "pc..", the agent id tables map those to the stored ids. Logs go to Elasticsearch,
 * alerts are app messages (message stand-in).
 */
@SpringBootTest(classes = Main.class)
class QualityCheckEsServiceImplTest extends ContactTestSupport {
    @Autowired QualityCheckEsService service;
    @Autowired CorpWordTree corpWordTree;
    @Autowired RestHighLevelClient es;
    @Autowired StringRedisTemplate stringRedis;
    @Autowired AgentDecryptWeworkUserIdMapper userIdMapper;
    @Autowired AgentDecryptWeworkContactIdMapper contactIdMapper;
    @Autowired WeworkDepartmentMapper departmentMapper;
    @Autowired WeworkDepartmentUserMapper departmentUserMapper;
    @Autowired QualityCheckWordGroupMapper groupMapper;
    @Autowired QualityCheckWordsMapper wordsMapper;
    @Autowired QualityCheckWordGroupNodeMapper nodeMapper;
    @Autowired QualityCheckBehaviorSettingMapper behaviorMapper;
    @Autowired QualityCheckNotificationMapper notificationMapper;
    @Autowired QualityCheckNotificationBehaviorMapper notificationBehaviorMapper;
    @Autowired QualityCheckNotificationScopeMapper scopeMapper;
    @Autowired WeworkUserStatisticsRecordMapper statisticsMapper;
    @Autowired WeworkConversationMapper conversationMapper;
    @Autowired QualityCheckLogMapper qualityCheckLogMapper;
    /**
     * Per-message quality-check logs go to this index; the trigger index holds one document per
     * matched word, keyed msgId_groupId_wordHash as the first test builds it.
     */
    @Value("${scrm.elasticsearch.qualityCheckLogIndex}") String index;
    @Value("${scrm.elasticsearch.qualityCheckTriggerLogIndex}") String triggerIndex;

    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own uid.
     * The archive ids "pu"+uid and "pc"+uid that corpSetUp maps must use this same value when msg
     * builds senders and receivers.
     */
    final String uid = uid();
    WeworkContact bob;

    @BeforeEach
    void corpSetUp() {
        // Looks up the corp's single token row by corpId and gives it agent id 1000002. If no row
        // exists, selectOne yields null and the setter throws.
        CorpCustomizedToken probe = new CorpCustomizedToken();
        probe.setCorpId(corpId);
        CorpCustomizedToken token = tokenMapper.selectOne(probe);
        token.setAgentId(1000002);
        tokenMapper.updateByPrimaryKeySelective(token);
        bob = contact("Bob");
        // The remark is the customer name the alerts print: the first test expects [Bobby], not
        // Bob.
        WeworkContactRelation r = relate(me, bob, new Date());
        r.setRemark("Bobby");
        relationMapper.updateByPrimaryKeySelective(r);
        // Without this mapping the service could not turn the archive sender "pu"+uid into me's
        // WeworkUserId, which the first test asserts as sendWeworkUserId.
        AgentDecryptWeworkUserId u = new AgentDecryptWeworkUserId();
        u.setBizId(biz.getId());
        u.setDecryptUserId("pu" + uid);
        u.setEncryptUserId(me.getWeworkUserId());
        userIdMapper.insertSelective(u);
        // Same for the customer side: "pc"+uid maps to Bob's contactId, asserted as
        // receiveTargetId.
        AgentDecryptWeworkContactId c = new AgentDecryptWeworkContactId();
        c.setBizId(biz.getId());
        c.setDecryptContactId("pc" + uid);
        c.setEncryptContactId(bob.getContactId());
        contactIdMapper.insertSelective(c);
        // Each pair is {departmentId, parentId}: 100 and 200 sit under 1, and 101 sits under 100.
        // Department 101 is therefore inside node 100's subtree but not node 200's, which decides
        // which word groups apply to me.
        for (int[] d : new int[][] {{100, 1}, {101, 100}, {200, 1}}) {
            WeworkDepartment dept = new WeworkDepartment();
            dept.setBizId(biz.getId());
            dept.setCorpId(corpId);
            dept.setDepartmentId(d[0]);
            dept.setParentId(d[1]);
            dept.setIsDeleted(0);
            departmentMapper.insertSelective(dept);
        }
        // Puts me in department 101. The card-in-a-group test deletes this row to leave me in no
        // department.
        WeworkDepartmentUser du = new WeworkDepartmentUser();
        du.setBizId(biz.getId());
        du.setCorpId(corpId);
        du.setWeworkUserId(me.getWeworkUserId());
        du.setDepartmentId(101);
        du.setIsDeleted(0);
        departmentUserMapper.insertSelective(du);
    }

    /**
     * Inserts a group with exactly one word and one scope node. In the tests, senderType 1 matches
     * words a member sends and 2 matches words a customer sends. The reset runs after all three
     * inserts, so whatever it reloads for the biz already includes the new word and node.
     */
    QualityCheckWordGroup wordGroup(int senderType, String word, long node) {
        QualityCheckWordGroup g = new QualityCheckWordGroup();
        // The num is unique per call and doubles as the group name; rules refer to the group by
        // this num.
        g.setNum("g" + uid());
        g.setBizId(biz.getId());
        g.setCorpId(corpId);
        g.setGroupName(g.getNum());
        g.setSenderType(senderType);
        g.setVisibleType(0);
        g.setIsDeleted(0);
        groupMapper.insertSelective(g);
        QualityCheckWords w = new QualityCheckWords();
        w.setBizId(biz.getId());
        w.setCorpId(corpId);
        w.setGroupId(g.getId());
        w.setWord(word);
        w.setIsDeleted(0L);
        wordsMapper.insertSelective(w);
        QualityCheckWordGroupNode n = new QualityCheckWordGroupNode();
        n.setBizId(biz.getId());
        n.setCorpId(corpId);
        n.setGroupId(g.getId());
        n.setNodeId(node);
        n.setIsDeleted(0L);
        nodeMapper.insertSelective(n);
        corpWordTree.resetBizSensitiveWords(biz.getId(), corpId);
        return g;
    }

    /** A member behaviour setting (checked or not); answers its num. */
    String behavior(int value, String desc, int status) {
        // Tests use checkValue 2 for sending a card, 3 for deleting a friend and 4 for being
        // deleted. Status 1 is logged, while 0 produces no log, as the deletion test shows by
        // finding only one log.
        QualityCheckBehaviorSetting s = new QualityCheckBehaviorSetting();
        s.setNum("b" + uid());
        s.setBizId(biz.getId());
        s.setCorpId(corpId);
        s.setSenderType(1);
        s.setCheckValue(value);
        s.setCheckDesc(desc);
        s.setCheckStatus(status);
        s.setIsDeleted(0);
        behaviorMapper.insertSelective(s);
        // The behaviour cache is reset only after the insert, so the new setting is part of what
        // is reloaded.
        corpWordTree.resetBizSensitiveBehavior(biz.getId(), corpId);
        return s.getNum();
    }

    /**
     * An enabled alert rule for member senders, to "other" and to the sender, matching a word or a behaviour; for
     * everyone, else (scope 1) for the one member listed.
     */
    QualityCheckNotification rule(int notifyType, Integer waitTime, String wordNum, String behaviorNum, String memberNum) {
        // In the tests notifyType 1 alerts at once, while 2 with a waitTime marks the log for a
        // later digest (batchNotify 1).
        QualityCheckNotification n = new QualityCheckNotification();
        n.setNum("n" + uid());
        n.setBizId(biz.getId());
        n.setCorpId(corpId);
        n.setSenderType(1);
        // Scope 0 covers every member; scope 1 applies only to the member named in the scope row
        // inserted below.
        n.setScope(memberNum == null ? 0 : 1);
        n.setNotifyType(notifyType);
        n.setWaitTime(waitTime);
        n.setIsNotify(1);
        // other is the person in charge. In the first test the alert goes to other and also to the
        // sender me, giving two app messages.
        n.setChargeNum(other.getNum());
        n.setIsEnabled(1);
        n.setIsDeleted(0);
        // Backdated one hour: when no last-digest key exists in Redis, the card test expects
        // batchNotification to treat the rule as due.
        n.setUpdateTime(new Date(System.currentTimeMillis() - 3_600_000));
        notificationMapper.insertSelective(n);
        QualityCheckNotificationBehavior b = new QualityCheckNotificationBehavior();
        b.setCorpId(corpId);
        b.setNotificationNum(n.getNum());
        // Each rule links either a word group num or a behaviour num; the tests leave the other
        // one null.
        b.setWordNum(wordNum);
        b.setBehaviorNum(behaviorNum);
        b.setIsDeleted(0);
        notificationBehaviorMapper.insertSelective(b);
        // Scope rows are written only for member-scoped rules, which matches the scope value set
        // above.
        if (memberNum != null) {
            QualityCheckNotificationScope scope = new QualityCheckNotificationScope();
            scope.setCorpId(corpId);
            scope.setNotificationNum(n.getNum());
            scope.setWeworkUserNum(memberNum);
            scope.setIsDeleted(0);
            scopeMapper.insertSelective(scope);
        }
        return n;
    }

    /**
     * Builds a single-chat archive message from one sender to one receiver, time-stamped five
     * seconds ago. Text content is set for every type, so the image case in the first test has
     * matching words and is still not logged.
     */
    ChatMsg msg(String type, String from, String to, String text) {
        ChatMsg m = new ChatMsg();
        m.setMsgId("q" + uid());
        m.setAction("send");
        m.setFrom(from);
        // A mutable list, in case the service changes the receiver list.
        m.setTolist(new ArrayList<>(Collections.singletonList(to)));
        m.setMsgTime(System.currentTimeMillis() - 5000);
        m.setMsgType(type);
        m.setText(new Text());
        m.getText().setContent(text);
        m.setBizId(biz.getId());
        // talkerType 1 with externalContact true marks a one-to-one chat with a customer. Room
        // cases change talkerType to 2 and set roomId afterwards.
        m.setTalkerType(1);
        m.setExternalContact(true);
        // The conversation id is computed from the message as built so far; later changes such as
        // setRoomId do not update it.
        m.setConversationId(ChatMsg.getConversationId(m));
        return m;
    }

    /**
     * Returns me's first statistics row in the biz, or null. Callers dereference the result, so a
     * missing row fails the test with a NullPointerException.
     */
    WeworkUserStatisticsRecord stats() {
        WeworkUserStatisticsRecord probe = new WeworkUserStatisticsRecord();
        probe.setBizId(biz.getId());
        probe.setWeworkUserId(me.getWeworkUserId());
        List<WeworkUserStatisticsRecord> list = statisticsMapper.select(probe);
        return list.isEmpty() ? null : list.get(0);
    }

    Map<String, Object> doc(String idx, String id) throws Exception {
        // Reads a document by id with type "doc"; a get by id sees a document even before its
        // index is refreshed.
        return es.get(new GetRequest(idx, "doc", id), RequestOptions.DEFAULT).getSourceAsMap();
    }

    /** The app messages sent for the corp, after waiting (5 s at most) for count of them. */
    List<JsonNode> alerts(int count) throws Exception {
        // Refetches the whole JSON array every 100 ms until it holds count entries or five seconds
        // pass. Clearing before each read avoids piling up repeats. The sleep is in the update
        // clause, so the first fetch is immediate. Whatever the last read held is returned, so a
        // shortfall shows up in the caller's size assertion.
        List<JsonNode> list = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 5000; list.size() < count && System.currentTimeMillis() < end; Thread.sleep(100)) {
            list.clear();
            new ObjectMapper().readTree(new RestTemplate().getForObject(apiUrl + "/stub/wework/agent_messages?corpid={c}", String.class, corpId))
                    .forEach(list::add);
        }
        return list;
    }

    @Test
    void sensitiveWordsInScopeAreLoggedCountedAlertedAndRevoked() throws Exception {
        // Three groups: the word sent by a member under node 100, which contains me's department
        // 101; a word under node 200, outside me's tree; and a customer-sender word under node
        // 100. Rule type 1 alerts at once and applies only to me.
        QualityCheckWordGroup inScope = wordGroup(1, "投诉", 100);
        wordGroup(1, "退款", 200);
        wordGroup(2, "差评", 100);
        rule(1, null, inScope.getNum(), null, me.getNum());

        ChatMsg said = msg("text", "pu" + uid, "pc" + uid, "我要投诉");
        service.handleMessage(said);
        QualityCheckLogEs log = service.getByMsgId(said.getMsgId());
        // Type 0 is a word hit (a behaviour hit is 1), sender type 1 is a member, and target type
        // 1 is a customer (a room is 2).
        assertEquals(Arrays.asList(0, 1, me.getWeworkUserId(), me.getNum(), bob.getContactId(), 1),
                Arrays.asList(log.getType(), log.getSenderType(), log.getSendWeworkUserId(), log.getSendWeworkUserNum(), log.getReceiveTargetId(), log.getTargetType()));
        assertEquals(1, log.getWords().size());
        assertEquals(inScope.getId(), log.getWords().get(0).getTriggerGroupId());
        assertEquals("投诉", log.getWords().get(0).getTriggerWord());
        // For example, message "qX" hitting group 7 gives "qX_7_" followed by the word's
        // String.hashCode().
        String triggerId = said.getMsgId() + "_" + inScope.getId() + "_" + "投诉".hashCode();
        assertEquals(said.getMsgId(), doc(triggerIndex, triggerId).get("msgId"));
        assertEquals(1, stats().getTriggerWordCount());
        // Waits for two alerts, one to other and one to me. Their order is not fixed, so the
        // recipients are compared as a set.
        List<JsonNode> alerts = alerts(2);
        assertEquals(2, alerts.size());
        assertEquals(new HashSet<>(Arrays.asList(other.getWeworkUserId(), me.getWeworkUserId())),
                new HashSet<>(Arrays.asList(alerts.get(0).path("touser").asText(), alerts.get(1).path("touser").asText())));
        String content = alerts.get(0).path("text").path("content").asText();
        // The text names the member by name and the customer by remark. The msgId and contactId
        // parameters let the alert be traced back.
        assertTrue(content.startsWith("【违规通知】\n 员工[me] 对好友 [Bobby] 聊天消息违规 (投诉)！"), content);
        assertTrue(content.contains("msgId=" + said.getMsgId()) && content.contains("contactId=" + bob.getContactId()), content);

        // Makes the freshly written trigger documents searchable before updateRevoke marks them;
        // the later checks read by id.
        es.indices().refresh(new RefreshRequest(triggerIndex), RequestOptions.DEFAULT);
        service.updateRevoke(log, 123L);
        // Both the message log and its trigger document end up with isRevoke 1, and revokeTime
        // carries the value passed in; small numbers come back from the source map as Integer.
        assertEquals(Arrays.asList(1, 123), Arrays.asList(doc(index, log.getId()).get("isRevoke"), doc(index, log.getId()).get("revokeTime")));
        assertEquals(1, doc(triggerIndex, triggerId).get("isRevoke"));

        // a customer's word is logged under the member who got it, and not counted for the member
        ChatMsg fromBob = msg("text", "pc" + uid, "pu" + uid, "给你差评");
        // Matches the customer-sender group under node 100 that was created at the start of this
        // test.
        service.handleMessage(fromBob);
        QualityCheckLogEs bobLog = service.getByMsgId(fromBob.getMsgId());
        assertEquals(Arrays.asList(2, me.getWeworkUserId(), bob.getContactId()),
                Arrays.asList(bobLog.getSenderType(), bobLog.getSendWeworkUserId(), bobLog.getReceiveTargetId()));
        // Still 1: the customer's hit did not raise me's word count.
        assertEquals(1, stats().getTriggerWordCount());
        // not logged: a word of a group scoped to other departments, a customer in a room, an image
        ChatMsg outOfScope = msg("text", "pu" + uid, "pc" + uid, "退款");
        ChatMsg inRoom = msg("text", "pc" + uid, "pu" + uid, "差评");
        // A customer's message in a group chat: talkerType 2 plus a room id.
        inRoom.setTalkerType(2);
        inRoom.setRoomId("wr" + uid);
        ChatMsg image = msg("image", "pu" + uid, "pc" + uid, "投诉");
        for (ChatMsg m : Arrays.asList(outOfScope, inRoom, image)) {
            service.handleMessage(m);
            // The msgId is the failure message, so a failing case can be identified.
            assertNull(service.getByMsgId(m.getMsgId()), m.getMsgId());
        }
    }

    @Test
    void aCardIsABehaviourWhoseBatchRuleWaitsForTheDigest() throws Exception {
        // A card is behaviour kind 2, and status 1 means it is checked. The rule batches it with a
        // wait of 10 for every member.
        String cardNum = behavior(2, "发名片", 1);
        QualityCheckNotification batch = rule(2, 10, null, cardNum, null);
        ChatMsg card = msg("card", "pu" + uid, "pc" + uid, null);
        card.setCard(new Card());
        card.getCard().setUserid("someone");
        service.handleMessage(card);

        QualityCheckLogEs log = service.getByMsgId(card.getMsgId());
        // Type 1 is a behaviour hit. triggerBehavior equals the checkValue 2, and batchNotify 1
        // means the log waits for a digest under the batch rule's id.
        assertEquals(Arrays.asList(1, 2, 1, batch.getId()), Arrays.asList(log.getType(), log.getTriggerBehavior(), log.getBatchNotify(), log.getNotificationId()));
        // The card's userid is written into the log content.
        assertTrue(log.getContent().contains("someone"));
        assertEquals(1, stats().getTriggerBehaviorCount());

        // sent 10 minutes after the last digest: not yet
        String lastKey = prefix + "notificationNum:" + batch.getNum();
        // The key holds the last digest time in milliseconds. Setting it to now puts the rule
        // inside its wait, so the log must stay pending.
        stringRedis.opsForValue().set(lastKey, String.valueOf(System.currentTimeMillis()));
        // Makes the new log searchable before batchNotification looks for pending logs.
        es.indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);
        service.batchNotification();
        assertEquals(1, doc(index, log.getId()).get("batchNotify"));
        // the rule's last change was an hour ago: due
        stringRedis.delete(lastKey);
        service.batchNotification();
        List<JsonNode> alerts = alerts(2);
        assertEquals(2, alerts.size());
        String content = alerts.get(0).path("text").path("content").asText();
        assertTrue(content.startsWith("【违规通知】 \n员工 [me] 对客户 [Bobby] 发名片 \n共1条违规记录"), content);
        Map<String, Object> done = doc(index, log.getId());
        // Once sent, the log is no longer pending. Its batchNotifyNo appears in the alert, and the
        // digest time is written back to Redis.
        assertEquals(0, done.get("batchNotify"));
        assertTrue(content.contains("batchNo=" + done.get("batchNotifyNo")), content);
        assertNotNull(stringRedis.opsForValue().get(lastKey));
    }

    /** A rule for another member (no departments) listed first does not hide a later rule that names the sender. */
    @Test
    void aRuleForAnotherMemberIsPassedOverForALaterRuleForTheSender() throws Exception {
        QualityCheckWordGroup g = wordGroup(1, "投诉", 100);
        // Both rules use the same group and a wait of 10. The first is scoped to other, who has no
        // department rows; the second is scoped to me.
        rule(2, 10, g.getNum(), null, other.getNum());
        QualityCheckNotification mine = rule(2, 10, g.getNum(), null, me.getNum());

        ChatMsg said = msg("text", "pu" + uid, "pc" + uid, "我要投诉");
        service.handleMessage(said);
        QualityCheckLogEs log = service.getByMsgId(said.getMsgId());
        // The log points at the later rule, the one for me.
        assertEquals(Arrays.asList(1, mine.getId()), Arrays.asList(log.getBatchNotify(), log.getNotificationId()));
    }

    /** A card a member in no department sends in a group chat still meets the rule for everyone. */
    @Test
    void aCardInAGroupFromAMemberInNoDepartmentMeetsTheRuleForEveryone() throws Exception {
        // The probe's non-null fields select me's rows in the corp, so every department membership
        // of me is removed.
        WeworkDepartmentUser mine = new WeworkDepartmentUser();
        mine.setCorpId(corpId);
        mine.setWeworkUserId(me.getWeworkUserId());
        departmentUserMapper.delete(mine);
        QualityCheckNotification batch = rule(2, 10, null, behavior(2, "发名片", 1), null);
        // The receiver is the room id itself, and talkerType 2 with roomId marks a group chat.
        ChatMsg card = msg("card", "pu" + uid, "wr" + uid, null);
        card.setTalkerType(2);
        card.setRoomId("wr" + uid);
        card.setCard(new Card());
        service.handleMessage(card);

        QualityCheckLogEs log = service.getByMsgId(card.getMsgId());
        // Target type 2 means a room, whose id becomes receiveTargetId. The log still waits under
        // the rule for everyone.
        assertEquals(Arrays.asList(1, 2, "wr" + uid, 1, batch.getId()), Arrays.asList(log.getType(), log.getTargetType(),
                log.getReceiveTargetId(), log.getBatchNotify(), log.getNotificationId()));
    }

    @Test
    void deletionsAreLoggedAndTheMemberIsRemindedOfALostCustomer() throws Exception {
        // Deleting a friend is checked and being deleted is not, so only the handleDelContact
        // event should produce a log.
        behavior(3, "删除好友", 1);
        behavior(4, "被好友删除", 0);
        // The stored conversation supplies "last"+uid, which the deletion log takes as its msgId.
        WeworkConversation conversation = new WeworkConversation();
        conversation.setBizId(biz.getId());
        conversation.setCorpId(corpId);
        conversation.setWeworkUserId(me.getWeworkUserId());
        conversation.setTalkerId(bob.getContactId());
        conversation.setMsgId("last" + uid);
        conversation.setIsDeleted(0);
        conversationMapper.insertSelective(conversation);

        DelExternalContact deleted = new DelExternalContact();
        deleted.setToUserName(corpId);
        deleted.setUserId(me.getWeworkUserId());
        deleted.setExternalUserId(bob.getContactId());
        // createTime is in seconds: 1_700_000_000 becomes the msgTime 1_700_000_000_000 in
        // milliseconds asserted below.
        deleted.setCreateTime(1_700_000_000L);
        deleted.setMsgType("event");
        service.handleDelContact(deleted);
        // Two deleted-by events: one for Bob and one for a contact id that has no contact row.
        for (String contactId : Arrays.asList(bob.getContactId(), "wmgone" + uid)) {
            DelFollowUser deletedBy = new DelFollowUser();
            deletedBy.setToUserName(corpId);
            deletedBy.setUserId(me.getWeworkUserId());
            deletedBy.setExternalUserId(contactId);
            deletedBy.setCreateTime(1_700_000_000L);
            service.handleDelByContact(deletedBy);
        }

        List<JsonNode> reminders = alerts(2);
        assertEquals(2, reminders.size());
        // Reminders go to the member who lost the customer. Bob's reminder uses his remark, and
        // the unknown contact's reminder uses a placeholder name.
        assertEquals(me.getWeworkUserId(), reminders.get(0).path("touser").asText());
        assertTrue(reminders.get(0).path("text").path("content").asText().startsWith("【客户流失提醒】\n [Bobby]删除了你的企业微信"));
        assertTrue(reminders.get(1).path("text").path("content").asText().startsWith("【客户流失提醒】\n [已删除]删除了你的企业微信"));

        es.indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);
        // A term query on corpId.keyword finds every log of this corp. Exactly one log proves that
        // the unchecked behaviour 4 was not logged.
        SearchHit[] hits = es.search(new SearchRequest(index).source(new SearchSourceBuilder().query(QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("corpId.keyword", corpId)))), RequestOptions.DEFAULT).getHits().getHits();
        assertEquals(1, hits.length);
        Map<String, Object> log = hits[0].getSourceAsMap();
        // The conversation id is built for a single chat (null room) between me and Bob. msgTime
        // exceeds the int range, so it comes back as a Long.
        assertEquals(Arrays.asList(3, "last" + uid, ChatMsg.getConversationId(null, me.getWeworkUserId(), bob.getContactId()), me.getNum(), 1_700_000_000_000L),
                Arrays.asList(log.get("triggerBehavior"), log.get("msgId"), log.get("conversationId"), log.get("sendWeworkUserNum"), log.get("msgTime")));
        assertEquals(1, stats().getTriggerBehaviorCount());
    }

    @Test
    void aRecallBeforeItsLogIsAppliedFromTheDelayQueue() throws Exception {
        // A recall for a message whose log does not exist yet.
        ChatMsg recall = msg("revoke", "pu" + uid, "pc" + uid, null);
        recall.setAction("recall");
        recall.setRevoke(new Revoke());
        recall.getRevoke().setPreMsgId("pre" + uid);
        service.handleMessage(recall);
        // The recalled message's id is left in Redis with the value "1".
        assertEquals("1", stringRedis.opsForValue().get("pre" + uid));

        // The log row for the recalled message is only inserted now, after the recall.
        QualityCheckLog log = new QualityCheckLog();
        log.setBizId(biz.getId());
        log.setCorpId(corpId);
        log.setMsgId("pre" + uid);
        log.setIsRevoke(0);
        qualityCheckLogMapper.insertSelective(log);
        // Polls every 200 ms for up to 20 seconds until the row's isRevoke becomes 1, and gives up
        // after that.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end
                && qualityCheckLogMapper.selectByPrimaryKey(log.getId()).getIsRevoke() == 0; ) {
            Thread.sleep(200);
        }
        assertEquals(1, qualityCheckLogMapper.selectByPrimaryKey(log.getId()).getIsRevoke());
    }
}
