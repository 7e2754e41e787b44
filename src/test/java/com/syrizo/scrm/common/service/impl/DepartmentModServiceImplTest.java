/*
 * Checks that a department change given to the service reaches the configured Kafka topic and
 * decodes back equal to what was sent. The test publishes a message with a random corp id. It then
 * reads the topic from its start with a new consumer group until a record containing that corp id
 * appears, and fails after 30 seconds.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.DepartmentModService;
import com.syrizo.scrm.common.service.dto.DepartmentModMsg;
import com.syrizo.scrm.common.service.dto.UserModDto;
import com.syrizo.scrm.common.utils.JacksonUtils;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** DepartmentModServiceImpl puts each department change on kafka.topic.department_mod as JSON. */
@SpringBootTest(classes = Main.class)
class DepartmentModServiceImplTest {
    @Autowired DepartmentModService departmentModService;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.department_mod}") String topic;

    @Test
    void changeIsPublished() throws Exception {
        DepartmentModMsg msg = new DepartmentModMsg();
        msg.setBizId(3L);
        // The random suffix makes the corp id unique to this run, so the search below finds this
        // run's record and not one left on the topic by an earlier run.
        msg.setCorpId("wwdept" + UUID.randomUUID());
        msg.setMsgType(2);
        msg.setAddDeptIds(Arrays.asList(5, 6));
        UserModDto user = new UserModDto();
        user.setWeworkUserId("zhangsan");
        user.setDelDeptIds(Collections.singletonList(4));
        msg.setUserList(Collections.singletonList(user));
        departmentModService.departmentModToKafka(msg);

        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrap);
        // A new group id has no committed offsets, so with auto.offset.reset at earliest the
        // consumer starts at the topic's first record and cannot miss a record published before it
        // subscribed.
        p.put("group.id", "test-" + UUID.randomUUID());
        p.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList(topic));
            // Polls in half-second slices until 30 seconds have passed; an empty poll just loops
            // again.
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    if (r.value().contains(msg.getCorpId())) {
                        // The comparison uses DepartmentModMsg.equals, so every field set above,
                        // including the nested user list, must survive the JSON round trip.
                        assertEquals(msg, JacksonUtils.getInstance().readValue(r.value(), DepartmentModMsg.class));
                        return;
                    }
                }
            }
        }
        // Reached only when the deadline passes with no matching record.
        throw new AssertionError("no department change for " + msg.getCorpId() + " on " + topic);
    }
}
