/*
 * Tests ConversationService: handleConversation turning archived messages into conversation rows,
 * getConversationList naming and filtering a member's rows, conversationSearch, and
 * conversationSearchMessageDetail over Elasticsearch. The inherited support supplies the business,
 * corp, the members me and other, and helpers for contacts, relations and tags. Local helpers
 * build messages the way the archive jobs do (msg, archive), enable chat archiving for a member
 * (permit), create rooms with members (room), insert rows directly (conversation) and read rows
 * back keyed "member>talker" (rows). Random ids from uid() keep rooms and messages from separate
 * runs apart.
 */
package com.syrizo.scrm.chat.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.chat.msg.Text;
import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.chat.dto.conversation.ConversationRespDto;
import com.syrizo.scrm.chat.dto.conversation.ConversationSearchRespDto;
import com.syrizo.scrm.chat.dto.conversation.MessageSearchRespDto;
import com.syrizo.scrm.chat.dto.message.MessageDetailReqDto;
import com.syrizo.scrm.chat.service.ConversationService;
import com.syrizo.scrm.common.dto.MessageListRespDto;
import com.syrizo.scrm.common.dto.TalkerMessageRespDto;
import com.syrizo.scrm.common.utils.AutoCreateIndexUtil;
import com.syrizo.scrm.dal.chat.entity.WeworkConversation;
import com.syrizo.scrm.dal.chat.entity.WeworkUserChatConfig;
import com.syrizo.scrm.dal.chat.mapper.WeworkConversationMapper;
import com.syrizo.scrm.dal.chat.mapper.WeworkUserChatConfigMapper;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.wework.dto.conversation.ConversionQueryParams;
import com.syrizo.scrm.dal.wework.dto.conversation.SelectedTagsDto;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** ConversationServiceImpl: the conversation rows archived messages keep, the member's list, the search and a hit's messages. */
@SpringBootTest(classes = Main.class)
class ConversationServiceImplTest extends ContactTestSupport {
    @Autowired ConversationService service;
    @Autowired WeworkConversationMapper conversationMapper;
    @Autowired WeworkUserChatConfigMapper chatConfigMapper;
    @Autowired WeworkChatRoomMapper roomMapper;
    @Autowired WeworkChatRoomRelationMapper roomRelationMapper;
    @Autowired WeworkContactStageMapper stageMapper;
    @Autowired RestHighLevelClient es;
    @Autowired AutoCreateIndexUtil indexUtil;

    /** An archived message as the pull job builds it (its id holds "external" for an external chat); text given: a text message. */
    static ChatMsg msg(String corpId, Long bizId, String msgId, long time, String type, String text, String from, String roomId, String... to) {
        // Each message starts as a "send" action; a test switches it to another action after
        // building it.
        ChatMsg m = new ChatMsg();
        m.setMsgId(msgId);
        m.setAction("send");
        m.setCorpId(corpId);
        m.setBizId(bizId);
        m.setMsgTime(time);
        m.setMsgType(type);
        m.setFrom(from);
        m.setTolist(Arrays.asList(to));
        m.setRoomId(roomId);
        // Talker type is 1 for a one-to-one chat and 2 when the message belongs to a room.
        m.setTalkerType(roomId == null ? 1 : 2);
        m.setExternalContact(msgId.contains("external"));
        // The conversation id is derived from the fields set above, so it must be computed after
        // from, to list and room id are in place.
        m.setConversationId(ChatMsg.getConversationId(m));
        // Messages without text, such as image or voice, are built with no text body.
        if (text != null) {
            Text t = new Text();
            t.setContent(text);
            m.setText(t);
        }
        return m;
    }

    /** Stores the messages in the monthly message indexes as the store job does, searchable at once. */
    static void archive(RestHighLevelClient es, AutoCreateIndexUtil indexUtil, ChatMsg... msgs) throws Exception {
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        for (ChatMsg m : msgs) {
            // Each message goes to the index for its own message time and uses its msgId as
            // document id, so archiving the same id again overwrites it.
            bulk.add(new IndexRequest(indexUtil.getIndexName(new Date(m.getMsgTime())), "doc", m.getMsgId())
                    .source(JSON.toJSONString(m), XContentType.JSON));
        }
        // Any failed item in the bulk fails the test instead of leaving a message unsearchable.
        assertFalse(es.bulk(bulk, RequestOptions.DEFAULT).hasFailures());
    }

    /**
     * Fills in the inherited corp and business, so tests pass only the per-message fields.
     */
    ChatMsg msg(String msgId, long time, String type, String text, String from, String roomId, String... to) {
        return msg(corpId, biz.getId(), msgId, time, type, text, from, roomId, to);
    }

    void permit(WeworkUser u) {
        WeworkUserChatConfig c = new WeworkUserChatConfig();
        c.setBizId(biz.getId());
        c.setCorpId(corpId);
        c.setWeworkUserId(u.getWeworkUserId());
        // A chat config value of 1 enables archiving for the member; only members given this get
        // rows from handleConversation.
        c.setOpenChatConfig(1);
        c.setIsDeleted(0);
        chatConfigMapper.insertSelective(c);
    }

    /** The business's conversation rows, keyed "member>talker". */
    Map<String, WeworkConversation> rows() {
        WeworkConversation probe = new WeworkConversation();
        probe.setBizId(biz.getId());
        // toMap throws on a repeated key, so a second row for the same member and talker fails the
        // test instead of being hidden.
        return conversationMapper.select(probe).stream().collect(Collectors.toMap(c -> c.getWeworkUserId() + ">" + c.getTalkerId(), c -> c));
    }

    String room(String name, WeworkUser... members) {
        WeworkChatRoom r = new WeworkChatRoom();
        r.setBizId(biz.getId());
        r.setCorpId(corpId);
        r.setWeworkRoomId("wr" + uid());
        r.setName(name);
        r.setIsDismiss(0);
        r.setBuildRoomTime(new Date());
        roomMapper.insertSelective(r);
        for (WeworkUser m : members) {
            WeworkChatRoomRelation rel = new WeworkChatRoomRelation();
            rel.setBizId(biz.getId());
            rel.setCorpId(corpId);
            rel.setWeworkRoomId(r.getWeworkRoomId());
            rel.setMemberId(m.getWeworkUserId());
            rel.setIsDeleted(0);
            roomRelationMapper.insertSelective(rel);
        }
        // Returns the room id; members are linked to it only through the relation rows inserted
        // above.
        return r.getWeworkRoomId();
    }

    @Test
    void sentMessagesKeepOneConversationPerMemberAndTalker() {
        permit(me);
        permit(other);
        WeworkContact c = contact("Zhang San");
        // t is a whole second a minute back, so the last message time read back can be compared
        // with t + 2000 exactly.
        long t = System.currentTimeMillis() / 1000 * 1000 - 60_000;
        String m = me.getWeworkUserId(), o = other.getWeworkUserId(), room = "wr" + uid();
        service.handleConversation(msg("external-" + uid(), t, "text", "hello", m, null, c.getContactId()));
        service.handleConversation(msg("in-" + uid(), t + 1000, "text", "abcdefghijklmnopqrstuvwxy", o, null, m));
        service.handleConversation(msg("external-" + uid(), t + 2000, "image", null, c.getContactId(), null, m));
        service.handleConversation(msg("external-" + uid(), t + 3000, "voice", null, c.getContactId(), room, m, o, c.getContactId()));
        // The recall goes to a talker no one has, and the count of five below shows it adds no
        // row.
        ChatMsg recall = msg("in-" + uid(), t + 4000, "revoke", null, m, null, "wmnobody");
        recall.setAction("recall");
        service.handleConversation(recall);

        Map<String, WeworkConversation> rows = rows();
        // Five rows: me with the customer, other with me, me with other, and each member with the
        // room.
        assertEquals(5, rows.size(), rows.keySet().toString());
        // The member's reply from the customer updated its one row.
        WeworkConversation mc = rows.get(m + ">" + c.getContactId());
        // The image from the customer was the last message on this row, so its digest, the
        // customer as digest user, isSend 0, external type 1 and time t + 2000 replaced those of
        // the earlier text.
        assertEquals(Arrays.asList("[图片]", c.getContactId(), 0, 1, t + 2000),
                Arrays.asList(mc.getDigest(), mc.getDigestUser(), mc.getIsSend(), mc.getExternalType(), mc.getLastMsgTime().getTime()));
        // Both members of an internal chat own a row; text over 20 characters is cut.
        assertEquals(Arrays.asList("abcdefghijklmnopq...", 1, 0), Arrays.asList(rows.get(o + ">" + m).getDigest(),
                rows.get(o + ">" + m).getIsSend(), rows.get(o + ">" + m).getExternalType()));
        // The receiving member's row for the same message has isSend 0.
        assertEquals(0, rows.get(m + ">" + o).getIsSend());
        // A room message gives each permitted member in it a row on the room; the customer has none.
        assertEquals(Arrays.asList("[语音]", 2), Arrays.asList(rows.get(o + ">" + room).getDigest(), rows.get(o + ">" + room).getTalkerType()));
        // The room row is keyed by the room id for each member the message went to.
        assertTrue(rows.containsKey(m + ">" + room));
    }

    @Test
    void listNamesEachTalkerAndFiltersByTagAndStage() {
        WeworkContact c = contact("Zhang San");
        WeworkContactRelation r = relate(me, c, new Date());
        r.setRemark("Zhang VIP");
        relationMapper.updateByPrimaryKeySelective(r);
        String m = me.getWeworkUserId(), room = room("Family", me);
        long t = System.currentTimeMillis() / 1000 * 1000 - 60_000;
        // Rows are inserted directly so this test sets digest, time and pin flag exactly; the room
        // row is both pinned and newest.
        conversation(c.getContactId(), 1, c.getContactId(), t, 0);
        conversation(other.getWeworkUserId(), 1, m, t + 1000, 0);
        conversation(room, 2, other.getWeworkUserId(), t + 2000, 1);

        ConversionQueryParams req = new ConversionQueryParams();
        List<ConversationRespDto> list = list(req);
        // The service writes the total count into the request's page.
        assertEquals(3, req.getPageDto().getCount());
        // The room comes first; the other two follow newest first, other at t + 1000 before the
        // customer at t.
        assertEquals(Arrays.asList(room, other.getWeworkUserId(), c.getContactId()),
                list.stream().map(ConversationRespDto::getTalkerId).collect(Collectors.toList()));
        // A room row takes the room's name as talker name and the room id as conversation id; the
        // sender name is that of the digest user.
        assertEquals(Arrays.asList("Family", room, "other", 0), Arrays.asList(list.get(0).getTalkerName(),
                list.get(0).getConversationId(), list.get(0).getSenderName(), list.get(0).getIsLevel()));
        assertEquals(Arrays.asList("other", 2, ChatMsg.getConversationId(null, m, other.getWeworkUserId()), "me"),
                Arrays.asList(list.get(1).getTalkerName(), list.get(1).getType(), list.get(1).getConversationId(), list.get(1).getSenderName()));
        // The customer row shows the contact's name, the remark from the member's relation, and
        // the remark again as sender name since the customer is the digest user.
        assertEquals(Arrays.asList("Zhang San", "Zhang VIP", "Zhang VIP"),
                Arrays.asList(list.get(2).getTalkerName(), list.get(2).getTalkerRemark(), list.get(2).getSenderName()));

        // Tags narrow the list to the member's customers bearing them (none: nothing).
        String tag = "tag-" + uid();
        dbTag(me, c, tag);
        req.setSelectedTags(Collections.singletonList(tagged("g", tag)));
        assertEquals(Collections.singletonList(c.getContactId()),
                list(req).stream().map(ConversationRespDto::getTalkerId).collect(Collectors.toList()));
        req.setSelectedTags(Collections.singletonList(tagged("g", "tag-none")));
        assertTrue(list(req).isEmpty());
        // An empty result also resets the count on the request to 0.
        assertEquals(0, req.getPageDto().getCount());

        // A stage keeps the customers in it; rooms are never in a stage.
        req.setSelectedTags(null);
        // A random stage id with no stage rows yields an empty list.
        req.setStageId(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L));
        assertTrue(list(req).isEmpty());
        WeworkContactStage s = new WeworkContactStage();
        s.setBizId(biz.getId());
        s.setCorpId(corpId);
        // The stage row ties the customer to the member by the member's number.
        s.setWeworkUserNum(me.getNum());
        s.setContactId(c.getContactId());
        s.setStageId(req.getStageId());
        s.setStatus(1);
        s.setIsDeleted(0);
        stageMapper.insertSelective(s);
        assertEquals(Collections.singletonList(c.getContactId()),
                list(req).stream().map(ConversationRespDto::getTalkerId).collect(Collectors.toList()));
        req.setTalkerType(2);
        // Asking for rooms only under a stage returns nothing, since only the customer is in it.
        assertTrue(list(req).isEmpty());
    }

    @Test
    void searchFindsCustomersRoomsAndMatchingMessagesAndPagesAHit() throws Exception {
        WeworkContact c = contact("Zhang San");
        relate(me, c, new Date());
        String m = me.getWeworkUserId(), room = room("Zhang family", me);
        // These times are not rounded; the search compares ids and counts, not stored times.
        long t = System.currentTimeMillis() - 60_000;
        ChatMsg a = msg("external-" + uid(), t, "text", "zhang hello", m, null, c.getContactId());
        ChatMsg b = msg("external-" + uid(), t + 1000, "text", "zhang bye", c.getContactId(), null, m);
        ChatMsg d = msg("external-" + uid(), t + 2000, "text", "nothing", c.getContactId(), null, m);
        archive(es, indexUtil, a, b, d);
        conversation(c.getContactId(), 1, c.getContactId(), t + 2000, 0);

        // The query "zhang" matches the contact "Zhang San", the room "Zhang family" and two of
        // the three archived texts.
        ConversationSearchRespDto found = service.conversationSearch(m, "zhang", null, null);
        assertEquals(Collections.singletonList(c.getContactId()), found.getContactList().stream().map(x -> x.getTalkerId()).collect(Collectors.toList()));
        // The contact hit carries the digest of the directly inserted row.
        assertEquals("digest", found.getContactList().get(0).getLastMsgDigest());
        assertEquals(Collections.singletonList(room), found.getWeworkRoomList().stream().map(x -> x.getTalkerId()).collect(Collectors.toList()));
        assertEquals(1, found.getMessageList().size());
        MessageSearchRespDto hit = found.getMessageList().get(0);
        // Both matching messages are in one conversation, so there is one hit with a match count
        // of 2, named after the customer and of talker type 1.
        assertEquals(Arrays.asList(a.getConversationId(), 2, "Zhang San", 1),
                Arrays.asList(hit.getConversationId(), hit.getMatchCount(), hit.getTalkerName(), hit.getTalkerType()));
        // Only rooms asked for: no customers.
        assertTrue(service.conversationSearch(m, "zhang", 2, null).getContactList().isEmpty());

        MessageDetailReqDto req = new MessageDetailReqDto();
        req.setConversationId(hit.getConversationId());
        req.setQuery("zhang");
        req.setWeworkUserId(me.getNum());
        MessageListRespDto detail = service.conversationSearchMessageDetail(req);
        // Only the two texts containing "zhang" are counted; "nothing" is left out.
        assertEquals(2, req.getPageDto().getCount());
        List<TalkerMessageRespDto> msgs = detail.getTalkerMsgList();
        // The customer's later reply b comes before the member's earlier message a.
        assertEquals(Arrays.asList(b.getMsgId(), a.getMsgId()), msgs.stream().map(TalkerMessageRespDto::getMsgId).collect(Collectors.toList()));
        // The customer's message names its sender through sendOriginName, while the member's
        // message names the member through senderName.
        assertEquals(Arrays.asList("Zhang San", "me"), Arrays.asList(msgs.get(0).getSendOriginName(), msgs.get(1).getSenderName()));
    }

    /** The member's list (the request names the member by number; the list puts the member's id in its place). */
    List<ConversationRespDto> list(ConversionQueryParams req) {
        req.setWeworkUserId(me.getNum());
        return service.getConversationList(req, info);
    }

    /**
     * Inserts a row for me directly; external type is 1 only for talker ids starting with "wm",
     * and the digest is always the literal "digest" the search test expects.
     */
    WeworkConversation conversation(String talkerId, int talkerType, String digestUser, long time, int top) {
        WeworkConversation w = new WeworkConversation();
        w.setBizId(biz.getId());
        w.setCorpId(corpId);
        w.setWeworkUserId(me.getWeworkUserId());
        w.setTalkerId(talkerId);
        w.setTalkerType(talkerType);
        w.setExternalType(talkerId.startsWith("wm") ? 1 : 0);
        w.setDigest("digest");
        w.setDigestUser(digestUser);
        w.setLastMsgTime(new Date(time));
        w.setIsTop(top);
        w.setIsDeleted(0);
        conversationMapper.insertSelective(w);
        return w;
    }

    /**
     * A selection of one tag within one tag group, as the list filter takes it.
     */
    static SelectedTagsDto tagged(String group, String tagId) {
        SelectedTagsDto d = new SelectedTagsDto();
        d.setTagGroupId(group);
        d.setTagIds(Collections.singletonList(tagId));
        return d;
    }
}
