/*
 * Each test seeds the business's archive secret and private key version 1, then places raw message
 * JSON in ChatApi under a chosen key version. pullAllCorpMessage runs in the background per corp.
 * It sends decoded messages to the chat topic keyed by conversation id and keeps a per-corp
 * sequence cursor in Redis. A Redis key per corp marks a pull in progress. Messages under a key
 * version with no stored key are not sent, yet the cursor still moves past them. pullMessageManual
 * pulls a given sequence range, and fetchFile saves an archived file locally.
 */
package com.syrizo.scrm.chat.service.impl;

import static com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest.readUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.api.chat.ChatApi;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.chat.service.ChatConfigService;
import com.syrizo.scrm.chat.service.PullChatMsgService;
import com.syrizo.scrm.dal.chat.entity.WeworkChatPrivateKey;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatPrivateKeyMapper;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatSecretMapper;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** Messages of the chat archive (stand-in) are pulled per corp, opened with the corp's keys and put on Kafka. */
@SpringBootTest(classes = Main.class)
class PullChatMsgServiceImplTest extends ContactTestSupport {
    @Autowired PullChatMsgService service;
    @Autowired ChatConfigService chatConfigService;
    @Autowired WeworkChatSecretMapper secretMapper;
    @Autowired WeworkChatPrivateKeyMapper keyMapper;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.chat_msg_crm}") String topic;

    /**
     * JUnit makes a new instance per test, so each test archives under a fresh uid.
     */
    final String uid = uid();

    /** The corp archives chats with a secret and the private key of version 1. */
    @BeforeEach
    void archiveConfig() {
        WeworkChatSecret s = new WeworkChatSecret();
        s.setBizId(biz.getId());
        s.setCorpId(corpId);
        s.setSecret("secret-" + uid);
        secretMapper.insertSelective(s);
        WeworkChatPrivateKey k = new WeworkChatPrivateKey();
        k.setBizId(biz.getId());
        k.setCorpId(corpId);
        k.setVersion(1);
        k.setPrivateKey("key-" + uid);
        k.setIsDeleted(0);
        keyMapper.insertSelective(k);
    }

    /** Archives a text from u to wm (in room when not empty) under key version; answers its msgid. */
    String archive(int version, String id, String room) {
        // Every message goes from u+uid to wm+uid at the same fixed time; an empty roomid means a
        // one-to-one chat, as the expectations for a and c show.
        ChatApi.archive(corpId, version, "{\"msgid\":\"" + id + "\",\"action\":\"send\",\"from\":\"u" + uid + "\",\"tolist\":[\"wm"
                + uid + "\"],\"roomid\":\"" + room + "\",\"msgtime\":1700000000000,\"msgtype\":\"text\",\"text\":{\"content\":\"hi\"}}");
        return id;
    }

    /**
     * The corp's pull cursor, the last sequence handled, stored as a string.
     */
    Object cursor() {
        return redisTemplate.opsForValue().get("crm:chat:pull:seq:" + corpId);
    }

    void pullAndAwait(String seq) throws InterruptedException {
        service.pullAllCorpMessage();
        // Waits up to 20 s for the cursor to reach seq and for the corp's in-progress key to be
        // gone, so the pull is over before assertions or the next pull.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end
                && !(seq.equals(cursor()) && !redisTemplate.hasKey("crm:chat:pull:message:" + corpId)); ) {
            Thread.sleep(100);
        }
        // Fails here if the wait timed out before the cursor reached seq.
        assertEquals(seq, cursor());
    }

    JSONObject sent(String msgId) {
        List<ConsumerRecord<String, String>> seen = readUntil(bootstrap, topic, msgId);
        JSONObject json = JSON.parseObject(seen.get(seen.size() - 1).value());
        json.put("kafkaKey", seen.get(seen.size() - 1).key());
        return json;
    }

    @Test
    void pullSendsTheCorpsNewMessagesAndKeepsItsCursor() throws Exception {
        String a = archive(1, "x" + uid + "-external-a", "");
        archive(2, "x" + uid + "-b", "");
        String c = archive(1, "x" + uid + "-c", "wr" + uid);
        // Three archived messages give cursor 3, counting b even though no key of version 2
        // exists.
        pullAndAwait("3");

        JSONObject sentA = sent(a);
        assertEquals(corpId, sentA.getString("corpId"));
        assertEquals(biz.getId(), sentA.getLong("bizId"));
        // a was archived first, so it carries sequence 1.
        assertEquals(1L, sentA.getLongValue("seq"));
        assertEquals(1, sentA.getIntValue("talkerType"));
        assertTrue(sentA.getBooleanValue("externalContact"));
        assertEquals("u" + uid + "$$wm" + uid, sentA.getString("conversationId"));
        assertEquals(sentA.getString("conversationId"), sentA.getString("kafkaKey"));
        JSONObject sentC = sent(c);
        // With a roomid, c is a group message: talker type 2, not external, and the room id as its
        // conversation.
        assertEquals(2, sentC.getIntValue("talkerType"));
        assertFalse(sentC.getBooleanValue("externalContact"));
        assertEquals("wr" + uid, sentC.getString("conversationId"));

        // the next pull starts at the cursor: a is not sent again before d (same conversation, same partition)
        String d = archive(1, "x" + uid + "-d", "");
        pullAndAwait("4");
        // Counts records holding a's id among all read up to d; exactly one means a went out only
        // on the first pull.
        assertEquals(1, readUntil(bootstrap, topic, d).stream().filter(r -> r.value().contains(a)).count());

        // a corp another worker is pulling is skipped
        redisTemplate.opsForValue().set("crm:chat:pull:message:" + corpId, corpId);
        archive(1, "x" + uid + "-e", "");
        service.pullAllCorpMessage();
        assertEquals("4", cursor());
        // Removed so the key doesn't outlive the test.
        redisTemplate.delete("crm:chat:pull:message:" + corpId);
    }

    @Test
    void manualPullSendsTheHalfOpenRangeOnlyWhenAsked() {
        String a = archive(1, "x" + uid + "-a", "");
        archive(9, "x" + uid + "-b", "");
        String c = archive(1, "x" + uid + "-c", "");
        archive(1, "x" + uid + "-d", "");
        String e = archive(1, "x" + uid + "-e", "");
        // With a to e at sequences 1 to 5, this covers 1 to 3: a and c are sent, and b is dropped
        // for its unknown key version 9.
        service.pullMessageManual(chatConfigService.selectChatConfigDtoByCorpId(biz.getId(), corpId), 0L, 3L, true);
        // Covers d at 4, but the false flag keeps it off the topic.
        service.pullMessageManual(chatConfigService.selectChatConfigDtoByCorpId(biz.getId(), corpId), 3L, 4L, false);
        // Covers e at 5 and sends it.
        service.pullMessageManual(chatConfigService.selectChatConfigDtoByCorpId(biz.getId(), corpId), 4L, 5L, true);

        // Only records of this test's uid, in topic order.
        List<String> ids = readUntil(bootstrap, topic, e).stream().filter(r -> r.value().contains(uid))
                .map(r -> JSON.parseObject(r.value()).getString("msgId")).collect(Collectors.toList());
        assertEquals(Arrays.asList(a, c, e), ids);
    }

    @Test
    void manualPullPastTheLastMessageEnds() {
        String a = archive(1, "x" + uid + "-a", "");
        // The range runs past the only archived message; the call must return within 30 s rather
        // than wait for sequences that never come.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> service.pullMessageManual(
                chatConfigService.selectChatConfigDtoByCorpId(biz.getId(), corpId), 0L, 5L, true));
        assertEquals(a, sent(a).getString("msgId"));
    }

    @Test
    void archivedFilesAreFetchedUnderAUniqueName() throws Exception {
        ChatApi.addMedia("sdk" + uid, "content".getBytes());
        Optional<File> file = service.fetchFile(corpId, biz.getId(), "sdk" + uid, "m" + uid, "a.txt");
        assertArrayEquals("content".getBytes(), Files.readAllBytes(file.get().toPath()));
        // The local name is 32 hex characters, a dash and the given file name.
        assertTrue(file.get().getName().matches("[0-9a-f]{32}-a\\.txt"));
        // Without a file name, the suffix is tmpfile.
        assertTrue(service.fetchFile(corpId, biz.getId(), "sdk" + uid, "m" + uid, null).get().getName().endsWith("-tmpfile"));
        // An sdkfileid the archive lacks yields an empty Optional.
        assertFalse(service.fetchFile(corpId, biz.getId(), "nosuch" + uid, "m" + uid, "a.txt").isPresent());
        // a corp that doesn't archive chats
        assertFalse(service.fetchFile("wwnone" + uid, biz.getId(), "sdk" + uid, "m" + uid, "a.txt").isPresent());
    }
}
