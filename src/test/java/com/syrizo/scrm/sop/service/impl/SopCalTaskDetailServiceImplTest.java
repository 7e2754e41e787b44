/*
 * Tests for the retry job, run against real mappers and stored results. Each test builds rows
 * through SopOperatorTestSupport, starts or inserts calculation tasks and their details, then
 * calls retrySopCalTaskDetail inside await until a status or result request id changes. Before
 * every test a user "a" is made and added to the stage's SOP, so tag conditions find customers
 * that a's member tagged.
 */
package com.syrizo.scrm.sop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.enums.ConditionOpEnum;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.dal.marketing.entity.SopCalTask;
import com.syrizo.scrm.dal.marketing.entity.SopCalTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.SopCondition;
import com.syrizo.scrm.dal.marketing.mapper.SopCalTaskDetailMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.sop.dto.CallSopCalcTaskReq;
import com.syrizo.scrm.sop.service.OperatorResultService;
import com.syrizo.scrm.sop.service.SopCalTaskDetailService;
import com.syrizo.scrm.sop.service.SopCalTaskService;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** SopCalTaskDetailServiceImpl: the retry job that dispatches waiting details, merges ended ones and re-runs stalled ones. */
@SpringBootTest(classes = Main.class)
class SopCalTaskDetailServiceImplTest extends SopOperatorTestSupport {
    /**
     * The service under test; taskService starts tasks and reports status by result request id,
     * while the mapper and results service read back details and saved results.
     */
    @Autowired SopCalTaskDetailService service;
    @Autowired SopCalTaskService taskService;
    @Autowired SopCalTaskDetailMapper detailMapper;
    @Autowired OperatorResultService results;

    User a;

    @BeforeEach
    void sopMember() {
        a = user("a");
        inSop(a);
    }

    /**
     * Adds a customerTag condition whose param holds one tag with a fixed group and name; the op's
     * type decides how its result combines with the results before it.
     */
    SopCondition tag(String tagId, ConditionOpEnum op) {
        return condition("customerTag", op.getOpType(), "[{\"tagId\":\"" + tagId + "\",\"groupId\":\"g\",\"name\":\"n\"}]");
    }

    /** Both conditions' results merged in order (the second by its op): the task and its result are finished. */
    @Test
    void retryMergesEndedDetailsAndFinishesTheTask() {
        // Only this customer carries both tags, so t1 (OR) gives {both, t1-only} and AND with t2
        // {both, t2-only} leaves {both}.
        String both = customer(a, "t1", "t2");
        customer(a, "t1");
        customer(a, "t2");
        tag("t1", ConditionOpEnum.OR);
        tag("t2", ConditionOpEnum.AND);
        CallSopCalcTaskReq req = new CallSopCalcTaskReq();
        req.setBizId(bizId);
        req.setSopContentId(contentId);
        String requestId = taskService.callSopCalTask(req);
        SopCalTask task = taskMapper.queryByRequestId(requestId);

        // The job runs again and again; each run takes in up to 10 ended details.
        assertEquals(OperatorResultStatus.FINISH, await(() -> {
            // The job is called in every poll, so each try also advances the work, up to 150 tries
            // 100 ms apart.
            service.retrySopCalTaskDetail();
            return taskService.queryStatus(requestId);
        }, OperatorResultStatus.FINISH::equals));
        OperatorResult result = results.queryByRequestId(requestId);
        assertEquals(OperatorResultStatus.FINISH.getStatus(), result.getStatus());
        // The single item pairs the surviving customer with a's user id as member.
        assertEquals(Collections.singletonList(both + "/" + a.getId()),
                result.getList().stream().map(i -> i.getCustomerId() + "/" + i.getMemberId()).collect(Collectors.toList()));
        SopCalTask done = taskMapper.selectByPrimaryKey(task.getId());
        // Once finished, there is no detail left to merge past the task's last merged detail id.
        assertTrue(service.ifTaskFinish(done));
        assertNull(service.queryLatestNeedMergeDetail(task.getId(), done.getLastTaskDetailId()));
        // After logicDelete even a lookup from the start (null last id) finds nothing.
        service.logicDelete(task.getId());
        assertNull(service.queryLatestNeedMergeDetail(task.getId(), null));
    }


    /**
     * Inserts a detail at seq 0 directly, so a test can set its status and result request id; the
     * returned detail's id is read later.
     */
    SopCalTaskDetail detail(SopCalTask task, SopCondition condition, OperatorResultStatus status, String requestId) {
        SopCalTaskDetail d = new SopCalTaskDetail();
        d.setBizId(bizId);
        d.setTaskId(task.getId());
        d.setSopContentId(contentId);
        d.setSopConditionId(condition.getId());
        d.setSeq(0);
        d.setStatus(status.getStatus());
        d.setResultRequestId(requestId);
        d.setIsDeleted(false);
        detailMapper.insertSelective(d);
        return d;
    }

    /** A waiting detail runs its operator; one whose condition is gone fails with its task; a stalled one runs again. */
    @Test
    void waitingFailedAndStalledDetails() {
        customer(a, "t1");
        SopCondition t1 = tag("t1", ConditionOpEnum.OR);
        // This task is already FINISH, yet its WAITING detail is still expected to run.
        SopCalTask idle = task(OperatorResultStatus.FINISH);
        detail(idle, t1, OperatorResultStatus.WAITING, "");
        SopCalTask executing = task(OperatorResultStatus.EXECUTING);
        // A second condition, soft-deleted right after insert, so its detail points at a condition
        // that no longer counts.
        SopCondition gone = tag("t1", ConditionOpEnum.OR);
        gone.setIsDeleted(1);
        sopConditionMapper.updateByPrimaryKeySelective(gone);
        detail(executing, gone, OperatorResultStatus.WAITING, "");
        OperatorResult stalled = new OperatorResult();
        stalled.setRequestId("stalled" + uid());
        stalled.setBizId(bizId);
        stalled.setStatus(OperatorResultStatus.EXECUTING.getStatus());
        // Last updated an hour ago (3,600,000 ms) while still EXECUTING, so the detail bound to it
        // counts as stalled.
        stalled.setUpdateTime(new Date(System.currentTimeMillis() - 3_600_000));
        results.saveResult(stalled);
        SopCalTaskDetail zombie = detail(task(OperatorResultStatus.FINISH), t1, OperatorResultStatus.EXECUTING, stalled.getRequestId());

        // Polls until the stalled detail points at a different result request id, the sign it was
        // run again.
        SopCalTaskDetail rerun = await(() -> {
            service.retrySopCalTaskDetail();
            return service.queryById(zombie.getId());
        }, d -> !d.getResultRequestId().equals(stalled.getRequestId()));

        assertNotEquals(stalled.getRequestId(), rerun.getResultRequestId());
        // The idle task's one detail reached FINISH and got a result request id in place of the
        // empty one it started with.
        SopCalTaskDetail ran = service.queryLatestNeedMergeDetail(idle.getId(), null);
        assertEquals(OperatorResultStatus.FINISH.getStatus(), ran.getStatus());
        assertFalse(ran.getResultRequestId().isEmpty());
        // The detail of the deleted condition fails, and its EXECUTING task is marked FAIL as
        // well.
        assertEquals(OperatorResultStatus.FAIL.getStatus(), service.queryLatestNeedMergeDetail(executing.getId(), null).getStatus());
        assertEquals(OperatorResultStatus.FAIL, taskService.queryStatus(executing.getResultRequestId()));
    }
}
