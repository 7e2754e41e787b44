/*
 * Checks that a follow-record message sent through the service appears on the configured topic and
 * decodes back equal to what was sent. It reuses readUntil from ExternalContactModServiceImplTest,
 * matching on a random corp id, so records from earlier runs are skipped.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.FollowRecordMsgService;
import com.syrizo.scrm.common.service.dto.FollowRecordMsg;
import com.syrizo.scrm.common.utils.JacksonUtils;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** FollowRecordMsgServiceImpl puts each follow-record message on kafka.topic.follow_record as JSON. */
@SpringBootTest(classes = Main.class)
class FollowRecordMsgServiceImplTest {
    @Autowired FollowRecordMsgService followRecordMsgService;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.follow_record}") String topic;

    @Test
    void messageIsPublished() throws Exception {
        FollowRecordMsg msg = new FollowRecordMsg();
        msg.setCorpId("wwfollow" + UUID.randomUUID());
        msg.setBizId(5L);
        msg.setFrom("zhangsan");
        msg.setTolist(Arrays.asList("wm1", "wm2"));
        msg.setCallStatus(6);
        msg.setMsgId("m" + UUID.randomUUID());
        followRecordMsgService.followRecordToKafka(msg);

        List<ConsumerRecord<String, String>> seen = ExternalContactModServiceImplTest.readUntil(bootstrap, topic, msg.getCorpId());
        // The last record in the list is the one containing the corp id. Equality covers every
        // field set above, including the receiver list, call status and message id.
        assertEquals(msg, JacksonUtils.getInstance().readValue(seen.get(seen.size() - 1).value(), FollowRecordMsg.class));
    }
}
