/*
 * Tests the operator-facing `GroupSendService` end to end: create and edit through
 * `addOrModGroupSend`, switching off and on with `editTaskStatus`, reading back with
 * `taskParamDetail`, `taskStatus` and `taskStatistic`, and recalling with `stopSend`. The static
 * builders `qyapi` and `client` produce the two request kinds. The rows each call writes are then
 * read through the task, detail and sender mappers or changed directly with JdbcTemplate. A task
 * that must start now gets its details at once and is announced on the group send Kafka topic.
 * `stopSend` goes through the WeChat Work client, whose stub is queried over HTTP to confirm the
 * recall.
 */
package com.syrizo.scrm.groupsend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.api.external.MassMsgPushClient;
import cn.mirevo.wework.sdk.entity.external.massmsg.MassMsgParams;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.jsmsg.FileDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendWeworkMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.EditTaskStatusReq;
import com.syrizo.scrm.groupsend.dto.request.GroupSendDetailStatusReq;
import com.syrizo.scrm.groupsend.dto.request.IdReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReqExt;
import com.syrizo.scrm.groupsend.dto.request.TaskStatisticReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendDetailStatusRespDto;
import com.syrizo.scrm.groupsend.dto.response.TaskStatisticResp;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * Group sends made, edited, switched off and on, listed and stopped by the operator: the enterprise (QYAPI) kind
 * selects the customers of the operator's own member, the member's (CLIENT) kind names the members.
 */
@SpringBootTest(classes = Main.class)
class GroupSendServiceImplTest extends ContactTestSupport {
    @Autowired GroupSendService service;
    @Autowired MessageGroupSendTaskMapper taskMapper;
    @Autowired MessageGroupSendDetailMapper detailMapper;
    @Autowired MessageGroupSendWeworkMapper sendWeworkMapper;
    @Autowired MassMsgPushClient massMsgPushClient;
    @Autowired JdbcTemplate jdbc;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    /**
     * Topic that creating a task with a linked job publishes to, keyed by task number.
     */
    @Value("${kafka.topic.meeting_group_send}") String topic;

    /** Members other jobs may iterate: enabled and active. */
    @Override
    protected WeworkUser member(String name) {
        return active(super.member(name), 1);
    }

    /**
     * Builds one plain text content item; the request builders wrap it in a list.
     */
    static UniformMsgDto text(String s) {
        UniformMsgDto m = new UniformMsgDto();
        m.setMsgType("text");
        m.setContent(s);
        return m;
    }

    /** An enterprise send to all customers of the operator's member; sendTime null sends now. */
    static AddOrModReq qyapi(String name, Date sendTime, String content) {
        AddOrModReq r = new AddOrModReq();
        r.setTaskName(name);
        // Task type 1 with selection type 0 and an empty member list selects only the customers
        // related to `me`, as the first test shows by leaving out `other`'s customer.
        r.setTaskType(1);
        r.setQueryType(1);
        r.setFkType(0);
        r.setSendTime(sendTime);
        r.setContentList(Lists.newArrayList(text(content)));
        MultiSearchContactReq c = new MultiSearchContactReq();
        c.setSelectContactType(0);
        c.setWeworkUserNums(Lists.newArrayList());
        r.setGroupsendContact(c);
        return r;
    }

    /** A member's own send to customers, from sendTime for a day. */
    static AddOrModReq client(String name, Date sendTime, String... memberNums) {
        AddOrModReq r = new AddOrModReq();
        r.setTaskName(name);
        // Task type 2 names the sending members directly. Since they are held in a set, a member
        // number given twice counts once.
        r.setTaskType(2);
        r.setQueryType(1);
        r.setFkType(0);
        r.setSendTime(sendTime);
        // The deadline is one day after the send time, so `sendTime` must not be null here.
        r.setDeadlineTime(DateUtils.addDays(sendTime, 1));
        r.setWeworkUserNums(Sets.newHashSet(memberNums));
        r.setContentList(Lists.newArrayList(text("hello")));
        return r;
    }

    MessageGroupSendTask task(String num) {
        // Tasks are looked up by the number the service returns, not by their database id.
        return taskMapper.queryByTaskNum(num);
    }

    List<MessageGroupSendDetail> details(MessageGroupSendTask t) {
        return detailMapper.queryByTaskId(t.getId(), null, null, null);
    }

    /**
     * Task status 0 switches a task off and 1 switches it back on.
     */
    EditTaskStatusReq status(String taskNum, int taskStatus) {
        EditTaskStatusReq r = new EditTaskStatusReq();
        r.setTaskNum(taskNum);
        r.setTaskStatus(taskStatus);
        return r;
    }

    @Test
    void createSendsNowToEveryCustomerOfTheOperatorsMemberAndTellsTheLinkedJob() {
        WeworkContact a = contact("a");
        WeworkContact b = contact("b");
        WeworkContact c = contact("c");
        relate(me, a, new Date());
        relate(me, b, new Date());
        relate(other, c, new Date());
        AddOrModReq req = qyapi("to all", null, "hi all");
        // Link type 3 with a random job id makes the service publish a message that names the job
        // as `fkId`.
        req.setFkType(3);
        req.setFkTaskId(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));

        String num = service.addOrModGroupSend(req).getTaskNum();

        MessageGroupSendTask t = task(num);
        // With no send time the task starts at once: send status 2, with two customers (a and b,
        // but not c, who is related to `other`).
        assertEquals(2, t.getSendStatus());
        assertEquals(2, t.getSendCount());
        assertEquals(1, t.getTaskStatus());
        // With no deadline given, the deadline is seven days after the send time.
        assertEquals(DateUtils.addDays(t.getSendTime(), 7), t.getDeadline());
        List<MessageGroupSendDetail> ds = details(t);
        assertEquals(Sets.newHashSet(a.getContactId(), b.getContactId()), ds.stream().map(MessageGroupSendDetail::getReceiveId).collect(Collectors.toSet()));
        assertTrue(ds.stream().allMatch(d -> d.getStatus() == 1 && me.getNum().equals(d.getSendWeworkNum()) && d.getReceiveType() == 1));
        assertEquals(Lists.newArrayList(me.getNum()), sendWeworkMapper.selectByTaskId(t.getId(), null, null, null).stream()
                .map(w -> w.getSendWeworkNum()).collect(Collectors.toList()));
        // The topic may hold other records, so the one keyed by this task number is picked out.
        JSONObject msg = JSON.parseObject(ExternalContactModServiceImplTest.readUntil(bootstrap, topic, num).stream()
                .filter(r -> num.equals(r.key())).findFirst().get().value());
        assertEquals(1, msg.getIntValue("opType"));
        assertEquals(String.valueOf(req.getFkTaskId()), msg.getString("fkId"));
    }

    @Test
    void editChangesATaskNotStartedAndRefusesStartedUnknownOrInvalidOnes() {
        relate(me, contact("a"), new Date());
        String later = service.addOrModGroupSend(qyapi("later", DateUtils.addDays(new Date(), 30), "v1")).getTaskNum();
        // A send set 30 days ahead stays at send status 0 and creates no detail rows yet.
        assertEquals(0, task(later).getSendStatus());
        assertNull(detailMapper.existsTask(task(later).getId()));

        AddOrModReq mod = qyapi("renamed", DateUtils.addDays(new Date(), 31), "v2");
        mod.setTaskNum(later);
        // Setting `taskNum` makes the call an edit of that task, and the same number comes back.
        assertEquals(later, service.addOrModGroupSend(mod).getTaskNum());
        MessageGroupSendTask t = task(later);
        assertEquals("renamed", t.getName());
        assertTrue(t.getContent().contains("v2"));
        assertEquals(0, t.getSendStatus());
        IdReq id = new IdReq();
        id.setTaskNum(later);
        AddOrModReq shown = service.taskParamDetail(id);
        assertEquals("renamed", shown.getTaskName());
        // The count comes from the selection: the one contact related to `me`.
        assertEquals(1, shown.getSendCount());
        // The saved selection is returned filled with names, as the `Ext` subtype.
        assertTrue(shown.getGroupsendContact() instanceof MultiSearchContactReqExt);

        String now = service.addOrModGroupSend(qyapi("now", null, "v1")).getTaskNum();
        AddOrModReq started = qyapi("now2", null, "v2");
        started.setTaskNum(now);
        // A system send that has already started refuses to be edited; an unknown number gives a
        // business error instead.
        assertEquals("系统群发在启动后不可修改", assertThrows(IllegalArgumentException.class, () -> service.addOrModGroupSend(started)).getMessage());
        AddOrModReq unknown = qyapi("x", null, "v2");
        unknown.setTaskNum("nope" + uid());
        assertEquals("任务不存在不能修改", assertThrows(BusinessException.class, () -> service.addOrModGroupSend(unknown)).getMessage());
        // A blank task name is rejected before anything is stored.
        assertThrows(IllegalArgumentException.class, () -> service.addOrModGroupSend(qyapi(" ", null, "v")));
        AddOrModReq reversed = client("rev", new Date(), me.getNum());
        // A deadline one hour before the send time is rejected.
        reversed.setDeadlineTime(DateUtils.addHours(reversed.getSendTime(), -1));
        assertEquals("截止时间必须大于发送时间", assertThrows(IllegalArgumentException.class, () -> service.addOrModGroupSend(reversed)).getMessage());
    }

    @Test
    void aLaterSendWithAnImageIsMovedToAnotherTime() {
        relate(me, contact("a"), new Date());
        AddOrModReq req = qyapi("later", DateUtils.addDays(new Date(), 30), "v");
        UniformMsgDto image = new UniformMsgDto();
        image.setMsgType("image");
        image.setFile(new FileDto());
        // The image item points at a file URL on the test API; the edit still goes through with
        // it.
        image.getFile().setFileUrl(apiUrl + "/none/" + uid() + ".png");
        req.getContentList().add(image);
        String num = service.addOrModGroupSend(req).getTaskNum();

        AddOrModReq moved = qyapi("moved", DateUtils.addDays(new Date(), 31), "v");
        // The same content list, image included, is sent again with a later time.
        moved.setContentList(req.getContentList());
        moved.setTaskNum(num);
        service.addOrModGroupSend(moved);

        MessageGroupSendTask t = task(num);
        assertEquals("moved", t.getName());
        // The send time is compared to the second, since storage may drop milliseconds.
        assertEquals(moved.getSendTime().getTime() / 1000, t.getSendTime().getTime() / 1000);
    }

    @Test
    void switchingOffFailsUnsentDetailsAndOnlyTasksNotStartedOrSwitchedOffChange() {
        // A start time one minute ago makes the member task start at once, with one detail per
        // named member.
        String clientNum = service.addOrModGroupSend(client("members", DateUtils.addMinutes(new Date(), -1), me.getNum(), other.getNum())).getTaskNum();
        MessageGroupSendTask t = task(clientNum);
        assertEquals(2, t.getSendStatus());
        assertEquals(2, details(t).size());

        // Switching off marks every unsent detail failed (status 4) with a remark.
        service.editTaskStatus(status(clientNum, 0));
        assertEquals(0, task(clientNum).getTaskStatus());
        assertTrue(details(t).stream().allMatch(d -> d.getStatus() == 4 && "禁用任务".equals(d.getRemark())));
        // Repeating the same switch is refused with a business error, in both directions.
        assertEquals("任务已禁用", assertThrows(BusinessException.class, () -> service.editTaskStatus(status(clientNum, 0))).getMessage());
        service.editTaskStatus(status(clientNum, 1));
        assertEquals(1, task(clientNum).getTaskStatus());
        assertEquals("任务已启用", assertThrows(BusinessException.class, () -> service.editTaskStatus(status(clientNum, 1))).getMessage());

        String later = service.addOrModGroupSend(qyapi("later", DateUtils.addDays(new Date(), 30), "v")).getTaskNum();
        // A system send that has not started may be switched off.
        service.editTaskStatus(status(later, 0));
        assertEquals(0, task(later).getTaskStatus());
        relate(me, contact("a"), new Date());
        String now = service.addOrModGroupSend(qyapi("now", null, "v")).getTaskNum();
        // A system send that has already started cannot be switched off.
        assertEquals("系统群发任务已经启动，不可禁用", assertThrows(IllegalArgumentException.class, () -> service.editTaskStatus(status(now, 0))).getMessage());
        assertEquals("任务不存在", assertThrows(BusinessException.class, () -> service.editTaskStatus(status("nope" + uid(), 0))).getMessage());
    }

    @Test
    void statusListsEachReceiverOfAStartedTaskAndEachMemberOfOneNotStarted() {
        WeworkContact a = contact("anna");
        relate(me, a, new Date());
        GroupSendDetailStatusReq req = new GroupSendDetailStatusReq();
        req.setTaskNum(service.addOrModGroupSend(qyapi("now", null, "v")).getTaskNum());
        // For a started task, one row per receiver holds the customer name, status 1 and the
        // sender's nickname.
        List<GroupSendDetailStatusRespDto> rows = service.taskStatus(req);
        assertEquals(1, rows.size());
        assertEquals("anna", rows.get(0).getReceiveName());
        assertEquals(1, rows.get(0).getStatusValue());
        assertEquals("me", rows.get(0).getSendWeworkNickName());

        req.setTaskNum(service.addOrModGroupSend(client("later", DateUtils.addDays(new Date(), 30), me.getNum(), other.getNum())).getTaskNum());
        rows = service.taskStatus(req);
        assertEquals(Sets.newHashSet("me", "other"), rows.stream().map(GroupSendDetailStatusRespDto::getSendWeworkNickName).collect(Collectors.toSet()));
        // For a member task not yet started there are no details, so each named member gets a row
        // with status 1 and no id.
        assertTrue(rows.stream().allMatch(r -> r.getStatusValue() == 1 && r.getId() == null));
    }

    @Test
    void statisticOfAStartedTaskCountsEachReceiverOnceBySendStatus() {
        WeworkContact a = contact("a");
        WeworkContact b = contact("b");
        relate(me, a, new Date());
        relate(me, b, new Date());
        String num = service.addOrModGroupSend(qyapi("now", null, "v")).getTaskNum();
        // Setting a detail to status 3 directly puts one receiver in each count: a as sent and b
        // as unsent.
        jdbc.update("update message_group_send_detail set status = 3 where task_id = ? and receive_id = ?", task(num).getId(), a.getContactId());
        TaskStatisticReq req = new TaskStatisticReq();
        req.setTaskNum(num);

        TaskStatisticResp resp = service.taskStatistic(req);

        assertEquals(1, resp.getSendCustomerCount());
        assertEquals(1, resp.getUnSendCustomerCount());
    }

    @Test
    void stopSendRecallsEachMassMessageInWeChatWorkAndFailsTheTask() {
        WeworkContact a = contact("a");
        WeworkContact b = contact("b");
        relate(me, a, new Date());
        relate(me, b, new Date());
        String num = service.addOrModGroupSend(qyapi("now", null, "v")).getTaskNum();
        MessageGroupSendTask t = task(num);
        MassMsgParams p = new MassMsgParams();
        p.setChatType("single");
        p.setSender(me.getWeworkUserId());
        p.setExternalUserId(Lists.newArrayList(a.getContactId()));
        // A real message is pushed to the stub first, so that a's detail carries a message id the
        // stub knows.
        String msgId = massMsgPushClient.massMsgSend(corpId, p).getMsgId();
        jdbc.update("update message_group_send_detail set msg_id = ? where task_id = ? and receive_id = ?", msgId, t.getId(), a.getContactId());
        // b's detail gets an id the stub never issued, so nothing is recalled for it and its
        // contact status stays null.
        jdbc.update("update message_group_send_detail set msg_id = ? where task_id = ? and receive_id = ?", "unknown" + uid(), t.getId(), b.getContactId());
        IdReq req = new IdReq();
        req.setTaskNum(num);

        service.stopSend(req);

        JsonNode remote = new RestTemplate().getForObject(apiUrl + "/stub/wework/groupmsg?msgid={m}", JsonNode.class, msgId);
        // The stub marks the recalled message cancelled.
        assertTrue(remote.path("cancelled").asBoolean());
        Set<Integer> stopped = details(t).stream().filter(d -> d.getReceiveId().equals(a.getContactId())).map(MessageGroupSendDetail::getContactStatus).collect(Collectors.toSet());
        // Every detail row of customer a ends with contact status 5 after the recall.
        assertEquals(Sets.newHashSet(5), stopped);
        assertNull(details(t).stream().filter(d -> d.getReceiveId().equals(b.getContactId())).findFirst().get().getContactStatus());
        // The whole task ends with send status 4 once it is stopped.
        assertEquals(4, task(num).getSendStatus());
    }
}
