/*
 * Checks that one run of UnArriveRoomTaskSupport.doTask creates call rows for a meeting's invited
 * customers who have no arrival record and do have a linked mobile. The helpers insert a meeting,
 * a call task tied to it through fkType 1 and fkId, send-detail rows that mark invitations, and
 * customer-info rows that mark arrivals. details reads the call rows of one task back. The first
 * test expects exactly one call and no new row on a second run. The second test expects no calls
 * for tasks that are two days old, not yet due, or whose meeting has nobody absent to call.
 */
package com.syrizo.scrm.meeting.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.call.entity.CallTask;
import com.syrizo.scrm.dal.call.entity.CallTaskDetail;
import com.syrizo.scrm.dal.call.mapper.CallTaskDetailMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Voice calls for the invited customers who did not come to the live room. */
@SpringBootTest(classes = Main.class)
class UnArriveRoomTaskSupportTest extends ContactTestSupport {
    @Autowired UnArriveRoomTaskSupport support;
    @Autowired CallTaskMapper callTaskMapper;
    @Autowired CallTaskDetailMapper callTaskDetailMapper;
    @Autowired MeetingMapper meetingMapper;
    @Autowired MeetingSendDetailMapper sendDetailMapper;
    @Autowired MeetingCustomerInfoMapper customerInfoMapper;

    /** Members are active and give out no QR code (other jobs go through every corp's members). */
    @Override
    protected WeworkUser member(String name) {
        // Java dispatch sends every member call to this override, including calls made inside the
        // inherited helpers.
        return active(super.member(name), 0);
    }

    /**
     * Inserts a meeting with type 1 and status 2 under the fixture business and corp. The num and
     * title carry uid, so rows from repeated runs don't collide.
     */
    private Meeting meeting() {
        Meeting m = new Meeting();
        m.setNum("mt" + uid());
        m.setBizId(biz.getId());
        m.setCorpId(corpId);
        m.setTitle("absent " + uid());
        m.setType(1);
        m.setStatus(2);
        m.setIsDeleted(0);
        meetingMapper.insertSelective(m);
        return m;
    }

    /**
     * Inserts a type-2 call task that points at the meeting through fkType 1 and fkId. The tests
     * vary planComplete to decide whether doTask picks the task up.
     */
    private CallTask task(Meeting m, Date planComplete) {
        CallTask t = new CallTask();
        t.setNum("ct" + uid());
        t.setBizId(biz.getId());
        t.setCorpId(corpId);
        t.setName("no show");
        t.setType(2);
        t.setFkType(1);
        t.setFkId(m.getId());
        t.setPlanCompleteTime(planComplete);
        t.setCreateBy(user.getId());
        t.setUpdateBy(user.getId());
        t.setCreateTime(new Date());
        callTaskMapper.insertSelective(t);
        return t;
    }

    /** An invited customer of the meeting, with a mobile in the customer centre unless null. */
    private WeworkContact invited(Meeting m, String mobile) {
        WeworkContact c = contact("guest");
        // Without a linked mobile the contact has no phone to call; the first test relies on this
        // for its third invitee.
        if (mobile != null) {
            store.linkMobile(biz.getId(), mobile, c.getCustomerNum());
        }
        // A send detail with sendStatus 1 for this meeting and contact is what marks the contact
        // as invited.
        MeetingSendDetail d = new MeetingSendDetail();
        d.setBizId(biz.getId());
        d.setCorpId(corpId);
        d.setMeetingId(m.getId());
        d.setTaskNum("-1");
        d.setWeworkUserNum(me.getNum());
        d.setContactId(c.getContactId());
        d.setSendStatus(1);
        sendDetailMapper.insertSelective(d);
        return c;
    }

    /**
     * A customer-info row with an arrival time for the same meeting and contact is what takes that
     * contact out of the calls.
     */
    private void arrived(Meeting m, WeworkContact c) {
        MeetingCustomerInfo i = new MeetingCustomerInfo();
        i.setNum("ci" + uid());
        i.setBizId(biz.getId());
        i.setMeetingId(m.getId());
        i.setContactId(c.getContactId());
        i.setArrivalTime(new Date());
        i.setIsDeleted(0);
        customerInfoMapper.insertSelective(i);
    }

    private List<CallTaskDetail> details(CallTask t) {
        // The probe sets only callTaskId, so select returns every call row of this task and no
        // other.
        CallTaskDetail q = new CallTaskDetail();
        q.setCallTaskId(t.getId());
        return callTaskDetailMapper.select(q);
    }

    private static String mobile() {
        // Gives 139 followed by an eight-digit value from 10000000 to 99999999, since the upper
        // bound is exclusive, e.g. 13912345678.
        return "139" + ThreadLocalRandom.current().nextInt(10_000_000, 100_000_000);
    }

    @Test
    void absentInvitedCustomersWithAMobileAreCalledOnce() {
        Meeting m = meeting();
        String absentMobile = mobile();
        // There are three invitees: one absent with a mobile, one who arrives, and one absent
        // without a mobile. Only the first should be called.
        invited(m, absentMobile);
        arrived(m, invited(m, mobile()));
        invited(m, null);
        // A planned completion one minute ago lies inside the window that doTask handles.
        CallTask t = task(m, new Date(System.currentTimeMillis() - 60_000L));
        support.doTask();
        List<CallTaskDetail> calls = details(t);
        assertEquals(1, calls.size());
        assertEquals(absentMobile, calls.get(0).getPhone());
        // The call row is expected to carry userId -1 and voice task status 0.
        assertEquals(-1L, calls.get(0).getUserId());
        assertEquals(0, calls.get(0).getVoiceTaskStatus());
        // The second run must not add another row for the same task and phone.
        support.doTask();
        assertEquals(1, details(t).size());
    }

    @Test
    void tasksOutsideTheLastDayOrWithoutRemindedCustomersGetNoCalls() {
        Meeting m = meeting();
        invited(m, mobile());
        // Two days ago lies outside the last day, and one hour ahead is not yet due.
        CallTask old = task(m, new Date(System.currentTimeMillis() - 2 * 86_400_000L));
        CallTask future = task(m, new Date(System.currentTimeMillis() + 3_600_000L));
        // A fresh meeting with no send details leaves nobody to call.
        CallTask nobodyInvited = task(meeting(), new Date(System.currentTimeMillis() - 60_000L));
        Meeting allCame = meeting();
        arrived(allCame, invited(allCame, mobile()));
        CallTask everyoneCame = task(allCame, new Date(System.currentTimeMillis() - 60_000L));
        support.doTask();
        // All four tasks are checked together, and the assertion fails if any one of them got a
        // call row.
        assertTrue(java.util.stream.Stream.of(old, future, nobodyInvited, everyoneCame).map(this::details)
                .allMatch(List::isEmpty), "no calls expected");
    }
}
