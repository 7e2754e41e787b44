/*
 * Integration tests, run in a full Spring Boot context, for the wrapper service that builds group
 * sends for other jobs. Inner sends are built from requests that carry explicit sender/receiver
 * pairs or member numbers, plus a random linked task id. The tests read them back through the
 * task, detail and sender mappers to check status, counts and stored rows. Later tests edit those
 * tasks without a new selection and check the refusals. The last test seeds meeting invites and
 * one arrival, then runs detail generation at moments set relative to the send time and the
 * deadline.
 */
package com.syrizo.scrm.groupsend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendWeworkMapper;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.groupsend.dto.WeworkUserSendTargetPair;
import com.syrizo.scrm.groupsend.dto.request.AddOrModInnerGroupSendReq;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.UpdateGroupSendReq;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.GroupSendWrapService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Group sends other jobs make with their own receivers (SOP, meetings), their later edits without a new selection,
 * and the details a started task gets, as the "not arrived" meeting send computes them.
 */
@SpringBootTest(classes = Main.class)
class GroupSendWrapServiceImplTest extends ContactTestSupport {
    @Autowired GroupSendWrapService wrap;
    @Autowired GroupSendService groupSendService;
    @Autowired MessageGroupSendTaskMapper taskMapper;
    @Autowired MessageGroupSendDetailMapper detailMapper;
    @Autowired MessageGroupSendWeworkMapper sendWeworkMapper;
    @Autowired MeetingSendDetailMapper meetingSendDetailMapper;
    @Autowired MeetingCustomerInfoMapper meetingCustomerInfoMapper;

    /**
     * Every member this class gets from the support class is first passed to active with 1 before
     * the tests use it.
     */
    @Override
    protected WeworkUser member(String name) {
        return active(super.member(name), 1);
    }

    /**
     * The digit id is the contact id with the prefix "d-", so the assertions can rebuild it from
     * the contact alone: contact "x1" gives digit id "d-x1".
     */
    static WeworkUserSendTargetPair pair(WeworkUser u, WeworkContact c) {
        WeworkUserSendTargetPair p = new WeworkUserSendTargetPair();
        p.setWeworkUserNum(u.getNum());
        p.setTargetId(c.getContactId());
        p.setTargetDigitId("d-" + c.getContactId());
        return p;
    }

    /**
     * The linked task id is drawn from [1, Long.MAX_VALUE), so repeated runs do not share a link.
     * With a null send time the deadline is one day after now; otherwise it is one day after the
     * send time.
     */
    AddOrModInnerGroupSendReq inner(int taskType, Date sendTime) {
        AddOrModInnerGroupSendReq r = new AddOrModInnerGroupSendReq();
        r.setBizId(biz.getId());
        r.setCorpId(corpId);
        r.setTaskName("inner");
        r.setTaskType(taskType);
        r.setFkType(10);
        r.setFkTaskId(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
        r.setSendTime(sendTime);
        r.setDeadlineTime(DateUtils.addDays(sendTime == null ? new Date() : sendTime, 1));
        r.setContentList(Lists.newArrayList(GroupSendServiceImplTest.text("inner text")));
        return r;
    }

    /**
     * Returns all details stored under the task id; the three other query arguments are left null.
     */
    List<MessageGroupSendDetail> details(MessageGroupSendTask t) {
        return detailMapper.queryByTaskId(t.getId(), null, null, null);
    }

    @Test
    void innerSendMakesOneDetailForEachGivenPairOrMemberAtOnce() {
        WeworkContact a = contact("a");
        WeworkContact b = contact("b");
        AddOrModInnerGroupSendReq req = inner(1, null);
        req.setReceiveType(1);
        req.setSendTargetPairs(Lists.newArrayList(pair(me, a), pair(other, b)));

        MessageGroupSendTask t = taskMapper.queryByTaskNum(wrap.addOrModInnerGroupSend(req).getNum());

        // With task type 1 and no send time, the task is expected at status 2 right after
        // creation, with send count 2 (one per pair), query type 0 and visible 1.
        assertEquals(2, t.getSendStatus());
        assertEquals(2, t.getSendCount());
        assertEquals(0, t.getQueryType());
        assertEquals(1, t.getVisible());
        // Each detail is folded into sender number + receive id + digit id, so a receiver attached
        // to the wrong sender would not match the expected set.
        assertEquals(Sets.newHashSet(me.getNum() + a.getContactId() + "d-" + a.getContactId(), other.getNum() + b.getContactId() + "d-" + b.getContactId()),
                details(t).stream().map(d -> d.getSendWeworkNum() + d.getReceiveId() + d.getReceiveDigitId()).collect(Collectors.toSet()));
        // The sender table is expected to hold exactly the two distinct senders, me and other.
        assertEquals(Sets.newHashSet(me.getNum(), other.getNum()), sendWeworkMapper.selectByTaskId(t.getId(), null, null, null).stream()
                .map(w -> w.getSendWeworkNum()).collect(Collectors.toSet()));

        // A room send (receive type 2) gets only member numbers and no pairs; it is expected to
        // make one detail for me, with receive id set to the placeholder "emptyReceiverId".
        AddOrModInnerGroupSendReq rooms = inner(2, new Date());
        rooms.setReceiveType(2);
        rooms.setWeworkUserNums(Sets.newHashSet(me.getNum()));
        List<MessageGroupSendDetail> ds = details(wrap.addOrModInnerGroupSend(rooms));
        assertEquals(1, ds.size());
        assertEquals("emptyReceiverId", ds.get(0).getReceiveId());
        assertEquals(2, ds.get(0).getReceiveType());
    }

    @Test
    void innerEditOfALaterSidebarSendDropsItsDetailsAndRefusesOtherLinksOrStartedSends() {
        WeworkContact a = contact("a");
        // A send time 30 days ahead keeps the task unstarted, so it stays editable.
        AddOrModInnerGroupSendReq req = inner(0, DateUtils.addDays(new Date(), 30));
        req.setReceiveType(1);
        req.setSendTargetPairs(Lists.newArrayList(pair(me, a)));
        MessageGroupSendTask made = wrap.addOrModInnerGroupSend(req);
        assertEquals(1, details(made).size());

        // Setting the task number turns the same call into an edit. The task is expected to take
        // the new name, sit at status 0, and lose the detail made at creation.
        req.setTaskNum(made.getNum());
        req.setTaskName("renamed");
        req.setSendTime(DateUtils.addDays(new Date(), 31));
        req.setDeadlineTime(DateUtils.addDays(req.getSendTime(), 1));
        wrap.addOrModInnerGroupSend(req);
        MessageGroupSendTask t = taskMapper.queryByTaskNum(made.getNum());
        assertEquals("renamed", t.getName());
        assertEquals(0, t.getSendStatus());
        assertTrue(details(t).isEmpty());

        // Pointing an edit at a different linked task id is refused with an
        // IllegalArgumentException.
        req.setFkTaskId(req.getFkTaskId() + 1);
        assertEquals("群发任务关联任务不可修改为其他关联任务", assertThrows(IllegalArgumentException.class, () -> wrap.addOrModInnerGroupSend(req)).getMessage());
        // This send has type 1 and no send time, so it is created started; editing it afterwards
        // is expected to be refused.
        AddOrModInnerGroupSendReq now = inner(1, null);
        now.setReceiveType(1);
        now.setSendTargetPairs(Lists.newArrayList(pair(me, a)));
        now.setTaskNum(wrap.addOrModInnerGroupSend(now).getNum());
        now.setSendTime(null);
        assertEquals("系统群发在启动后不可修改", assertThrows(IllegalArgumentException.class, () -> wrap.addOrModInnerGroupSend(now)).getMessage());
        // A send time one hour in the past is refused at creation.
        AddOrModInnerGroupSendReq past = inner(1, DateUtils.addHours(new Date(), -1));
        past.setReceiveType(1);
        past.setSendTargetPairs(Lists.newArrayList(pair(me, a)));
        assertEquals("发送时间必须大于当前时间", assertThrows(IllegalArgumentException.class, () -> wrap.addOrModInnerGroupSend(past)).getMessage());
    }

    @Test
    void updateWithoutParamChangesDeadlineOrContentOfItsOwnLinkedTaskOnly() throws Exception {
        WeworkContact a = contact("a");
        AddOrModInnerGroupSendReq req = inner(0, DateUtils.addDays(new Date(), 30));
        req.setReceiveType(1);
        req.setSendTargetPairs(Lists.newArrayList(pair(me, a)));
        MessageGroupSendTask made = wrap.addOrModInnerGroupSend(req);
        // The deadline is kept from the stored task so the content-only update can be checked
        // against it.
        Date deadline = taskMapper.queryByTaskNum(made.getNum()).getDeadline();
        // The update carries the same link type and id the task was created with, plus operator 7;
        // only the contents are set.
        UpdateGroupSendReq up = new UpdateGroupSendReq();
        up.setTaskNum(made.getNum());
        up.setFkType(10);
        up.setFkId(req.getFkTaskId());
        up.setOperatorId(7L);
        up.setContents(Lists.newArrayList(GroupSendServiceImplTest.text("new text")));

        // A content-only update is expected to return op type 2 and change the content. The
        // deadline must stay the same on the task and inside its stored params JSON.
        assertEquals(2, wrap.updateWithOutParam(up).getOpType());
        MessageGroupSendTask t = taskMapper.queryByTaskNum(made.getNum());
        assertTrue(t.getContent().contains("new text"));
        assertEquals(deadline, t.getDeadline());
        // Both times are cut to whole seconds (time / 1000), so any sub-second difference is
        // ignored.
        assertEquals(deadline.getTime() / 1000, JacksonUtils.getInstance().readValue(t.getParamsJson(), AddOrModReq.class).getDeadlineTime().getTime() / 1000);
        // With contents cleared and a deadline three days later, the next update should move only
        // the deadline.
        Date later = DateUtils.addDays(deadline, 3);
        up.setContents(null);
        up.setDeadline(later);
        wrap.updateWithOutParam(up);
        assertEquals(later, taskMapper.queryByTaskNum(made.getNum()).getDeadline());

        // A link id that differs from the task's is refused with a BusinessException. An unknown
        // task number is refused as well.
        up.setFkId(up.getFkId() + 1);
        assertEquals("群发任务和外键类型无法匹配，请检查参数", assertThrows(BusinessException.class, () -> wrap.updateWithOutParam(up)).getMessage());
        up.setTaskNum("nope" + uid());
        assertEquals("群发任务不存在无法修改", assertThrows(BusinessException.class, () -> wrap.updateWithOutParam(up)).getMessage());
    }

    @Test
    void notArrivedMeetingSendGoesOnlyToInvitedCustomersWhoNeverCameAndEndsAfterItsDeadline() {
        WeworkContact came = contact("came");
        WeworkContact away = contact("away");
        // Both contacts are related to me, so both are possible receivers.
        relate(me, came, new Date());
        relate(me, away, new Date());
        long meetingId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        // Both contacts get a meeting send detail from me under the same random meeting id, with
        // status 1.
        for (WeworkContact c : new WeworkContact[] {came, away}) {
            MeetingSendDetail d = new MeetingSendDetail();
            d.setBizId(biz.getId());
            d.setCorpId(corpId);
            d.setMeetingId(meetingId);
            d.setContactId(c.getContactId());
            d.setWeworkUserNum(me.getNum());
            d.setSendStatus(1);
            meetingSendDetailMapper.insertSelective(d);
        }
        // Only "came" gets an arrival record, which leaves "away" as the only invited customer who
        // did not come.
        MeetingCustomerInfo arrived = new MeetingCustomerInfo();
        arrived.setBizId(biz.getId());
        arrived.setMeetingId(meetingId);
        arrived.setContactId(came.getContactId());
        arrived.setArrivalTime(new Date());
        arrived.setIsDeleted(0);
        meetingCustomerInfoMapper.insertSelective(arrived);
        // Link type 15 with the meeting id ties the send to the meeting. Creating it is expected
        // to make no details yet.
        AddOrModReq req = GroupSendServiceImplTest.qyapi("not arrived", DateUtils.addDays(new Date(), 30), "come");
        req.setFkType(15);
        req.setFkTaskId(meetingId);
        MessageGroupSendTask t = taskMapper.queryByTaskNum(groupSendService.addOrModGroupSend(req).getTaskNum());
        assertTrue(details(t).isEmpty());

        // Generating one minute after the send time is expected to make exactly one detail, to
        // "away" from me, and to set the task to status 2.
        wrap.warpGenerateDetail(t, DateUtils.addMinutes(t.getSendTime(), 1));
        List<MessageGroupSendDetail> ds = details(t);
        assertEquals(Lists.newArrayList(away.getContactId()), ds.stream().map(MessageGroupSendDetail::getReceiveId).collect(Collectors.toList()));
        assertEquals(me.getNum(), ds.get(0).getSendWeworkNum());
        assertEquals(2, taskMapper.queryByTaskNum(t.getNum()).getSendStatus());

        // Adding again with the same request gives another task. Generating one minute past its
        // deadline is expected to set status 3 and make no details.
        MessageGroupSendTask ended = taskMapper.queryByTaskNum(groupSendService.addOrModGroupSend(req).getTaskNum());
        wrap.warpGenerateDetail(ended, DateUtils.addMinutes(ended.getDeadline(), 1));
        assertEquals(3, taskMapper.queryByTaskNum(ended.getNum()).getSendStatus());
        assertTrue(details(ended).isEmpty());
        // A meeting id with no seeded records makes generation return null.
        req.setFkTaskId(meetingId + 1);
        MessageGroupSendTask none = taskMapper.queryByTaskNum(groupSendService.addOrModGroupSend(req).getTaskNum());
        assertNull(wrap.warpGenerateDetail(none, DateUtils.addMinutes(none.getSendTime(), 1)));
    }
}
