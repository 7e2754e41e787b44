/*
 * Runs the SOP task record service inside a Spring Boot context against its database. Each test
 * inserts SOP task details along with the group-send, call and add-friend rows they point to, then
 * reads them back through the per-member task list and the per-task customer detail list. Setup
 * gives the current user a fresh number and creates an SOP named "journey" whose stage reads
 * "welcome". It also creates one add-friend task and a call task id, and the helpers attach rows
 * to these. The tests check progress figures as worked numbers, paging through the request's page
 * object, and the rejection of tasks that belong to another business.
 */
package com.syrizo.scrm.sop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.entity.CallTaskDetail;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskDetailMapper;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTask;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTaskDetail;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskDetailMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.sop.dto.SopUserDetailReq;
import com.syrizo.scrm.sop.dto.SopUserDetailResp;
import com.syrizo.scrm.sop.dto.SopUserReq;
import com.syrizo.scrm.sop.dto.SopUserResp;
import com.syrizo.scrm.sop.service.SopTaskRecordService;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** SopTaskRecordServiceImpl: the tasks an SOP made for each member (mass message, call, add-friend), their progress and details. */
@SpringBootTest(classes = Main.class)
class SopTaskRecordServiceImplTest extends SopStageTestSupport {
    @Autowired SopTaskRecordService recordService;
    @Autowired SopTaskDetailMapper detailMapper;
    @Autowired MessageGroupSendTaskMapper groupSendTaskMapper;
    @Autowired MessageGroupSendDetailMapper groupSendDetailMapper;
    @Autowired CallTaskDetailMapper callTaskDetailMapper;
    @Autowired CallRecordMapper callRecordMapper;
    @Autowired TelAddFriendTaskMapper friendTaskMapper;
    @Autowired TelAddFriendTaskDetailMapper friendDetailMapper;

    /**
     * Add-friend task created fresh for each test: friend rows link to it by its number, SOP
     * details by its id.
     */
    TelAddFriendTask friendTask;
    /**
     * Foreign key for call rows and SOP details. No call task row is inserted for it here, and
     * taking the absolute value of the clock reading keeps it positive.
     */
    Long callTaskId;

    @BeforeEach
    void sopWithAnAddFriendAndACallTask() {
        // A unique user number lets both lists be filtered by it, so a fresh number that no member
        // has yields nothing.
        user.setNum("u" + uid());
        userMapper.updateByPrimaryKeySelective(user);
        sopWithStage("journey", null);
        friendTask = new TelAddFriendTask();
        friendTask.setNum("tf" + uid());
        friendTask.setBizId(biz.getId());
        friendTask.setCorpId(corpId);
        friendTask.setIsDeleted(0);
        friendTaskMapper.insertSelective(friendTask);
        callTaskId = Math.abs(System.nanoTime());
    }

    /**
     * Inserts one SOP task detail of the given type for the current user, pointing through fkId at
     * a group-send task, the call task id or the add-friend task. Run status is fixed at 4, and
     * runTime sets the list order, newest first.
     */
    void detail(int type, Long fkId, Date runTime) {
        SopTaskDetail d = new SopTaskDetail();
        d.setBizId(biz.getId());
        d.setSopId(sop.getId());
        d.setSopContentId(stage.getId());
        d.setUserId(user.getId());
        d.setUserIdExtra(user.getId());
        d.setCustomerNum("C" + uid());
        d.setTaskType(type);
        d.setFkId(fkId);
        d.setRunStatus(4);
        d.setRunTime(runTime);
        d.setIsDeleted(0);
        detailMapper.insertSelective(d);
    }

    /**
     * Adds one phone's row to this test's add-friend task, performed by the member me. contactId
     * links the row to a contact whose name the detail list shows, and status is the raw
     * add-friend state.
     */
    TelAddFriendTaskDetail friendDetail(String tel, String contactId, int status) {
        TelAddFriendTaskDetail d = new TelAddFriendTaskDetail();
        d.setNum("fd" + uid());
        d.setBizId(biz.getId());
        d.setCorpId(corpId);
        d.setTaskNum(friendTask.getNum());
        d.setWeworkUserNum(me.getNum());
        d.setTel(tel);
        d.setContactId(contactId);
        d.setStatus(status);
        friendDetailMapper.insertSelective(d);
        return d;
    }

    /**
     * Adds a callee row under callTaskId for the current user. A call count above zero makes the
     * row count as finished in userList, while zero keeps it waiting.
     */
    CallTaskDetail callDetail(String phone, int calls) {
        CallTaskDetail d = new CallTaskDetail();
        d.setNum("cd" + uid());
        d.setBizId(biz.getId());
        d.setCorpId(corpId);
        d.setCallTaskId(callTaskId);
        d.setUserId(user.getId());
        d.setName(null);
        d.setPhone(phone);
        d.setCallCount(calls);
        d.setIsDeleted(0);
        callTaskDetailMapper.insertSelective(d);
        return d;
    }

    /**
     * Lists the tasks of one SOP with their progress counts and percentages, then filters by a
     * user number.
     */
    @Test
    void eachMembersSopTasksAreListedWithTheirProgress() {
        // Group-send task with four detail rows at statuses 1, 1, 3 and 5. The two at 1 count as
        // wait and the others as one finish and one fail, so progress is (1 + 1) / 4 = 50.0.
        MessageGroupSendTask send = new MessageGroupSendTask();
        send.setBizId(biz.getId());
        send.setNum("gs" + uid());
        send.setIsDeleted(0);
        groupSendTaskMapper.insertSelective(send);
        for (int status : new int[] {1, 1, 3, 5}) {
            MessageGroupSendDetail d = new MessageGroupSendDetail();
            d.setBizId(biz.getId());
            d.setTaskId(send.getId());
            d.setStatus(status);
            d.setIsDeleted(0);
            groupSendDetailMapper.insertSelective(d);
        }
        // Three callees, one of them called once: wait 2, finish 1, progress 1 / 3 shown as 33.33.
        callDetail("13900000001", 1);
        callDetail("13900000002", 0);
        callDetail("13900000003", 0);
        // Four add-friend rows at statuses 0, 1, 2 and 4 fall one each into wait, waitPass, finish
        // and fail, so progress is 2 / 4 = 50.0. Each phone ends with its status, which keeps the
        // phones distinct.
        for (int status : new int[] {0, 1, 2, 4}) {
            friendDetail("1390000001" + status, null, status);
        }
        // Run times a second apart fix the order: add-friend (newest) first, then call, then group
        // send.
        Date now = new Date();
        detail(1, send.getId(), new Date(now.getTime() - 3000));
        detail(2, callTaskId, new Date(now.getTime() - 2000));
        // Both add-friend details point at the same task and show as one row, which is why four
        // details give a count of 3.
        detail(4, friendTask.getId(), new Date(now.getTime() - 1000));
        detail(4, friendTask.getId(), now);

        SopUserReq req = new SopUserReq();
        // A request with neither a page object nor an SOP number is rejected.
        assertThrows(BusinessException.class, () -> recordService.userList(req));
        req.setPageDto(new PageDto());
        // The SOP is selected by its number, not its id.
        req.setSopId(sop.getNum());
        List<SopUserResp> rows = recordService.userList(req);
        // The total is written back into the request's page object.
        assertEquals(3, req.getPageDto().getCount());
        assertEquals(Arrays.asList(4, 2, 1), rows.stream().map(SopUserResp::getTaskType).collect(Collectors.toList()));
        // Each row carries the SOP name, the stage name and the executing member's name.
        assertTrue(rows.stream().allMatch(r -> "journey".equals(r.getSopName()) && "welcome".equals(r.getStageName()) && "operator".equals(r.getUserName())));
        SopUserResp friend = rows.get(0);
        assertEquals(Arrays.asList(1, 1, 1, 1, 50.0), Arrays.asList(friend.getWait(), friend.getWaitPass(), friend.getFinish(), friend.getFail(), friend.getProcess()));
        SopUserResp call = rows.get(1);
        assertEquals(Arrays.asList(2, 1, 33.33), Arrays.asList(call.getWait(), call.getFinish(), call.getProcess()));
        SopUserResp group = rows.get(2);
        assertEquals(Arrays.asList(2, 1, 1, 50.0), Arrays.asList(group.getWait(), group.getFinish(), group.getFail(), group.getProcess()));

        req.setUserId("u" + uid());
        assertTrue(recordService.userList(req).isEmpty());
    }

    /** The member task list comes one page at a time; the count is of the whole list. */
    @Test
    void memberTasksArePaged() {
        // Two details two seconds apart. With page size 1, page 2 holds only the older call task,
        // while the count still covers both.
        Date now = new Date();
        detail(2, callTaskId, new Date(now.getTime() - 2000));
        detail(4, friendTask.getId(), now);
        SopUserReq req = new SopUserReq();
        req.setSopId(sop.getNum());
        req.setPageDto(new PageDto());
        req.getPageDto().setPageSize(1);
        req.getPageDto().setPageNum(2);
        List<SopUserResp> rows = recordService.userList(req);
        assertEquals(2, req.getPageDto().getCount());
        assertEquals(Arrays.asList(2), rows.stream().map(SopUserResp::getTaskType).collect(Collectors.toList()));
    }

    /**
     * Lists the customers behind one add-friend task and one call task, applies filters, and
     * rejects tasks owned by another business.
     */
    @Test
    void aTasksDetailsShowEachCustomersCallOrAddFriendState() {
        SopUserDetailReq req = new SopUserDetailReq();
        req.setTaskType(4);
        // An add-friend detail query without the task id is rejected.
        assertThrows(IllegalArgumentException.class, () -> recordService.userDetailList(req));
        WeworkContact friend = contact("Ann");
        // Ann is a known contact, so her row shows her name; the other two rows have no contact
        // id.
        friendDetail("13900000021", friend.getContactId(), 2);
        friendDetail("13900000022", null, 4);
        friendDetail("13900000023", null, 0);
        req.setFkId(friendTask.getId());
        req.setPageDto(new PageDto());
        List<SopUserDetailResp> added = recordService.userDetailList(req);
        assertEquals(3, req.getPageDto().getCount());
        // The first row shows the contact name, the phone, raw status 2 and the name of the member
        // who performed it.
        assertEquals(Arrays.asList("Ann", "13900000021", 2, "me"), Arrays.asList(added.get(0).getName(), added.get(0).getMobile(), added.get(0).getStatus(), added.get(0).getRunUser()));
        // A stored add-friend status of 4 is shown as 3.
        assertEquals(3, added.get(1).getStatus());
        // Filtering by run status 0 and the user's number keeps only the row stored with status 0.
        req.setRunStatus(0);
        req.setUserId(user.getNum());
        assertEquals(Arrays.asList("13900000023"), recordService.userDetailList(req).stream().map(SopUserDetailResp::getMobile).collect(Collectors.toList()));

        // The callee called once gets a 30-second call record, linked back through
        // lastCallRecordId so the detail can show its duration.
        CallTaskDetail called = callDetail("13900000031", 1);
        callDetail("13900000032", 0);
        CallRecord record = new CallRecord();
        record.setBizId(biz.getId());
        record.setCallTaskDetailId(called.getId());
        record.setStatus(1);
        record.setCallDuration(30);
        callRecordMapper.insertSelective(record);
        called.setLastCallRecordId(record.getId());
        callTaskDetailMapper.updateByPrimaryKeySelective(called);
        SopUserDetailReq calls = new SopUserDetailReq();
        calls.setTaskType(2);
        calls.setFkId(callTaskId);
        List<SopUserDetailResp> rows = recordService.userDetailList(calls);
        // In insert order, the called row reports run status 2 and the uncalled row 1.
        assertEquals(Arrays.asList(2, 1), rows.stream().map(SopUserDetailResp::getRunStatus).collect(Collectors.toList()));
        assertEquals(Arrays.asList(30, "operator"), Arrays.asList(rows.get(0).getCallDuration(), rows.get(0).getRunUser()));

        // Tasks in business -1 are not the caller's, so asking for their details fails for
        // add-friend (type 4) and group send (type 1) alike.
        TelAddFriendTask foreign = new TelAddFriendTask();
        foreign.setNum("tf" + uid());
        foreign.setBizId(-1L);
        friendTaskMapper.insertSelective(foreign);
        req.setFkId(foreign.getId());
        assertThrows(BusinessException.class, () -> recordService.userDetailList(req));
        MessageGroupSendTask foreignSend = new MessageGroupSendTask();
        foreignSend.setBizId(-1L);
        foreignSend.setNum("gs" + uid());
        foreignSend.setIsDeleted(0);
        groupSendTaskMapper.insertSelective(foreignSend);
        req.setTaskType(1);
        req.setFkId(foreignSend.getId());
        assertThrows(BusinessException.class, () -> recordService.userDetailList(req));
    }
}
