/*
 * Fixture for group-send tests: each helper builds one task or detail row for the corp set up by
 * ContactTestSupport, inserts it and returns it. A detail copies its task's id and type, so it
 * must be built after task(...) has stored that task. Every row is stamped with `past` so it is
 * already due. The two reload methods read the stored row back by id, so a test sees what a
 * service wrote.
 */
package com.syrizo.scrm.groupsend.service.impl;

import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Date;
import org.springframework.beans.factory.annotation.Autowired;

/** Group send tasks and their details, made for a corp of ContactTestSupport (T3sendB's tests). */
abstract class SendBTestSupport extends ContactTestSupport {
    @Autowired protected MessageGroupSendTaskMapper taskMapper;
    @Autowired protected MessageGroupSendDetailMapper detailMapper;

    /**
     * One minute before this fixture object was built, so every task and detail made here is
     * already due when a test runs.
     */
    protected final Date past = new Date(System.currentTimeMillis() - 60_000);

    /**
     * Each member also gets a unique digit id ("d" plus uid()), because detail(...) copies it into
     * the detail's userDigitId.
     */
    @Override
    protected WeworkUser member(String name) {
        WeworkUser u = super.member(name);
        u.setWeworkDigitId("d" + uid());
        return active(u, 0);
    }

    /** A normal task of the corp, due since a minute ago; content is the JSON list of messages. */
    protected MessageGroupSendTask task(int taskType, int queryType, int sendStatus, String content) {
        MessageGroupSendTask t = new MessageGroupSendTask();
        t.setBizId(biz.getId());
        t.setCorpId(corpId);
        // uid() makes each task number distinct, so several tasks can be made in one test.
        t.setNum("gs" + uid());
        t.setName("task");
        t.setFkType(0);
        t.setFkTaskId(0L);
        t.setTaskType(taskType);
        t.setQueryType(queryType);
        t.setSendStatus(sendStatus);
        // Task status 1 and a send count of 0 are fixed; tests choose only the task type, query
        // type, send status and content.
        t.setTaskStatus(1);
        t.setSendCount(0);
        t.setSendTime(past);
        t.setContent(content);
        t.setAutoChangeTaskType(0);
        t.setIsDeleted(0);
        t.setCreateTime(past);
        // detail(...) later reads t.getId(), so it relies on this insert to give the object its
        // stored id.
        taskMapper.insertSelective(t);
        return t;
    }

    /**
     * Builds one recipient row of task t sent by sender; the task type is copied from the task
     * rather than passed in.
     */
    protected MessageGroupSendDetail detail(MessageGroupSendTask t, WeworkUser sender, String receiveId, int receiveType, SendStatus status) {
        MessageGroupSendDetail d = new MessageGroupSendDetail();
        d.setBizId(biz.getId());
        d.setCorpId(corpId);
        d.setTaskId(t.getId());
        d.setTaskType(t.getTaskType());
        d.setSendWeworkNum(sender.getNum());
        d.setUserDigitId(sender.getWeworkDigitId());
        d.setReceiveId(receiveId);
        // The receive digit id is derived from receiveId: for example "c1" gives "rc1".
        d.setReceiveDigitId("r" + receiveId);
        d.setReceiveType(receiveType);
        // Stores the enum's numeric value, not its name.
        d.setStatus(status.getValue());
        d.setSendTime(past);
        d.setIsDeleted(0);
        d.setCreateTime(past);
        d.setUpdateTime(past);
        detailMapper.insertSelective(d);
        return d;
    }

    /**
     * Returns a fresh copy read by primary key; the object passed in is not updated.
     */
    protected MessageGroupSendDetail reload(MessageGroupSendDetail d) {
        return detailMapper.selectByPrimaryKey(d.getId());
    }

    protected MessageGroupSendTask reload(MessageGroupSendTask t) {
        return taskMapper.selectByPrimaryKey(t.getId());
    }
}
