/*
 * Runs the SOP workspace service inside a Spring Boot context against its database. Each test
 * builds an SOP named "journey" with its stage and inserts task details through the detail helper,
 * plus the call, call record and add-friend rows they refer to. The tests read the workspace lists
 * by state, the state counts and per-type statistics, and single task details. A last test
 * recovers customer bindings from friendships. The lists and counts are checked against the same
 * five details, so they must agree with one another.
 */
package com.syrizo.scrm.sop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.CustomerBindReq;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.entity.CallTask;
import com.syrizo.scrm.dal.call.entity.CallTaskDetail;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskDetailMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskMapper;
import com.syrizo.scrm.dal.marketing.dto.SopWorkspaceListDto;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTask;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTaskDetail;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskDetailMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.sop.dto.SopWorkspaceCountResp;
import com.syrizo.scrm.sop.dto.req.SopWorkspaceListReq;
import com.syrizo.scrm.sop.dto.req.SopWorkspaceTaskDetailReq;
import com.syrizo.scrm.sop.dto.resp.SopWorkspaceTaskDetailResp;
import com.syrizo.scrm.sop.service.SopWorkspaceService;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** SopWorkspaceServiceImpl: the SOP workspace (the tasks managed members and the system are to run, by state), its counts and detail. */
@SpringBootTest(classes = Main.class)
class SopWorkspaceServiceImplTest extends SopStageTestSupport {
    @Autowired SopWorkspaceService workspaceService;
    @Autowired SopTaskDetailMapper detailMapper;
    @Autowired CallTaskMapper callTaskMapper;
    @Autowired CallTaskDetailMapper callTaskDetailMapper;
    @Autowired CallRecordMapper callRecordMapper;
    @Autowired TelAddFriendTaskMapper friendTaskMapper;
    @Autowired TelAddFriendTaskDetailMapper friendDetailMapper;

    /**
     * Group-send content with fkType 0 and a contentList of one text message. Only type 1 details
     * carry it; the others get "{}".
     */
    static final String GROUP_SEND = "{\"fkType\":0,\"contentList\":[{\"msgType\":\"text\",\"content\":\"hi\"}]}";


    @BeforeEach
    void sopAndStage() {
        sopWithStage("journey", null);
    }

    /**
     * Inserts a task detail for this SOP's stage. An executor of -1 stores the current user as
     * userId but -1 as userIdExtra, and the list shows such a row as a system task under a fixed
     * executor label. In these tests, customer type 3 goes with a contact id and type 2 with a
     * phone.
     */
    SopTaskDetail detail(Long executor, int type, int customerType, String customerId, Long fkId, int status, Date runTime) {
        SopTaskDetail d = new SopTaskDetail();
        d.setBizId(biz.getId());
        d.setSopId(sop.getId());
        d.setSopContentId(stage.getId());
        d.setUserId(executor == -1L ? user.getId() : executor);
        d.setUserIdExtra(executor);
        d.setCustomerType(customerType);
        d.setCustomerId(customerId);
        d.setCustomerNum("C" + uid());
        d.setTaskType(type);
        d.setTaskContent(type == 1 ? GROUP_SEND : "{}");
        d.setFkId(fkId);
        d.setRunStatus(status);
        d.setRunTime(runTime);
        d.setIsDeleted(0);
        detailMapper.insertSelective(d);
        return d;
    }

    static SopWorkspaceListReq listOf(int status) {
        SopWorkspaceListReq req = new SopWorkspaceListReq();
        req.setStatus(status);
        req.setPageDto(new PageDto());
        return req;
    }

    /**
     * Lists the tasks by state with customer and SOP data, masks phones, and checks the counts and
     * statistics.
     */
    @Test
    void theWorkspaceListsManagedAndSystemTasksByStateWithTheirCustomers() {
        // Ann gets type 1 and an avatar, and the list row shows both.
        WeworkContact friend = contact("Ann");
        friend.setType(1);
        friend.setAvatar("http://a/ann.png");
        weworkContactMapper.updateByPrimaryKeySelective(friend);
        // A second member of the business. The task assigned to them is left out of every list,
        // count and statistic below.
        User stranger = new User();
        stranger.setBizId(biz.getId());
        stranger.setCorpId(corpId);
        stranger.setName("stranger");
        stranger.setIsDeleted(0);
        userMapper.insertSelective(stranger);
        // A call task from source "sop" with one callee, whose call record has status 2. The done
        // list shows the source, the callee row's id and a status name derived from that record.
        CallTask call = new CallTask();
        call.setBizId(biz.getId());
        call.setSource("sop");
        callTaskMapper.insertSelective(call);
        CallTaskDetail callee = new CallTaskDetail();
        callee.setBizId(biz.getId());
        callee.setCallTaskId(call.getId());
        callee.setPhone("13900000041");
        callee.setIsDeleted(0);
        callTaskDetailMapper.insertSelective(callee);
        CallRecord record = new CallRecord();
        record.setBizId(biz.getId());
        record.setCallTaskDetailId(callee.getId());
        record.setCustomerPhone("13900000041");
        record.setStatus(2);
        callRecordMapper.insertSelective(record);
        // Five details: a group send to Ann due in 5 minutes, a system SMS due in 1 minute at run
        // status 4, a call at status 1, an add-friend at status 5 and a group send by the
        // stranger.
        Date now = new Date();
        SopTaskDetail send = detail(user.getId(), 1, 3, friend.getContactId(), null, 0, DateUtils.addMinutes(now, 5));
        detail(-1L, 3, 2, "13900000040", 9L, 4, DateUtils.addMinutes(now, 1));
        detail(user.getId(), 2, 2, "13900000041", call.getId(), 1, now);
        detail(user.getId(), 4, 2, "13900000042", null, 5, now);
        detail(stranger.getId(), 1, 3, friend.getContactId(), null, 0, now);
        // Turning on the mobileEncrypt setting masks phones in the list, replacing four middle
        // digits with stars.
        Setting encrypt = new Setting();
        encrypt.setBizId(biz.getId());
        encrypt.setParamName("mobileEncrypt");
        encrypt.setParamValue("1");
        settingMapper.insertSelective(encrypt);

        // A list request without status or page object is rejected.
        assertThrows(IllegalArgumentException.class, () -> workspaceService.workspaceList(new SopWorkspaceListReq()));
        SopWorkspaceListReq waiting = listOf(0);
        List<SopWorkspaceListDto> rows = workspaceService.workspaceList(waiting);
        // The waiting list (status 0) holds Ann's send at run status 0 and the system SMS at run
        // status 4, latest run time first. The stranger's row is left out.
        assertEquals(2, waiting.getPageDto().getCount());
        SopWorkspaceListDto toAnn = rows.get(0);
        assertEquals(Arrays.asList(send.getId(), "operator", "Ann", "http://a/ann.png", friend.getCustomerNum(), "journey", "welcome"),
                Arrays.asList(toAnn.getTaskId(), toAnn.getExecUserName(), toAnn.getContactName(), toAnn.getContactAvatar(),
                        toAnn.getCustomerNum(), toAnn.getSopName(), toAnn.getSopStageName()));
        SopWorkspaceListDto sms = rows.get(1);
        // The system SMS has a fixed executor label and, having no contact, shows the masked phone
        // as both its contact id and its name.
        assertEquals(Arrays.asList("系统", "139****0040", "139****0040"), Arrays.asList(sms.getExecUserName(), sms.getContactId(), sms.getContactName()));
        List<SopWorkspaceListDto> done = workspaceService.workspaceList(listOf(1));
        assertEquals(1, done.size());
        assertEquals(Arrays.asList("sop", callee.getId(), "无人接听"), Arrays.asList(done.get(0).getCallTaskSource(), done.get(0).getCallTaskDetailId(), done.get(0).getStatusName()));
        // Status 5 lists only the add-friend row.
        assertEquals(Arrays.asList(4), workspaceService.workspaceList(listOf(5)).stream().map(SopWorkspaceListDto::getTaskType).collect(Collectors.toList()));

        SopWorkspaceCountResp count = workspaceService.queryWorkspaceCount();
        // The counts match the three lists: 2 waiting, 1 executed, 1 not executed.
        assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(count.getWaitExecuteCount(), count.getExecuteCount(), count.getUnexecuteCount()));
        // Each statistic is 1: one group send (the stranger's is not counted), one call and one
        // add-friend. The SMS counts in none of them.
        assertEquals(Arrays.asList(1L, 1L, 1L), Arrays.asList(workspaceService.sopWorkspaceStatics().getSopGSendCount(),
                workspaceService.sopWorkspaceStatics().getSopCallCount(), workspaceService.sopWorkspaceStatics().getSopAddWechatCount()));
    }

    /**
     * Shows one task's detail for a group send and for an add-friend task, and rejects unknown
     * types and ids.
     */
    @Test
    void aTaskDetailShowsItsMessagesOrAddFriendState() {
        WeworkContact friend = contact("Ann");
        SopTaskDetail send = detail(user.getId(), 1, 3, friend.getContactId(), null, 0, new Date());
        SopWorkspaceTaskDetailReq req = new SopWorkspaceTaskDetailReq();
        // An unknown task type of 9 is rejected.
        req.setTaskType(9);
        req.setTaskId(send.getId());
        assertThrows(BusinessException.class, () -> workspaceService.workspaceTaskDetail(req));
        req.setTaskType(1);
        SopWorkspaceTaskDetailResp resp = workspaceService.workspaceTaskDetail(req);
        // The content comes back as the contentList alone, re-serialized with content before
        // msgType, so the expected string differs from GROUP_SEND.
        assertEquals(Arrays.asList("[{\"content\":\"hi\",\"msgType\":\"text\"}]", "operator", friend.getCustomerNum(), "journey"),
                Arrays.asList(resp.getContent(), resp.getExecUserName(), resp.getCustomerNum(), resp.getSopName()));

        TelAddFriendTask task = new TelAddFriendTask();
        task.setNum("tf" + uid());
        task.setBizId(biz.getId());
        friendTaskMapper.insertSelective(task);
        // An add-friend row at status 2 for the detail's phone, under the task. The detail turns
        // that status into a fixed description.
        TelAddFriendTaskDetail applied = new TelAddFriendTaskDetail();
        applied.setBizId(biz.getId());
        applied.setTaskNum(task.getNum());
        applied.setWeworkUserNum(me.getNum());
        applied.setTel("13900000051");
        applied.setStatus(2);
        friendDetailMapper.insertSelective(applied);
        req.setTaskType(4);
        // The detail's fkId is the task id and its customer id is the phone; together they find
        // the add-friend row.
        req.setTaskId(detail(user.getId(), 4, 2, "13900000051", task.getId(), 1, new Date()).getId());
        assertEquals("已添加", workspaceService.workspaceTaskDetail(req).getStatusDesc());
        // An unknown task id fails.
        req.setTaskId(-1L);
        assertThrows(BusinessException.class, () -> workspaceService.workspaceTaskDetail(req));
    }

    /** An add-friend task that has no row yet for the phone shows its detail, without an add-friend state. */
    @Test
    void anAddFriendTaskWithoutItsPhoneRowStillShows() {
        TelAddFriendTask task = new TelAddFriendTask();
        task.setNum("tf" + uid());
        task.setBizId(biz.getId());
        friendTaskMapper.insertSelective(task);
        SopWorkspaceTaskDetailReq req = new SopWorkspaceTaskDetailReq();
        req.setTaskType(4);
        // Phone 13900000052 has no row under the task, so the status description stays null
        // instead of failing.
        req.setTaskId(detail(user.getId(), 4, 2, "13900000052", task.getId(), 1, new Date()).getId());
        assertNull(workspaceService.workspaceTaskDetail(req).getStatusDesc());
    }

    /**
     * Rebuilds a customer's binding to a member from a deleted friendship.
     */
    @Test
    void customerBindingsAreRecoveredFromTheFriendships() throws Exception {
        WeworkContact friend = contact("Ann");
        // The friendship from me to Ann is marked deleted, with a deletion time, before recovery
        // runs.
        WeworkContactRelation gone = relate(me, friend, new Date());
        gone.setIsDeleted(1);
        gone.setDeletedTime(new Date());
        relationMapper.updateByPrimaryKeySelective(gone);
        // The binding keyed by me's number is read by polling up to 50 times, 100 ms apart (about
        // 5 seconds), so it may appear after recoverCustomerBindingData returns.
        workspaceService.recoverCustomerBindingData(biz.getId());
        Object binding = null;
        for (int i = 0; i < 50 && binding == null; i++) {
            Thread.sleep(100);
            binding = store.customer(biz.getId(), friend.getCustomerNum()).getBindings().get(me.getNum());
        }
        CustomerBindReq bind = (CustomerBindReq) binding;
        // The recovered binding keeps the deleted state, with isDeleted 1 and a delete time, under
        // the current user's id.
        assertEquals(Arrays.asList(user.getId(), 1), Arrays.asList(bind.getUserId(), bind.getIsDeleted()));
        assertTrue(bind.getDeleteTime() != null);
    }
}
