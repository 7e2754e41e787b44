/*
 * Checks WeworkMessageService against messages written straight into Elasticsearch. The setup
 * relates me to Alice (remark VIP) and stores three text messages a second apart: Alice, me,
 * Alice. Each message goes to the index that AutoCreateIndexUtil names for its date, with an
 * immediate refresh so searches see it. The tests page from an anchor in both directions, read
 * both sides of an anchor, name room senders by group nickname, and mark recalls in the stored
 * documents.
 */
package com.syrizo.scrm.chat.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.chat.msg.Revoke;
import cn.mirevo.wework.sdk.entity.chat.msg.Text;
import com.alibaba.fastjson.JSON;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.chat.dto.message.MessageDetailReqDto;
import com.syrizo.scrm.chat.dto.message.MessageReqDto;
import com.syrizo.scrm.chat.service.WeworkMessageService;
import com.syrizo.scrm.common.dto.TalkerMessageRespDto;
import com.syrizo.scrm.common.utils.AutoCreateIndexUtil;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** A member's archived conversations (Elasticsearch) read back with each sender's name, and recalls marked. */
@SpringBootTest(classes = Main.class)
class WeworkMessageServiceImplTest extends ContactTestSupport {
    @Autowired WeworkMessageService service;
    @Autowired RestHighLevelClient es;
    @Autowired AutoCreateIndexUtil indexUtil;
    @Autowired WeworkChatRoomRelationMapper roomRelationMapper;

    /**
     * One minute ago, fixed per test instance; the messages sit at t0, t0+1000 and t0+2000 ms.
     */
    final long t0 = System.currentTimeMillis() - 60_000;
    WeworkContact alice;
    String conversation;
    ChatMsg m1;
    ChatMsg m2;
    ChatMsg m3;

    /** me and the customer Alice (remark VIP) talk: Alice, me, Alice, a second apart. */
    @BeforeEach
    void conversation() throws Exception {
        alice = contact("Alice");
        WeworkContactRelation r = relate(me, alice, new Date());
        r.setRemark("VIP");
        relationMapper.updateByPrimaryKeySelective(r);
        // The id of a single chat (null room) between me and Alice; store files all three messages
        // under it.
        conversation = ChatMsg.getConversationId(null, me.getWeworkUserId(), alice.getContactId());
        m1 = store(conversation, alice.getContactId(), t0);
        m2 = store(conversation, me.getWeworkUserId(), t0 + 1000);
        m3 = store(conversation, alice.getContactId(), t0 + 2000);
    }

    ChatMsg store(String conversationId, String from, long time) throws Exception {
        ChatMsg m = new ChatMsg();
        m.setMsgId("wm" + uid());
        m.setAction("send");
        m.setFrom(from);
        m.setMsgTime(time);
        m.setMsgType("text");
        m.setText(new Text());
        m.getText().setContent("text of " + m.getMsgId());
        m.setCorpId(corpId);
        m.setBizId(biz.getId());
        m.setConversationId(conversationId);
        // The document id is the msgId, and the index is chosen from the message time's date. An
        // IMMEDIATE refresh makes the document searchable when index returns.
        es.index(new IndexRequest(indexUtil.getIndexName(new Date(time)), "doc", m.getMsgId()).source(JSON.toJSONString(m), XContentType.JSON)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        return m;
    }

    static List<String> ids(List<TalkerMessageRespDto> list) {
        return list.stream().map(TalkerMessageRespDto::getMsgId).collect(Collectors.toList());
    }

    /**
     * Builds a page request for me: anchor is a msgId, direction picks the side, and count caps
     * the page. The room test passes null anchor and direction.
     */
    MessageReqDto req(String conversationId, String anchor, Boolean direction, int count) {
        MessageReqDto req = new MessageReqDto();
        req.setWeworkUserId(me.getNum());
        req.setConversationId(conversationId);
        req.setCorpId(corpId);
        req.setBizId(biz.getId());
        req.setMsgId(anchor);
        req.setDirection(direction);
        req.setCount(count);
        return req;
    }

    @Test
    void messageListPagesFromTheAnchorAndNamesEachSender() {
        // Anchor m3 with direction false and count 2 gives the two messages before m3, oldest
        // first: m1 and m2.
        List<TalkerMessageRespDto> list = service.messageList(req(conversation, m3.getMsgId(), false, 2)).getTalkerMsgList();
        assertEquals(Arrays.asList(m1.getMsgId(), m2.getMsgId()), ids(list));
        TalkerMessageRespDto fromAlice = list.get(0);
        assertEquals(alice.getContactId(), fromAlice.getSenderId());
        // senderName is the relation remark, and sendOriginName is the contact's own name.
        assertEquals("VIP", fromAlice.getSenderName());
        assertEquals("Alice", fromAlice.getSendOriginName());
        assertEquals("text of " + m1.getMsgId(), fromAlice.getMsgText());
        assertEquals(new Date(t0), fromAlice.getMsgTime());
        assertEquals("me", list.get(1).getSenderName());
        // A member's message carries the member's num as sendNum.
        assertEquals(me.getNum(), list.get(1).getSendNum());

        // Anchor m1 with direction true and count 5 gives only m2 and m3; the anchor itself is
        // left out.
        assertEquals(Arrays.asList(m2.getMsgId(), m3.getMsgId()), ids(service.messageList(req(conversation, m1.getMsgId(), true, 5)).getTalkerMsgList()));
    }

    @Test
    void aroundListTakesBothSidesOfTheAnchorAndRoomMembersGoByNickname() throws Exception {
        MessageDetailReqDto around = new MessageDetailReqDto();
        around.setWeworkUserId(me.getNum());
        around.setConversationId(conversation);
        around.setMsgId(m2.getMsgId());
        // Type 1 with count 1 gives one message on each side plus the anchor: m1, m2, m3.
        around.setType(1);
        around.setCount(1);
        assertEquals(Arrays.asList(m1.getMsgId(), m2.getMsgId(), m3.getMsgId()), ids(service.messageAroundList(around).getTalkerMsgList()));
        around.setMsgId("nosuch" + uid());
        // An anchor that is not stored raises BusinessException instead of returning an empty
        // page.
        assertThrows(BusinessException.class, () -> service.messageAroundList(around));

        String room = "wr" + uid();
        // The room member is not a contact; it is known only from this room relation row.
        WeworkChatRoomRelation member = new WeworkChatRoomRelation();
        member.setBizId(biz.getId());
        member.setCorpId(corpId);
        member.setWeworkRoomId(room);
        member.setMemberId("wostranger" + uid());
        member.setName("Stranger");
        member.setGroupNickname("Nick");
        member.setIsDeleted(0);
        roomRelationMapper.insertSelective(member);
        ChatMsg inRoom = store(room, member.getMemberId(), t0);
        TalkerMessageRespDto said = service.messageList(req(room, null, null, 10)).getTalkerMsgList().get(0);
        assertEquals(inRoom.getMsgId(), said.getMsgId());
        // The sender is named by group nickname, while sendOriginName keeps the member's name.
        assertEquals("Nick", said.getSenderName());
        assertEquals("Stranger", said.getSendOriginName());
        assertEquals("", said.getAvatar());

        // A conversation with no stored messages yields a null list, not an empty one.
        assertNull(service.messageList(req("wrempty" + uid(), null, null, 10)).getTalkerMsgList());
    }

    boolean revoked(ChatMsg m) throws Exception {
        // Reads isRevoked from the document in its date's index. A missing or false flag counts as
        // not revoked.
        Object flag = es.get(new GetRequest(indexUtil.getIndexName(new Date(m.getMsgTime())), "doc", m.getMsgId()), RequestOptions.DEFAULT)
                .getSourceAsMap().get("isRevoked");
        return Boolean.TRUE.equals(flag);
    }

    @Test
    void aRecallMarksTheMessageItNames() throws Exception {
        ChatMsg recall = new ChatMsg();
        recall.setMsgId("wm" + uid());
        // First call: action "send" names m2, and m2 stays unmarked.
        recall.setAction("send");
        recall.setRevoke(new Revoke());
        recall.getRevoke().setPreMsgId(m2.getMsgId());
        service.handleRevokeMessage(recall);
        recall.setAction("recall");
        // A recall naming a message that does not exist runs without throwing.
        recall.getRevoke().setPreMsgId("nosuch" + uid());
        service.handleRevokeMessage(recall);
        recall.getRevoke().setPreMsgId(m1.getMsgId());
        service.handleRevokeMessage(recall);
        assertTrue(revoked(m1));
        // Only m1, named by an actual recall, is marked; m2 and m3 stay unmarked.
        assertEquals(Collections.nCopies(2, false), Arrays.asList(revoked(m2), revoked(m3)));
    }
}
