/*
 * Base for the callback tests. It starts the program on a random port, encrypts messages with the
 * WeChat Work crypto SDK the way the platform does, and sends them through TestRestTemplate. It
 * then reads back what the program published to Kafka with a consumer made for each lookup.
 * Subclasses call post or echo first, then record with a marker, then json on the record found.
 */
package com.syrizo.scrm.callback.controller;

import cn.mirevo.wework.sdk.crypt.WXBizMsgCrypt;
import cn.mirevo.wework.sdk.crypt.XMLParse;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.syrizo.scrm.callback.Main;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** Sends WeChat-style encrypted callbacks to the started program and reads what it put on Kafka. */
@SpringBootTest(classes = Main.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class CallbackTestSupport {
    /**
     * One key shared by the stored token rows and the encryption here, so the program can decrypt
     * what the tests send.
     */
    static final String AES_KEY = "jWaGi1cf9iCvKQrPAlJpGcgo8JC8bnEo3jzmA2v6E8H";

    @Autowired
    TestRestTemplate rest;

    @Value("${spring.kafka.bootstrap-servers}")
    String bootstrap;

    static String uid() {
        // The first 12 characters of a dash-free random UUID, used as numbers, ids and markers so
        // rows and records from different runs do not collide.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** Encrypts xml as WeChat does for receiveId and posts it; answers the reply body. */
    String post(String path, String token, String aesKey, String receiveId, String toUser, String xml) throws Exception {
        // encryptMsg answers an XML envelope whose Encrypt and MsgSignature are read out; the
        // signature covers the fixed timestamp and nonce, so the query below must repeat those
        // exact values.
        Map<String, String> env = XMLParse.xmlToMap(new WXBizMsgCrypt(token, aesKey, receiveId).encryptMsg(xml, "1700000000", "nonce1"));
        // The body sent keeps only ToUserName, AgentID and the ciphertext, as the platform's
        // callbacks do.
        String body = "<xml><ToUserName><![CDATA[" + toUser + "]]></ToUserName><AgentID>1000002</AgentID><Encrypt><![CDATA["
                + env.get("Encrypt") + "]]></Encrypt></xml>";
        // Joins with "&" when the path already has a query, so "/a?x=1" becomes
        // "/a?x=1&msg_signature=..."; the signature goes in as a URI variable so it is encoded.
        return rest.postForObject(path + (path.contains("?") ? "&" : "?") + "msg_signature={s}&timestamp=1700000000&nonce=nonce1",
                body, String.class, env.get("MsgSignature"));
    }

    /** WeChat's URL check: an encrypted echostr that the endpoint must answer decrypted. */
    String echo(String path, String token, String aesKey, String receiveId) throws Exception {
        // The echostr is "echo-" plus the receive id, encrypted with its own timestamp and nonce,
        // so a correct endpoint answers "echo-" plus that id.
        Map<String, String> env = XMLParse.xmlToMap(new WXBizMsgCrypt(token, aesKey, receiveId).encryptMsg("echo-" + receiveId, "1700000001", "n2"));
        // An empty reply body comes back as null and is turned into "".
        return Objects.toString(rest.getForObject(path + "?msg_signature={s}&timestamp=1700000001&nonce=n2&echostr={e}",
                String.class, env.get("MsgSignature"), env.get("Encrypt")), "");
    }

    /** The first record on the topic whose value contains marker, as its key and parsed JSON value. */
    ConsumerRecord<String, String> record(String topic, String marker) {
        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrap);
        // A new group id on each call, read from the earliest offset, so the whole topic is read
        // regardless of what earlier tests consumed; records from other tests are skipped by the
        // marker.
        p.put("group.id", "test-" + uid());
        p.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList(topic));
            // Polls in 500 ms steps for up to 30 seconds.
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    if (r.value().contains(marker)) {
                        return r;
                    }
                }
            }
        }
        // Reached only after the deadline, once the consumer has been closed.
        throw new AssertionError("no record with " + marker + " on " + topic);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(ConsumerRecord<String, String> r) throws Exception {
        // Parses the record's JSON value into a plain map for the field checks.
        return JacksonUtils.getInstance().readValue(r.value(), Map.class);
    }
}
