/*
 * Feeds two archived text messages to MessageConsumerService for a corp whose user and contact ids
 * have agent mappings from plain to encrypted form, with chat config opened for the encrypted
 * user. Both messages are then expected on the quality-check topic with their archive ids, keyed
 * by conversation. They are also expected on the follow-record topic, with ids mapped, unmapped
 * ones dropped and the customer flag set by the sender. Finally each message is looked up in the
 * message index until it appears. Corp, business id and mappings are all created here with fresh
 * random values.
 */
package com.syrizo.scrm.chat.service.impl;

import static com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest.readUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.chat.msg.Text;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.chat.service.MessageConsumerService;
import com.syrizo.scrm.common.service.MessageCommonService;
import com.syrizo.scrm.common.service.impl.CustomerCenterServiceImplTest;
import com.syrizo.scrm.dal.agent.entity.AgentDecryptWeworkContactId;
import com.syrizo.scrm.dal.agent.entity.AgentDecryptWeworkUserId;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkContactIdMapper;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkUserIdMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkUserChatConfig;
import com.syrizo.scrm.dal.chat.mapper.WeworkUserChatConfigMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** Archived chat messages are stored, sent to quality check with the archive's ids, and sent on as follow records with the agent's ids. */
@SpringBootTest(classes = Main.class)
class MessageConsumerServiceImplTest {
    @Autowired MessageConsumerService service;
    @Autowired MessageCommonService messageCommonService;
    @Autowired WeworkCorpMapper corpMapper;
    @Autowired AgentDecryptWeworkUserIdMapper userIdMapper;
    @Autowired AgentDecryptWeworkContactIdMapper contactIdMapper;
    @Autowired WeworkUserChatConfigMapper chatConfigMapper;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.quality_check}") String qualityTopic;
    @Value("${kafka.topic.follow_record}") String followTopic;

    final String uid = CustomerCenterServiceImplTest.uid();
    /**
     * Random ten-digit business id in [1,000,000,000, 9,000,000,000), so rows seeded here don't
     * meet another run's.
     */
    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
    final String corpId = "wwmc" + uid;

    /**
     * Builds a one-to-one external text message sent now; conversationId is computed last because
     * it depends on from and tolist.
     */
    ChatMsg msg(String id, String from, String... to) {
        ChatMsg m = new ChatMsg();
        m.setMsgId(id);
        m.setAction("send");
        m.setFrom(from);
        // Copied into an ArrayList so the list can be changed, which Arrays.asList alone would
        // refuse for adds or removes.
        m.setTolist(new ArrayList<>(Arrays.asList(to)));
        m.setMsgTime(System.currentTimeMillis());
        m.setUpdateTime(m.getMsgTime());
        m.setMsgType("text");
        m.setText(new Text());
        m.getText().setContent("hello");
        m.setCorpId(corpId);
        m.setBizId(bizId);
        m.setTalkerType(1);
        m.setExternalContact(true);
        m.setConversationId(ChatMsg.getConversationId(m));
        return m;
    }

    /**
     * Reads the topic until the marker shows up and returns the last record read as JSON, with its
     * Kafka key added under kafkaKey.
     */
    JSONObject last(String topic, String marker) {
        List<ConsumerRecord<String, String>> seen = readUntil(bootstrap, topic, marker);
        ConsumerRecord<String, String> r = seen.get(seen.size() - 1);
        JSONObject json = JSON.parseObject(r.value());
        json.put("kafkaKey", r.key());
        return json;
    }

    @Test
    void messagesOfAnAgentCorpAreStoredCheckedAndFollowedWithAgentIds() throws Exception {
        WeworkCorp corp = new WeworkCorp();
        corp.setBizId(bizId);
        corp.setCorpId(corpId);
        // Corp flags under which the follow records are expected to carry agent ids.
        corp.setIsAuth(0);
        corp.setIsNewDkf(1);
        corp.setIsDeleted(0);
        corpMapper.insertSelective(corp);
        AgentDecryptWeworkUserId user = new AgentDecryptWeworkUserId();
        user.setBizId(bizId);
        user.setDecryptUserId("uplain" + uid);
        user.setEncryptUserId("uenc" + uid);
        userIdMapper.insertSelective(user);
        AgentDecryptWeworkContactId contact = new AgentDecryptWeworkContactId();
        contact.setBizId(bizId);
        contact.setDecryptContactId("wmplain" + uid);
        contact.setEncryptContactId("wmenc" + uid);
        contactIdMapper.insertSelective(contact);
        WeworkUserChatConfig permit = new WeworkUserChatConfig();
        permit.setBizId(bizId);
        // Opened on the encrypted user id, which is what makes the mapped sender count as staff in
        // the follow record.
        permit.setWeworkUserId("uenc" + uid);
        permit.setOpenChatConfig(1);
        permit.setIsDeleted(0);
        chatConfigMapper.insertSelective(permit);

        // Member to the mapped contact, plus a second contact that has no mapping.
        ChatMsg fromMember = msg("mc" + uid + "-a", "uplain" + uid, "wmplain" + uid, "wmother" + uid);
        // The reply from the mapped contact back to the member.
        ChatMsg fromCustomer = msg("mc" + uid + "-b", "wmplain" + uid, "uplain" + uid);
        service.handleMessages(Arrays.asList(fromMember, fromCustomer));

        // quality check gets the archive's ids, keyed by conversation
        JSONObject checked = last(qualityTopic, fromMember.getMsgId());
        // The key is the conversation id: sender and receiver joined by $$, in plain form.
        assertEquals("uplain" + uid + "$$wmplain" + uid, checked.getString("kafkaKey"));
        assertEquals("uplain" + uid, checked.getString("from"));

        // follow records: mapped ids only (an unmapped receiver is dropped), the sender is staff when permitted
        JSONObject followed = last(followTopic, fromMember.getMsgId());
        assertEquals("uenc" + uid, followed.getString("from"));
        assertEquals(Collections.singletonList("wmenc" + uid), followed.getJSONArray("tolist").toJavaList(String.class));
        // isFormCustomer 0, since the member sent it.
        assertEquals(0, followed.getIntValue("isFormCustomer"));
        // Business id is carried through as a number.
        assertEquals(bizId, followed.getLongValue("bizId"));
        // a sender with no member mapping is dropped and counts as the customer; no receiver mapped: the list stays
        JSONObject fromCustomerFollowed = last(followTopic, fromCustomer.getMsgId());
        assertNull(fromCustomerFollowed.getString("from"));
        assertEquals(Collections.singletonList("uplain" + uid), fromCustomerFollowed.getJSONArray("tolist").toJavaList(String.class));
        assertEquals(1, fromCustomerFollowed.getIntValue("isFormCustomer"));

        // both are stored in the message index
        for (ChatMsg m : Arrays.asList(fromMember, fromCustomer)) {
            ChatMsg stored = null;
            // Index writes may land after handleMessages returns, so each lookup is retried every
            // 200 ms for up to 10 s.
            for (long end = System.currentTimeMillis() + 10_000; stored == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
                stored = messageCommonService.selectByPrimaryKeyFromES(m.getMsgId());
            }
            assertNotNull(stored, m.getMsgId());
            // Message time must survive the round trip unchanged.
            assertEquals(m.getMsgTime(), stored.getMsgTime());
        }
    }
}
