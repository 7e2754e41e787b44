/*
 * Creates a per-corporation Kafka topic named topic_corpId through Spring's KafkaAdmin, with one
 * partition and replication factor 1. Each created name is kept in an in-memory set so later calls
 * skip the admin request.
 */
package com.syrizo.scrm.common.component;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.admin.NewTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaAdmin;
import org.springframework.stereotype.Component;

/**
 * 按企业创建独立topic（topic_corpId），已创建的topic记录在内存中
 */
@Component
public class KafkaAdminService {
    private static final Logger log = LoggerFactory.getLogger(KafkaAdminService.class);

    /**
     * A concurrent set held only in memory, so the first call for a topic after a restart sends
     * the admin request again.
     */
    private final Set<String> createdTopics = ConcurrentHashMap.newKeySet();

    @Autowired
    private KafkaAdmin kafkaAdmin;

    /** 创建企业的topic（已存在则不重复创建），返回topic名 */
    public String createAndSave(String corpId, String topic) {
        String name = topic + "_" + corpId;
        if (!createdTopics.contains(name)) {
            try {
                kafkaAdmin.createOrModifyTopics(new NewTopic(name, 1, (short) 1));
                // The name is recorded only after the call succeeds, so a failed attempt is
                // retried on the next call. The name is returned either way.
                createdTopics.add(name);
            } catch (Exception e) {
                log.error("create topic {} failed", name, e);
            }
        }
        return name;
    }
}
