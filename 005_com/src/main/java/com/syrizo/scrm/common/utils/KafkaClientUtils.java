/*
 * Sends string messages to Kafka asynchronously. The result never returns to the caller and only
 * reaches the log: debug on success, or error with the full message on failure.
 */
package com.syrizo.scrm.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

/**
 * kafka 消息发送
 */
@Component
public class KafkaClientUtils {
    private static final Logger log = LoggerFactory.getLogger(KafkaClientUtils.class);

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    public void sendMessage(String topic, String message) {
        // A null key leaves the choice of partition to the producer.
        sendMessage(topic, null, message);
    }

    /** 相同key的消息发往同一分区 */
    public void sendMessage(String topic, String key, String message) {
        kafkaTemplate.send(topic, key, message).addCallback(
                r -> log.debug("kafka sent, topic:{}, key:{}", topic, key),
                e -> log.error("kafka send failed, topic:{}, key:{}, message:{}", topic, key, message, e));
    }
}
