/*
 * Publishes department change messages: each DepartmentModMsg is serialized to JSON with the
 * shared Jackson mapper and sent to the topic configured as kafka.topic.department_mod.
 */
package com.syrizo.scrm.common.service.impl;

import com.syrizo.scrm.common.service.DepartmentModService;
import com.syrizo.scrm.common.service.dto.DepartmentModMsg;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.common.utils.KafkaClientUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DepartmentModServiceImpl implements DepartmentModService {

    private static final Logger log = LoggerFactory.getLogger(DepartmentModServiceImpl.class);

    @Autowired
    private KafkaClientUtils kafkaClient;

    @Value("${kafka.topic.department_mod}")
    private String departmentModTopic;

    @Override
    public void departmentModToKafka(DepartmentModMsg msg) {
        // Serialization and send failures are logged and swallowed, so callers are never told that
        // a message was lost.
        try {
            kafkaClient.sendMessage(departmentModTopic, JacksonUtils.getInstance().writeValueAsString(msg));
        } catch (Exception e) {
            log.error("发送消息到部门变更记录topic:{}, 失败,", departmentModTopic, e);
        }
    }

}
