/*
 * Exercises the chat-message service against Elasticsearch, using documents written straight into
 * the monthly index that AutoCreateIndexUtil picks for each message time. Each test instance gets
 * a random corp and one conversation id from ChatMsg.getConversationId, so queries filtered by
 * corp see only the documents indexed here. msg builds a document map, and index bulk-writes those
 * maps with immediate refresh; this must finish before any service query runs. One test covers
 * lookup by id, paging, sender and time filters, aggregation, sequence checks, revoke updates and
 * file fields. The other covers the red-packet search by room.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.enums.ChatMsgType;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.TalkerMsgCountDto;
import com.syrizo.scrm.common.service.MessageCommonService;
import com.syrizo.scrm.common.service.dto.MessageGapCount;
import com.syrizo.scrm.common.service.dto.req.ChatEsReq;
import com.syrizo.scrm.common.service.dto.resp.AggChatUserFromEsResp;
import com.syrizo.scrm.common.utils.AutoCreateIndexUtil;
import com.syrizo.scrm.dal.chat.entity.WeworkFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Archived chat messages in the monthly Elasticsearch indexes, read through their alias. */
@SpringBootTest(classes = Main.class)
class MessageCommonServiceImplTest {
    @Autowired MessageCommonService service;
    @Autowired AutoCreateIndexUtil indexUtil;
    @Autowired RestHighLevelClient es;

    final String corp = "corp" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * JUnit creates a new instance for each test method, so each test gets its own corp and
     * conversation.
     */
    final String conv = ChatMsg.getConversationId(null, "u1", corp);
    /**
     * Base time one minute ago; each message time below is t0 plus whole seconds.
     */
    final long t0 = System.currentTimeMillis() - 60_000;

    Map<String, Object> msg(String id, long time, String from, String type, String text, long seq) {
        Map<String, Object> m = new HashMap<>();
        m.put("msgId", id);
        m.put("msgTime", time);
        m.put("corpId", corp);
        m.put("bizId", 1);
        m.put("conversationId", conv);
        m.put("from", from);
        // The receiver is the other party: a message from u1 goes to the corp id, and any other
        // sender's message goes to u1.
        m.put("tolist", Collections.singletonList(from.equals("u1") ? corp : "u1"));
        m.put("msgType", type);
        m.put("talkerType", 1);
        // seq drives the sequence checks: the first test uses 10, 11 and 13, leaving 12 absent.
        m.put("seq", seq);
        m.put("text", Collections.singletonMap("content", text));
        return m;
    }

    /**
     * Each document's id is its msgId and its index comes from its own msgTime, so messages on
     * either side of a month boundary land in different indexes.
     */
    void index(Map<String, Object>... msgs) throws Exception {
        // IMMEDIATE refresh makes the documents searchable as soon as bulk returns. The
        // hasFailures check fails the test if any single item was rejected.
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        for (Map<String, Object> m : msgs) {
            bulk.add(new IndexRequest(indexUtil.getIndexName(new Date((Long) m.get("msgTime"))), "doc", (String) m.get("msgId")).source(m));
        }
        assertFalse(es.bulk(bulk, RequestOptions.DEFAULT).hasFailures());
    }

    @Test
    @SuppressWarnings("unchecked")
    void messagesAreSearchedPagedAggregatedAndUpdated() throws Exception {
        String a = corp + "a", b = corp + "b", c = corp + "c";
        index(msg(a, t0, "u1", "text", "hello world", 10), msg(b, t0 + 1000, corp, "text", "see you", 11),
                msg(c, t0 + 2000, "u1", "file", "", 13));

        assertEquals(b, service.selectByPrimaryKeyFromES(b).getMsgId());
        // The text filter "hel" matches only a's "hello world". With no filter, all three come
        // back newest first: c, b, a.
        assertEquals(Collections.singletonList(a), ids(service.queryPageList(conv, "hel", 0, 0, 10, corp).getLeft()));
        assertEquals(Arrays.asList(c, b, a), ids(service.queryPageList(conv, null, 0, 0, 10, corp).getLeft()));
        // With 1 as the third argument only c is returned, the one message of type file.
        assertEquals(Collections.singletonList(c), ids(service.queryPageList(conv, null, 1, 0, 10, corp).getLeft()));
        // u1 sent a and c, and they come back newest first.
        assertEquals(Arrays.asList(c, a), ids(service.queryMsgBySender(conv, "u1", 5, true, corp)));
        assertEquals(c, service.queryLastMsgBySender(Collections.singleton(conv), Collections.singleton("u1"), corp).get(conv).getMsgId());

        ChatEsReq req = new ChatEsReq();
        req.setConversationId(conv);
        req.setCorpId(corp);
        req.setIsDesc(false);
        req.setDirection(true);
        req.setCreateTime(new Date(t0));
        // From t0 in ascending order, b and c are returned but not a, whose time is exactly t0, so
        // the start time is exclusive here.
        assertEquals(Arrays.asList(b, c), ids(service.queryListByCreateTimeCount(req)));

        ChatEsReq agg = new ChatEsReq();
        agg.setCorpId(corp);
        agg.setBizId(1L);
        agg.setPageDto(new PageDto());
        agg.setShowHits(0);
        AggChatUserFromEsResp resp = service.getConversationFromEsMessage(agg);
        // All three messages share one conversation, whose last message time is c's, t0 + 2000.
        assertEquals(1, resp.getPageDto().getCount());
        TalkerMsgCountDto talker = resp.getTalkerMsgs().iterator().next();
        assertEquals(conv, talker.getConversationId());
        assertEquals(t0 + 2000, talker.getLastMsgSendTime().getTime());
        List<TalkerMsgCountDto> counts = service.queryTalkerCountByWechatIdMessageQuery(corp, "see", null);
        // Only b's text contains "see", so its talker's count is 1.
        assertEquals(1, counts.get(0).getCount());

        MessageGapCount gap = service.findGapBySeq(corp, 0L, 100L);
        assertEquals(4, gap.getGap());
        // Three documents fall in seq 0 to 100.
        assertEquals(3, gap.getTotalCount());
        // Only 10 and 11 come back, the run before the absent 12; 13 is not included.
        assertEquals(Arrays.asList(10, 11), service.findContinueSeq(corp, 0L, 100L, 2L));

        assertTrue(service.updateRevokeMsg(a, new Date(t0)));
        // A second revoke of the same message returns false, so only the first call reports a
        // change.
        assertFalse(service.updateRevokeMsg(a, new Date(t0)));

        WeworkFile file = new WeworkFile();
        file.setId(7L);
        file.setMsgId(c);
        file.setMsgTime(new Date(t0 + 2000));
        file.setCreateTime(new Date(t0 + 2000));
        file.setFileUrl("http://files/" + c);
        file.setFileName("a.pdf");
        WeworkFile missing = new WeworkFile();
        missing.setMsgId(corp + "none");
        missing.setMsgTime(new Date(t0));
        // Only file's message exists; missing matches no document, so one of the two is returned.
        assertEquals(1, service.existsChatMsg(Arrays.asList(file, missing)).size());
        // The returned set holds the ids of the WeworkFile rows written to the index, here 7.
        assertEquals(Collections.singleton(7L), service.updateFile2Es(Collections.singletonList(file)));
        // Reads the document straight from its index by id to check the stored source, independent
        // of the service.
        Map<String, Object> stored = es.get(new org.elasticsearch.action.get.GetRequest(indexUtil.getIndexName(new Date(t0 + 2000)), "doc", c),
                RequestOptions.DEFAULT).getSourceAsMap();
        assertEquals("http://files/" + c, stored.get("fileUrl"));
        assertEquals("a.pdf", stored.get("fileName"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyRedPacketOfTheRoomsIsFound() throws Exception {
        String room = corp + "room";
        // Two red packets from u1 one second apart, both inside the search window from t0 - 1s to
        // t0 + 5s.
        Map<String, Object> first = msg(corp + "p1", t0, "u1", ChatMsgType.REDPACKET.name(), "", 1);
        Map<String, Object> second = msg(corp + "p2", t0 + 1000, "u1", ChatMsgType.REDPACKET.name(), "", 2);
        for (Map<String, Object> m : Arrays.asList(first, second)) {
            m.put("roomId", room);
            m.put("redPacket", Collections.singletonMap("totalAmount", 5));
        }
        index(first, second);
        assertEquals(2, service.searchChatRoomHistoryRedPacketMsg(new Date(t0 - 1000), new Date(t0 + 5000),
                Collections.singleton(room)).size());
    }

    /**
     * Keeps the order the service returned, so the list comparisons above also check ordering.
     */
    static List<String> ids(List<ChatMsg> msgs) {
        return msgs.stream().map(ChatMsg::getMsgId).collect(Collectors.toList());
    }
}
