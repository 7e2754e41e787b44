/*
 * Tests the service that keeps a group send task's detail rows, each one sender and one receiver.
 * updateDetail builds rows from a contact selection and updateDetail2 from explicit pairs or
 * members; both skip receivers already sent and set the task's count and status. Two calls mark
 * rows sent: one by detail id, which also applies meeting tags, and one by msg id, which also
 * marks the member's send row. Deleting one detail is a soft delete, while deleting a task's
 * details removes unsent rows and keeps sent ones. Fixtures come from SendBTestSupport.
 */
package com.syrizo.scrm.groupsend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.dal.groupsend.dto.GroupSendMsgDto;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendWework;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendWeworkMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingTag;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingTagMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.groupsend.dto.WeworkUserSendTargetPair;
import com.syrizo.scrm.groupsend.dto.request.AddOrModInnerGroupSendReq;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.GroupSendMarkReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.service.GroupSendDetailService;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The details (one a sender and receiver) of a group send task: made from its selection, marked sent, deleted. */
@SpringBootTest(classes = Main.class)
class GroupSendDetailServiceImplTest extends SendBTestSupport {
    @Autowired GroupSendDetailService service;
    @Autowired MessageGroupSendWeworkMapper sendWeworkMapper;
    @Autowired MeetingMapper meetingMapper;
    @Autowired MeetingTagMapper meetingTagMapper;

    /**
     * The receive ids of the task's details in one status, sorted so the lists compare the same on
     * every run.
     */
    List<String> receivers(MessageGroupSendTask t, SendStatus status) {
        return detailMapper.queryByTaskIdAndStatus(t.getId(), Collections.singletonList(status.getValue())).stream()
                .map(MessageGroupSendDetail::getReceiveId).sorted().collect(Collectors.toList());
    }

    @Test
    void selectedCustomersOfTheOperatorsMemberBecomeDetailsExceptThoseAlreadySent() {
        WeworkContact sent = contact("sent");
        WeworkContact fresh = contact("fresh");
        relate(me, sent, past);
        relate(me, fresh, past);
        MessageGroupSendTask t = task(0, 1, SendStatus.TO_BE_SEND.getValue(), "[]");
        detail(t, me, sent.getContactId(), 1, SendStatus.ALREADY_SEND);
        // An unsent detail for a receiver that is not in the selection is replaced by the rebuild
        // and does not survive it.
        detail(t, me, "wmstale" + uid(), 1, SendStatus.TO_BE_SEND);
        AddOrModReq req = new AddOrModReq();
        req.setTaskType(0);
        req.setQueryType(1);
        MultiSearchContactReq select = new MultiSearchContactReq();
        select.setSelectContactType(0);
        select.setCorpId(corpId);
        select.setBizId(biz.getId());
        select.setOperatorId(user.getId());
        select.setWeworkUserNums(Lists.newArrayList(me.getNum()));
        req.setGroupsendContact(select);

        // Rebuilds the details from the selection of me's customers. The result keeps the sent
        // row, drops the stale row and adds only "fresh".
        service.updateDetail(req, t, info);

        assertEquals(Collections.singletonList(fresh.getContactId()), receivers(t, SendStatus.TO_BE_SEND));
        assertEquals(Collections.singletonList(sent.getContactId()), receivers(t, SendStatus.ALREADY_SEND));
        MessageGroupSendDetail made = detailMapper.queryByTaskIdAndStatus(t.getId(), Collections.singletonList(1)).get(0);
        assertEquals(me.getNum(), made.getSendWeworkNum());
        assertEquals(me.getWeworkDigitId(), made.getUserDigitId());
        // The task moves to SENDING, its send count covers only the one new detail, and it gets a
        // query request id.
        MessageGroupSendTask t1 = reload(t);
        assertEquals(SendStatus.SENDING.getValue(), t1.getSendStatus());
        assertEquals(1, t1.getSendCount());
        assertNotNull(t1.getQueryRequestId());
    }

    @Test
    void innerSendsGetOneDetailAPairOrOneAMemberForRoomsAndNoneLeftMeansSent() {
        MessageGroupSendTask t = task(0, 1, SendStatus.TO_BE_SEND.getValue(), "[]");
        // wmdone is already sent, so of the two pairs below only wmnew becomes a new detail.
        detail(t, me, "wmdone", 1, SendStatus.ALREADY_SEND);
        AddOrModInnerGroupSendReq req = new AddOrModInnerGroupSendReq();
        req.setBizId(biz.getId());
        req.setCorpId(corpId);
        req.setFkTaskId(99L);
        req.setTaskType(0);
        req.setReceiveType(1);
        List<WeworkUserSendTargetPair> pairs = Lists.newArrayList();
        for (String target : new String[] {"wmdone", "wmnew"}) {
            WeworkUserSendTargetPair p = new WeworkUserSendTargetPair();
            p.setWeworkUserNum(me.getNum());
            p.setTargetId(target);
            pairs.add(p);
        }
        req.setSendTargetPairs(pairs);
        service.updateDetail2(req, t, info);
        List<MessageGroupSendDetail> made = detailMapper.queryByTaskIdAndStatus(t.getId(), Collections.singletonList(1));
        assertEquals(1, made.size());
        assertEquals("wmnew", made.get(0).getReceiveId());
        // The new detail takes the biz id of the request.
        assertEquals(biz.getId(), made.get(0).getBizId());
        assertEquals(1, reload(t).getSendCount());

        // For task type 1 with receive type 2, each member in the set gets one detail with the
        // placeholder receiver "emptyReceiverId", so two members give two rows.
        MessageGroupSendTask rooms = task(1, 2, SendStatus.TO_BE_SEND.getValue(), "[]");
        req.setTaskType(1);
        req.setReceiveType(2);
        req.setWeworkUserNums(Sets.newHashSet(me.getNum(), other.getNum()));
        service.updateDetail2(req, rooms, info);
        assertEquals(Lists.newArrayList("emptyReceiverId", "emptyReceiverId"), receivers(rooms, SendStatus.TO_BE_SEND));

        MessageGroupSendTask client = task(2, 1, SendStatus.TO_BE_SEND.getValue(), "[]");
        // The only receiver this member could get is already sent, so the rebuild has nothing left
        // to add.
        detail(client, me, "emptyReceiverId", 1, SendStatus.ALREADY_SEND);
        AddOrModReq none = new AddOrModReq();
        none.setQueryType(1);
        none.setWeworkUserNums(Sets.newHashSet(me.getNum()));
        service.updateDetail(none, client, info);
        // With no new details the task goes straight to ALREADY_SEND with a send count of 0.
        assertEquals(SendStatus.ALREADY_SEND.getValue(), reload(client).getSendStatus());
        assertEquals(0, reload(client).getSendCount());
    }

    @Test
    void sentDetailsMarkTheirMembersRecordTagMeetingCustomersAndDeletesLeaveSentOnesAlone() throws Exception {
        WeworkContact c = contact("guest");
        relate(me, c, past);
        List<String> tagIds = tags("meeting" + uid(), "booked");
        Meeting meeting = new Meeting();
        meeting.setNum("mt" + uid());
        meeting.setBizId(biz.getId());
        meeting.setCorpId(corpId);
        meetingMapper.insertSelective(meeting);
        MeetingTag tag = new MeetingTag();
        tag.setBizId(biz.getId());
        tag.setCorpId(corpId);
        // The meeting tag points at the first tag id, and the task below is linked to that meeting
        // through fkType 1 and fkTaskId.
        tag.setMeetingId(meeting.getNum());
        tag.setType(0);
        tag.setTagId(tagIds.get(0));
        meetingTagMapper.insertSelective(tag);
        MessageGroupSendTask t = task(0, 1, SendStatus.SENDING.getValue(), "[]");
        t.setFkType(1);
        t.setFkTaskId(meeting.getId());
        taskMapper.updateByPrimaryKeySelective(t);
        MessageGroupSendDetail d = detail(t, me, c.getContactId(), 1, SendStatus.SENDING);
        // Marking the detail sent by id stores its status and a completion time; the tagging of
        // the customer happens later.
        service.updateSendCompleteByIds(t, Lists.newArrayList(d.getId()), SendStatus.ALREADY_SEND.getValue());
        assertEquals(SendStatus.ALREADY_SEND.getValue(), reload(d).getStatus());
        assertNotNull(reload(d).getSendCompleteTime());
        // Polls every 200 ms for up to 20 s until the customer's tags appear, because they are
        // applied asynchronously.
        for (long end = System.currentTimeMillis() + 20_000; remoteTags(me, c).isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        assertEquals(tagIds, remoteTags(me, c));

        MessageGroupSendTask q = task(1, 1, SendStatus.SENDING.getValue(), "[]");
        MessageGroupSendDetail byMsg = detail(q, me, "wm" + uid(), 1, SendStatus.SENDING);
        // This detail is found by its msg id, so the result below names the msg id, the member and
        // the receiver.
        byMsg.setMsgId("msg" + uid());
        detailMapper.updateByPrimaryKeySelective(byMsg);
        MessageGroupSendWework w = new MessageGroupSendWework();
        w.setTaskId(q.getId());
        w.setSendWeworkNum(me.getNum());
        w.setSendStatus(1);
        w.setIsDeleted(0);
        // The member's send row starts at status 1, and the msg-id update must move it to sent
        // together with the detail.
        sendWeworkMapper.insertSelective(w);
        GroupSendMsgDto result = new GroupSendMsgDto();
        result.setMsgId(byMsg.getMsgId());
        result.setWeworkUserNum(me.getNum());
        result.setReceiveId(byMsg.getReceiveId());
        result.setSendStatus(SendStatus.ALREADY_SEND.getValue());
        result.setSendTime(new Date());
        service.updateStatusAndCompleteTimeWithMsgId(Lists.newArrayList(result));
        assertEquals(SendStatus.ALREADY_SEND.getValue(), reload(byMsg).getStatus());
        assertEquals(SendStatus.ALREADY_SEND.getValue(), sendWeworkMapper.selectByPrimaryKey(w.getId()).getSendStatus());

        MessageGroupSendDetail waiting = detail(q, me, "wm" + uid(), 1, SendStatus.TO_BE_SEND);
        MessageGroupSendDetail marked = detail(q, me, "wm" + uid(), 1, SendStatus.TO_BE_SEND);
        GroupSendMarkReq mark = new GroupSendMarkReq();
        mark.setDetailId(marked.getId());
        // Deleting a single detail only sets is_deleted to 1, so the row can still be reloaded.
        service.deleteDetail(mark);
        assertEquals(1, reload(marked).getIsDeleted());
        // An id that matches no detail is accepted without an exception.
        mark.setDetailId(-1L);
        service.deleteDetail(mark);
        // Deleting the task's details removes the unsent row outright (reload returns null) but
        // leaves the sent detail and its status alone.
        service.deleteDetails(q.getId(), info);
        assertNull(reload(waiting));
        assertEquals(SendStatus.ALREADY_SEND.getValue(), reload(byMsg).getStatus());
    }
}
