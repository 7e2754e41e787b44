/*
 * Inserts an SMS SOP task detail for one customer, calls sendSopTaskStatusMsg four times, and
 * reads the callback topic back with a fresh Kafka consumer. Only the last call, which matches the
 * detail's task, type and customer, should produce a record keyed by the task id. An unknown
 * customer, another task type and a null type send nothing.
 */
package com.syrizo.scrm.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** A SOP task's status goes to Kafka only for a customer that the SOP task detail names. */
@SpringBootTest(classes = Main.class)
class SopTaskStatusServiceTest {
    @Autowired SopTaskStatusService service;
    @Autowired SopTaskDetailMapper detailMapper;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.sop_task_callback}") String topic;

    @Test
    @SuppressWarnings("unchecked")
    void sendsTheStatusOfAKnownSopCustomerKeyedByTask() throws Exception {
        // A random task id keys the records, so records left in the topic by other runs are
        // skipped when reading from its start.
        long taskId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
        SopTaskDetail detail = new SopTaskDetail();
        detail.setFkId(taskId);
        detail.setTaskType(SopTaskType.SMS.getValue());
        detail.setCustomerId("c" + taskId);
        detail.setIsDeleted(0);
        detailMapper.insertSelective(detail);

        // These three calls must not send anything: the first has the wrong customer, the second
        // the wrong task type, the third a null type.
        service.sendSopTaskStatusMsg(taskId, 1L, SopTaskType.SMS, "other" + taskId, 2, "no", null);
        service.sendSopTaskStatusMsg(taskId, 1L, SopTaskType.GROUP_SEND, "c" + taskId, 2, "no", null);
        service.sendSopTaskStatusMsg(taskId, 1L, null, "c" + taskId, 2, "no", null);
        service.sendSopTaskStatusMsg(taskId, 5L, SopTaskType.SMS, "c" + taskId, 3, "fail", null);

        // Reading stops at the record of sub-task 5, so a count of one means none of the three
        // earlier calls sent a record with this key before it.
        List<ConsumerRecord<String, String>> seen = records(String.valueOf(taskId), "\"subTaskId\":5");
        assertEquals(1, seen.size());
        // Jackson reads JSON integers into a Map as Integer, which is why plain int literals are
        // compared below.
        Map<String, Object> msg = new ObjectMapper().readValue(seen.get(0).value(), Map.class);
        assertEquals(3, msg.get("taskType"));
        assertEquals("c" + taskId, msg.get("customerId"));
        // status and failReason come from the arguments of the last call.
        assertEquals(3, msg.get("status"));
        assertEquals("fail", msg.get("failReason"));
    }

    /** Records keyed by key, read up to the first whose value contains last. */
    List<ConsumerRecord<String, String>> records(String key, String last) {
        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrap);
        // A new group id has no committed offset, so earliest makes the consumer read the topic
        // from the start, including records sent before it subscribed.
        p.put("group.id", "test-" + UUID.randomUUID());
        p.put("auto.offset.reset", "earliest");
        List<ConsumerRecord<String, String>> out = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList(topic));
            // Polls in half-second steps for at most thirty seconds.
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    if (key.equals(r.key())) {
                        out.add(r);
                        if (r.value().contains(last)) {
                            return out;
                        }
                    }
                }
            }
        }
        // Reached only when the deadline passes without the wanted record, which fails the test;
        // the return after it is there only because the method must return a value.
        assertTrue(false, "no record " + last);
        return out;
    }
}
