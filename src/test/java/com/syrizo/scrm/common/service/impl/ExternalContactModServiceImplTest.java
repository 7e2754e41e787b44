/*
 * Checks that a synthetic external-contact edit event is published to the callback topic only for
 * a corp that is not deleted and has a token row for the customized app. corp() seeds a business
 * row and, optionally, that token row. The test then calls the service for four corps in order: an
 * unknown corp, a deleted corp, a corp without the app, and a valid corp. readUntil, which other
 * tests also use, collects records from the start of the topic until the valid corp's id shows up.
 * Every record read before it can then be checked for the refused corps.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.QyapiCallbackDto;
import com.syrizo.scrm.common.service.ExternalContactModService;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** ExternalContactModServiceImpl puts a made-up edit_external_contact event of the corp's customized app on Kafka. */
@SpringBootTest(classes = Main.class)
public class ExternalContactModServiceImplTest {
    @Autowired ExternalContactModService externalContactModService;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired CorpCustomizedTokenMapper corpCustomizedTokenMapper;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.qyapi_callback}") String topic;
    @Value("${qyapi.customized.id}") String customizedId;

    /** The records read from the topic's start up to and including the first whose value contains marker or whose key is marker. */
    public static List<ConsumerRecord<String, String>> readUntil(String bootstrap, String topic, String marker) {
        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrap);
        // A fresh group id with earliest reset makes each call read the topic from its first
        // record, independent of other consumers' offsets.
        p.put("group.id", "test-" + UUID.randomUUID());
        p.put("auto.offset.reset", "earliest");
        List<ConsumerRecord<String, String>> seen = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList(topic));
            // The 30-second deadline bounds the whole search. Records seen before the match are
            // kept, so callers can inspect what came ahead of it.
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    seen.add(r);
                    // A match on either the value or the key ends the search, so the matching
                    // record is always the last element of the returned list.
                    if (r.value().contains(marker) || marker.equals(r.key())) {
                        return seen;
                    }
                }
            }
        }
        throw new AssertionError("no record with " + marker + " on " + topic);
    }

    /**
     * Inserts a business with the given is-deleted flag and a random corp id with its dashes
     * removed. When token is true, it also inserts a customized-app token row for it with agent id
     * 1000017. It returns the corp id.
     */
    String corp(int deleted, boolean token) {
        String corpId = "wwecm" + UUID.randomUUID().toString().replace("-", "");
        BusinessCustomer b = new BusinessCustomer();
        b.setCorpId(corpId);
        b.setIsDeleted(deleted);
        businessCustomerMapper.insertSelective(b);
        if (token) {
            CorpCustomizedToken t = new CorpCustomizedToken();
            // b.getId() is read after insertSelective, so the mapper must have written the
            // generated key into the entity for the token row to point at this business.
            t.setBizId(b.getId());
            t.setCorpId(corpId);
            t.setSuiteId(customizedId);
            t.setAgentId(1000017);
            corpCustomizedTokenMapper.insertSelective(t);
        }
        return corpId;
    }

    @Test
    void eventIsPublishedOnlyForLiveCorpsWithTheApp() throws Exception {
        String deleted = corp(1, true);
        String noApp = corp(0, false);
        String corpId = corp(0, true);
        // A corp id with no business row at all; the call must not throw, and nothing for it is
        // found later.
        externalContactModService.syncSignalExternalContact("wwnobody" + UUID.randomUUID(), "zhangsan", "wmx");
        externalContactModService.syncSignalExternalContact(deleted, "zhangsan", "wm1");
        externalContactModService.syncSignalExternalContact(noApp, "zhangsan", "wm1");
        // The valid corp is called last, so the earlier calls have all returned before its record
        // is searched for.
        externalContactModService.syncSignalExternalContact(corpId, "zhangsan", "wm1");

        List<ConsumerRecord<String, String>> seen = readUntil(bootstrap, topic, corpId);
        // The last record returned is the one whose key or value matched corpId.
        ConsumerRecord<String, String> r = seen.get(seen.size() - 1);
        assertEquals(corpId, r.key());
        QyapiCallbackDto dto = JSON.parseObject(r.value(), QyapiCallbackDto.class);
        assertEquals("CUSTOMIZED_APP", dto.getQyapiType());
        assertEquals(customizedId, dto.getSuiteId());
        // Agent id 1000017 and the suite id come from the token row that corp() inserted.
        assertEquals(1000017, dto.getAgentId());
        assertEquals("edit_external_contact", dto.getMsgType());
        // The event body in data is XML. The elements checked carry the corp id, member id,
        // external user id and change type that were passed in, plus a fixed State value.
        for (String part : new String[] {"<ToUserName>" + corpId + "</ToUserName>", "<UserID>zhangsan</UserID>",
                "<ExternalUserID>wm1</ExternalUserID>", "<ChangeType>edit_external_contact</ChangeType>", "<State>SCRM_FAKE_EVENT</State>"}) {
            assertTrue(dto.getData().contains(part), dto.getData());
        }
        // Only records read before the match are checked. This shows that nothing for the deleted
        // or app-less corp was published ahead of the valid one.
        assertFalse(seen.stream().anyMatch(x -> x.value().contains(deleted) || x.value().contains(noApp)));
    }
}
