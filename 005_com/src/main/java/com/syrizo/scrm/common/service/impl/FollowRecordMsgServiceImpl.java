/*
 * Publishes follow-up record messages: each FollowRecordMsg is turned into JSON with the shared
 * Jackson mapper and sent to the topic from kafka.topic.follow_record.
 */
package com.syrizo.scrm.common.service.impl;

import com.syrizo.scrm.common.service.FollowRecordMsgService;
import com.syrizo.scrm.common.service.dto.FollowRecordMsg;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.common.utils.KafkaClientUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FollowRecordMsgServiceImpl implements FollowRecordMsgService {
    private static final Logger log = LoggerFactory.getLogger(FollowRecordMsgServiceImpl.class);

    @Autowired
    private KafkaClientUtils kafkaClient;

    @Value("${kafka.topic.follow_record}")
    private String followRecordTopic;

    @Override
    public void followRecordToKafka(FollowRecordMsg msg) {
        // Any failure in serialization or sending is logged with the topic and dropped; callers
        // get no signal that the record was not published.
        try {
            kafkaClient.sendMessage(followRecordTopic, JacksonUtils.getInstance().writeValueAsString(msg));
        } catch (Exception e) {
            log.error("发送消息到跟进记录topic:{}, 失败,", followRecordTopic, e);
        }
    }
}
