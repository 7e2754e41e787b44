/*
 * Drives the scheduled jobs and switches of GroupSendTaskService. The tasks come from the regular
 * group send service and the wrap service, and the tests check the stored tasks and details, the
 * SOP row, a Redis hash and a Kafka topic. taskStart must open a task due in 30 seconds but not
 * one due in 30 days, and publish a message for its linked job. taskExpire must end tasks that
 * started eight days ago but not one that started a minute ago. disableTask and enableTask roll
 * task status up to the owning SOP and set or clear a Redis mark for a type 3 task.
 * updateWithOutParam rewrites a task's content and publishes the edit.
 */
package com.syrizo.scrm.groupsend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSop;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSopMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.groupsend.dto.WeworkUserSendTargetPair;
import com.syrizo.scrm.groupsend.dto.request.AddOrModInnerGroupSendReq;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.UpdateGroupSendReq;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.GroupSendTaskService;
import com.syrizo.scrm.groupsend.service.GroupSendWrapService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * The task jobs: starting tasks whose time has come, expiring those past their deadline, switching tasks off and on
 * (with their SOP and the VIP sender's cancel mark in Redis) and edits from linked jobs, told over Kafka.
 */
@SpringBootTest(classes = Main.class)
class GroupSendTaskServiceImplTest extends ContactTestSupport {
    @Autowired GroupSendTaskService service;
    @Autowired GroupSendService groupSendService;
    @Autowired GroupSendWrapService wrap;
    @Autowired MessageGroupSendTaskMapper taskMapper;
    @Autowired MessageGroupSendDetailMapper detailMapper;
    @Autowired MessageGroupSopMapper sopMapper;
    @Autowired RedisTemplate<String, String> stringRedis;
    /**
     * An injected String bean naming the Redis hash whose fields are task ids.
     */
    @Autowired String getGroupSendTaskKey;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    /**
     * Topic carrying the messages about tasks, keyed by task number and typed by opType.
     */
    @Value("${kafka.topic.meeting_group_send}") String topic;

    @Override
    protected WeworkUser member(String name) {
        // Each member these tests create is passed through active(..., 1) before use.
        return active(super.member(name), 1);
    }

    /** The message told about the task (its number is the key) with this operation type. */
    JSONObject told(String taskNum, int opType) {
        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrap);
        // A random group id makes a fresh consumer group with no committed offsets. With the
        // earliest reset it reads the topic from the start, so it also sees messages published
        // before it subscribed.
        p.put("group.id", "test-" + UUID.randomUUID());
        p.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList(topic));
            // Polls in 500 ms slices for up to 30 seconds and skips records with another key or
            // opType. The first match is parsed and returned, and reaching the time limit fails
            // the test.
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    if (taskNum.equals(r.key()) && JSON.parseObject(r.value()).getIntValue("opType") == opType) {
                        return JSON.parseObject(r.value());
                    }
                }
            }
        }
        throw new AssertionError("no message " + opType + " for " + taskNum);
    }

    MessageGroupSendTask task(String num) {
        return taskMapper.queryByTaskNum(num);
    }

    List<MessageGroupSendDetail> details(MessageGroupSendTask t) {
        return detailMapper.queryByTaskId(t.getId(), null, null, null);
    }

    @Test
    void taskStartMakesTheDetailsOfTasksDueWithinAMinuteAndTellsTheLinkedJob() {
        // Due in 30 seconds and linked with fk type 3 to a random fk task id, which the start
        // message must carry back as fkId.
        AddOrModReq req = GroupSendServiceImplTest.client("soon", DateUtils.addSeconds(new Date(), 30), me.getNum());
        req.setFkType(3);
        req.setFkTaskId(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
        String num = groupSendService.addOrModGroupSend(req).getTaskNum();
        // Due in 30 days, so the start job must leave it at send status 0 with no details.
        String far = groupSendService.addOrModGroupSend(GroupSendServiceImplTest.client("far", DateUtils.addDays(new Date(), 30), me.getNum())).getTaskNum();
        assertEquals(0, task(num).getSendStatus());

        service.taskStart();

        MessageGroupSendTask t = task(num);
        // Starting sets send status 2 and send count 1, and builds one detail for the single
        // sender at status 1.
        assertEquals(2, t.getSendStatus());
        assertEquals(1, t.getSendCount());
        List<MessageGroupSendDetail> ds = details(t);
        assertEquals(1, ds.size());
        assertEquals(me.getNum(), ds.get(0).getSendWeworkNum());
        assertEquals(1, ds.get(0).getStatus());
        // The opType 2 message for this task number carries the fk task id as a string.
        assertEquals(String.valueOf(req.getFkTaskId()), told(num, 2).getString("fkId"));
        assertEquals(0, task(far).getSendStatus());
        assertTrue(details(task(far)).isEmpty());
    }

    @Test
    void taskExpireEndsMembersSendsAndExpiresEnterpriseDetailsPastTheirDeadline() {
        // Eight days back, so these tasks fall to the expire job, while the one started a minute
        // before stays live.
        Date start = DateUtils.addDays(new Date(), -8);
        AddOrModReq client = GroupSendServiceImplTest.client("old", start, me.getNum());
        MessageGroupSendTask c = task(groupSendService.addOrModGroupSend(client).getTaskNum());
        // The contact is related before the qyapi tasks are created, and each of those tasks later
        // has exactly one detail.
        relate(me, contact("a"), new Date());
        MessageGroupSendTask q = task(groupSendService.addOrModGroupSend(GroupSendServiceImplTest.qyapi("old", start, "v")).getTaskNum());
        MessageGroupSendTask live = task(groupSendService.addOrModGroupSend(GroupSendServiceImplTest.qyapi("live", DateUtils.addMinutes(new Date(), -1), "v")).getTaskNum());
        // Both tasks are already at send status 2 when created with a past start time.
        assertEquals(2, c.getSendStatus());
        assertEquals(2, q.getSendStatus());

        service.taskExpire();

        // Each old task must end at send status 3, with its one detail at status 5 and the expiry
        // remark. The live task stays at 2 with its details at 1.
        for (MessageGroupSendTask t : new MessageGroupSendTask[] {c, q}) {
            assertEquals(3, task(t.getNum()).getSendStatus());
            assertEquals(1, details(t).size());
            assertTrue(details(t).stream().allMatch(d -> d.getStatus() == 5 && "已过期".equals(d.getRemark())));
        }
        assertEquals(2, task(live.getNum()).getSendStatus());
        assertTrue(details(live).stream().allMatch(d -> d.getStatus() == 1));
    }

    @Test
    void switchingTasksOffAndOnRollsUpToTheirSopAndClearsTheVipCancelMark() {
        // SOP row inserted straight through the mapper with task status 1, so its status can be
        // watched as its tasks are switched.
        MessageGroupSop sop = new MessageGroupSop();
        sop.setBizId(biz.getId());
        sop.setCorpId(corpId);
        sop.setNum("sop" + uid());
        sop.setTitle("sop");
        sop.setTaskStatus(1);
        sop.setSendStatus(0);
        sop.setIsDeleted(1); // deleted, so no SOP job picks it up; the roll-up goes by id
        sopMapper.insertSelective(sop);
        String[] nums = new String[2];
        // Two tasks linked to the SOP by fk type 10 and its id, both 30 days out.
        for (int i = 0; i < 2; i++) {
            AddOrModReq r = GroupSendServiceImplTest.qyapi("sop " + i, DateUtils.addDays(new Date(), 30), "v");
            r.setFkType(10);
            r.setFkTaskId(sop.getId());
            nums[i] = groupSendService.addOrModGroupSend(r).getTaskNum();
        }
        // Disabling one of the two tasks leaves the SOP at 1. Only when both are off does it drop
        // to 0, and enabling either brings it back to 1.
        service.disableTask(nums[0], user.getId());
        assertEquals(1, sopMapper.selectByPrimaryKey(sop.getId()).getTaskStatus());
        service.disableTask(nums[1], user.getId());
        assertEquals(0, task(nums[1]).getTaskStatus());
        assertEquals(0, sopMapper.selectByPrimaryKey(sop.getId()).getTaskStatus());
        service.enableTask(nums[0], user.getId());
        assertEquals(1, task(nums[0]).getTaskStatus());
        assertEquals(1, sopMapper.selectByPrimaryKey(sop.getId()).getTaskStatus());

        WeworkContact a = contact("a");
        AddOrModInnerGroupSendReq vip = new AddOrModInnerGroupSendReq();
        vip.setBizId(biz.getId());
        vip.setCorpId(corpId);
        vip.setTaskName("vip");
        vip.setTaskType(3);
        vip.setFkType(0);
        vip.setContentList(Lists.newArrayList(GroupSendServiceImplTest.text("vip text")));
        WeworkUserSendTargetPair pair = new WeworkUserSendTargetPair();
        pair.setWeworkUserNum(me.getNum());
        pair.setWeworkDigitId("1688" + uid());
        pair.setTargetId(a.getContactId());
        pair.setTargetDigitId("7881" + uid());
        vip.setSendTargetPairs(Lists.newArrayList(pair));
        // A type 3 task made through the wrap service for one member and contact pair. Its id is
        // the field name in the Redis hash.
        MessageGroupSendTask v = wrap.addOrModInnerGroupSend(vip);
        String key = String.valueOf(v.getId());
        // Disabling with operator -1 writes a value of the form digits:digits into the hash and
        // sets the detail to status 4. Enabling removes the field and restores task status 1.
        service.disableTask(v.getNum(), -1L);
        assertTrue(((String) stringRedis.opsForHash().get(getGroupSendTaskKey, key)).matches("\\d+:\\d+"));
        assertEquals(4, details(v).get(0).getStatus());
        service.enableTask(v.getNum(), -1L);
        assertNull(stringRedis.opsForHash().get(getGroupSendTaskKey, key));
        assertEquals(1, task(v.getNum()).getTaskStatus());
    }

    @Test
    void editWithoutParamFromALinkedJobIsToldBackOverKafka() {
        WeworkContact a = contact("a");
        // A task linked with fk type 10 to a random fk id, holding the text "old" and sent 30 days
        // out.
        AddOrModInnerGroupSendReq req = new AddOrModInnerGroupSendReq();
        req.setBizId(biz.getId());
        req.setCorpId(corpId);
        req.setTaskName("linked");
        req.setTaskType(0);
        req.setReceiveType(1);
        req.setFkType(10);
        req.setFkTaskId(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
        req.setSendTime(DateUtils.addDays(new Date(), 30));
        req.setDeadlineTime(DateUtils.addDays(new Date(), 31));
        req.setContentList(Lists.newArrayList(GroupSendServiceImplTest.text("old")));
        req.setSendTargetPairs(Lists.newArrayList(GroupSendWrapServiceImplTest.pair(me, a)));
        MessageGroupSendTask t = wrap.addOrModInnerGroupSend(req);
        // The edit names the task, the same fk type and id, and operator -1, and replaces the
        // content with "new".
        UpdateGroupSendReq up = new UpdateGroupSendReq();
        up.setTaskNum(t.getNum());
        up.setFkType(10);
        up.setFkId(req.getFkTaskId());
        up.setOperatorId(-1L);
        up.setContents(Lists.newArrayList(GroupSendServiceImplTest.text("new")));

        service.updateWithOutParam(up);

        // The stored content holds the new text, and an opType 2 message keyed by the task number
        // carries fk type 10 and the task's id.
        assertTrue(task(t.getNum()).getContent().contains("new"));
        JSONObject msg = told(t.getNum(), 2);
        assertEquals(10, msg.getIntValue("fkType"));
        assertEquals(t.getId().longValue(), msg.getLongValue("taskId"));
    }
}
