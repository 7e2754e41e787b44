/*
 * Runs three integration checks on the VIP services inside the Spring Boot context. The first
 * syncs member aliases into the database. The second covers archived messages in the configured
 * Elasticsearch index: time-paged queries, file attachment, revoke flags and the message-id index.
 * The third checks online status as reported through the link service. Every id, alias and
 * document is suffixed with `u`, so data from separate runs stays apart in the shared stores.
 */
package com.syrizo.scrm.vip.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.link.service.OperateService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.vip.entity.VipWeworkAliasInfo;
import com.syrizo.scrm.dal.vip.entity.VipWeworkFile;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAliasInfoMapper;
import com.syrizo.scrm.vip.dto.GroupMemberInfo;
import com.syrizo.scrm.vip.dto.message.WeworkMessageCondition;
import com.syrizo.scrm.vip.dto.message.WeworkMessageIndex;
import com.syrizo.scrm.vip.dto.model.WeworkMessage;
import com.syrizo.scrm.vip.service.AliasInfoService;
import com.syrizo.scrm.vip.service.WeworkCommonMessageService;
import com.syrizo.scrm.vip.service.WeworkOperateService;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** The VIP (personal WeChat Work) services: member aliases, archived messages in Elasticsearch, phone clients online. */
@SpringBootTest(classes = Main.class)
class VipJobsTest {
    @Autowired AliasInfoService aliasInfoService;
    @Autowired VipWeworkAliasInfoMapper aliasInfoMapper;
    @Autowired WeworkCommonMessageService messageService;
    @Autowired WeworkOperateService operateService;
    @Autowired OperateService linkService;
    @Autowired RestHighLevelClient es;
    @Value("${scrm.vip.elasticsearch.weworkMessage}") String index;

    /**
     * The first eight characters of a random UUID, which come before its first dash.
     */
    final String u = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void reportedMembersAreAddedOnceAndUpdatedWhenChanged() {
        GroupMemberInfo a = member("a" + u, "alias1"), b = member("b" + u, "alias2");
        aliasInfoService.memberSyncInternal(new HashSet<>(Arrays.asList(a, b)));
        a.setAlias("alias1b");
        // The second sync sends the same two members with only a's alias changed.
        aliasInfoService.memberSyncInternal(new HashSet<>(Arrays.asList(a, b)));
        List<VipWeworkAliasInfo> rows = aliasInfoMapper.queryAlias(Arrays.asList("a" + u, "b" + u));
        // Exactly two rows show the second sync did not insert a's row again. The alias set shows
        // a's row took "alias1b".
        assertEquals(2, rows.size());
        assertEquals(new HashSet<>(Arrays.asList("alias1b", "alias2")), rows.stream().map(VipWeworkAliasInfo::getAlias).collect(Collectors.toSet()));
    }

    GroupMemberInfo member(String weworkId, String alias) {
        GroupMemberInfo m = new GroupMemberInfo();
        m.setWeworkId(weworkId);
        m.setAlias(alias);
        m.setNickname("n" + weworkId);
        return m;
    }

    /**
     * All three test messages share corp, WeChat Work id and conversation id, so they form one
     * conversation. Only `uniqueId`, `requestId` and `sendTime` differ.
     */
    Map<String, Object> msg(String id, long sendTime, String requestId) {
        Map<String, Object> m = new HashMap<>();
        m.put("uniqueId", id);
        m.put("requestId", requestId);
        m.put("corpId", "corp" + u);
        m.put("weworkId", "w" + u);
        m.put("conId", "con" + u);
        m.put("conType", 0);
        m.put("contentType", 1);
        m.put("content", "hello " + id);
        m.put("externalFlag", 1);
        m.put("sendTime", sendTime);
        return m;
    }

    @Test
    void messagesArePagedByTimeGetFilesAndAreRevokedByRequest() throws Exception {
        long t = System.currentTimeMillis();
        // The IMMEDIATE refresh policy makes the bulk-indexed documents searchable before the
        // queries below run.
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        for (int i = 0; i < 3; i++) {
            // Document i has id u+i, sendTime t+i and requestId "req"+u+i, for i = 0, 1 and 2.
            bulk.add(new IndexRequest(index, "doc", u + i).source(msg(u + i, t + i, "req" + u + i)));
        }
        assertFalse(es.bulk(bulk, RequestOptions.DEFAULT).hasFailures());

        WeworkMessageCondition c = new WeworkMessageCondition();
        c.setCorpId("corp" + u);
        c.setWeworkId("w" + u);
        c.setConId("con" + u);
        c.setDirection(false);
        c.setCount(2);
        // With direction false, count 2 and no sendTime, the two newest messages come back oldest
        // first: u1 (t+1), then u2 (t+2).
        assertEquals(Arrays.asList(u + 1, u + 2), ids(messageService.selectVipMsgByCondition(c)));
        c.setSendTime(new java.util.Date(t + 2));
        // With sendTime t+2 and direction false, the result is u0 and u1, so the message sent
        // exactly at t+2 is excluded.
        assertEquals(Arrays.asList(u + 0, u + 1), ids(messageService.selectVipMsgByCondition(c)));
        c.setDirection(true);
        c.setSendTime(new java.util.Date(t));
        // With direction true and sendTime t, the result is u1 and u2, so u0, sent exactly at t,
        // is excluded.
        assertEquals(Arrays.asList(u + 1, u + 2), ids(messageService.selectVipMsgByCondition(c)));
        assertEquals(u + 1, messageService.selectByPrimaryKeyFromES(u + 1).getUniqueId());

        VipWeworkFile file = new VipWeworkFile();
        file.setId(3L);
        file.setUniqueId(u + 0);
        file.setFileName("a.png");
        file.setFileUrl("http://f/a.png");
        file.setContentType(2);
        VipWeworkFile unknown = new VipWeworkFile();
        unknown.setId(4L);
        unknown.setUniqueId("none" + u);
        unknown.setContentType(2);
        // File 4 points at a message that does not exist, so only file 3's id is returned.
        assertEquals(Collections.singleton(3L), messageService.syncFile2Es(Arrays.asList(file, unknown)));
        Map<String, Object> stored = es.get(new GetRequest(index, "doc", u + 0), RequestOptions.DEFAULT).getSourceAsMap();
        // The stored file type "png" matches the extension of "a.png".
        assertEquals("png", stored.get("fileTypeStr"));
        assertEquals(1, stored.get("fileStatus"));
        // a message that already has its file is not matched again
        es.indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);
        assertTrue(messageService.syncFile2Es(Collections.singletonList(file)).isEmpty());

        // "req"+u+9 matches no message; only u1's request id matches.
        messageService.updateRevokeByRequestIds("corp" + u, Arrays.asList("req" + u + 1, "req" + u + 9));
        assertEquals(1, messageService.selectByPrimaryKeyFromES(u + 1).getIsRevoke());
        // u2 was never revoked, so its `isRevoke` stays null rather than 0.
        assertEquals(null, messageService.selectByPrimaryKeyFromES(u + 2).getIsRevoke());

        WeworkMessageIndex idx = new WeworkMessageIndex();
        idx.setUniqueId("id" + u);
        // The id is checked as absent before the insert, so the later true result comes from
        // `insertMsgId`.
        assertFalse(messageService.existsMsgId("id" + u));
        messageService.insertMsgId(idx);
        assertTrue(messageService.existsMsgId("id" + u));
    }

    static List<String> ids(List<WeworkMessage> msgs) {
        return msgs.stream().map(WeworkMessage::getUniqueId).collect(Collectors.toList());
    }

    @Test
    void onlineStatusComesFromTheLinkService() {
        // Both statuses are reported under tenant 9, the same value the query below uses.
        linkService.reportStatus(9L, "on" + u, true);
        linkService.reportStatus(9L, "off" + u, false);
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("on" + u, true);
        expected.put("off" + u, false);
        // An id that was never reported is expected back as false rather than left out of the map.
        expected.put("never" + u, false);
        assertEquals(expected, operateService.queryWeworkIsOnline(9L, Arrays.asList("on" + u, "off" + u, "never" + u)));
    }
}
