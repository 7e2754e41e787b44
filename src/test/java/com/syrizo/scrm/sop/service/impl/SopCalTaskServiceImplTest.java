/*
 * Tests for the calculation task service. callSopCalTask takes a business id, a stage content id
 * and optionally an earlier result's request id or a customer list, and returns the request id
 * under which the task's result is saved; the tests then poll with await until the status or the
 * details show progress. Fixtures come from SopOperatorTestSupport, so each test has its own
 * business and random stage ids, and tasks are also inserted through the mapper to set up the
 * states splitTaskDetail, retrySopCalTask and queryStatus must handle.
 */
package com.syrizo.scrm.sop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.dto.OperatorResultItemDto;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.dal.marketing.entity.SopCalTask;
import com.syrizo.scrm.dal.marketing.entity.SopCalTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.SopCalTaskDetailMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.sop.dto.CallSopCalcTaskReq;
import com.syrizo.scrm.sop.dto.CustomerItem;
import com.syrizo.scrm.sop.service.OperatorResultService;
import com.syrizo.scrm.sop.service.SopCalTaskService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** SopCalTaskServiceImpl: a stage's calculation task, split into one detail a condition, started and looked up. */
@SpringBootTest(classes = Main.class)
class SopCalTaskServiceImplTest extends SopOperatorTestSupport {
    @Autowired SopCalTaskService service;
    @Autowired SopCalTaskDetailMapper detailMapper;
    @Autowired OperatorResultService results;

    /**
     * A request for this test's business and stage; preRequestId names an earlier saved result the
     * stage starts from, or null when there is none.
     */
    CallSopCalcTaskReq req(String preRequestId) {
        CallSopCalcTaskReq req = new CallSopCalcTaskReq();
        req.setBizId(bizId);
        req.setSopContentId(contentId);
        req.setPreRequestId(preRequestId);
        return req;
    }

    /**
     * All details of a task, selected through a probe entity with only taskId set.
     */
    List<SopCalTaskDetail> details(Long taskId) {
        SopCalTaskDetail d = new SopCalTaskDetail();
        d.setTaskId(taskId);
        return detailMapper.select(d);
    }

    /** The task starts at once: its result is saved and executing, each condition's operator is called. */
    @Test
    void callSopCalTaskStartsTheCalculation() {
        User a = user("a");
        inSop(a);
        // One customer tagged t1 by a's member and one customerTag condition (op 0), so the
        // detail's operator finds exactly that customer.
        customer(a, "t1");
        condition("customerTag", 0, "[{\"tagId\":\"t1\",\"groupId\":\"g1\",\"name\":\"n1\"}]");

        String requestId = service.callSopCalTask(req(null));

        // Waits until the task row exists and its first detail has a non-empty result request id,
        // meaning its operator was called; each try reads the details twice.
        SopCalTask task = await(() -> taskMapper.queryByRequestId(requestId),
                t -> !details(t.getId()).isEmpty() && details(t.getId()).get(0).getResultRequestId().length() > 0);
        assertEquals(OperatorResultStatus.EXECUTING, service.queryStatus(requestId));
        // The request names no wanted type, and the task asks for customer numbers.
        assertEquals(OperatorResultCustomerType.CUSTOMER_NUM.getType(), task.getWantedResultType());
        SopCalTaskDetail detail = details(task.getId()).get(0);
        assertEquals(OperatorResultStatus.EXECUTING.getStatus(), detail.getStatus());
        // The detail's own result holds the one tagged customer.
        assertEquals(1, results.queryByRequestId(detail.getResultRequestId()).getList().size());
        OperatorResult result = results.queryByRequestId(requestId);
        assertEquals(bizId, result.getBizId());
        assertEquals(OperatorResultStatus.EXECUTING.getStatus(), result.getStatus());
    }

    /** A stage without conditions keeps the earlier result it starts from (in the wanted types) and is done at once. */
    @Test
    void stageWithoutConditionsFinishesWithItsStartingResult() {
        // A finished earlier result with one customer and member pair, saved so the new task can
        // start from it by request id.
        OperatorResult pre = new OperatorResult();
        pre.setRequestId("pre" + uid());
        pre.setBizId(bizId);
        pre.setStatus(OperatorResultStatus.FINISH.getStatus());
        pre.setCustomerType(OperatorResultCustomerType.CUSTOMER_NUM.getType());
        pre.setMemberType(OperatorResultMemberType.USER_ID.getType());
        OperatorResultItemDto item = new OperatorResultItemDto();
        item.setCustomerId("c1");
        item.setMemberId("5");
        pre.setList(Collections.singletonList(item));
        results.saveResult(pre);

        // No conditions exist for this stage, so the task has nothing to split into details.
        String requestId = service.callSopCalTask(req(pre.getRequestId()));

        assertEquals(OperatorResultStatus.FINISH, await(() -> service.queryStatus(requestId), OperatorResultStatus.FINISH::equals));
        OperatorResult result = results.queryByRequestId(requestId);
        assertEquals(OperatorResultStatus.FINISH.getStatus(), result.getStatus());
        // List equality here means every customer and member id came through unchanged.
        assertEquals(pre.getList(), result.getList());
        // The task row keeps the request id of the result it started from.
        assertEquals(pre.getRequestId(), taskMapper.queryByRequestId(requestId).getPreRequestId());
    }

    /** Customers sent with the request are the result a stage without conditions ends with. */
    @Test
    void givenCustomersAreTheStartingResult() {
        CallSopCalcTaskReq req = req(null);
        CustomerItem item = new CustomerItem();
        // A random customer id; the finished result must list exactly this id and nothing more.
        item.setCustomerId("c" + uid());
        item.setCustomerType(OperatorResultCustomerType.CUSTOMER_NUM.getType());
        req.setCustomerList(Collections.singletonList(item));

        String requestId = service.callSopCalTask(req);

        assertEquals(OperatorResultStatus.FINISH, await(() -> service.queryStatus(requestId), OperatorResultStatus.FINISH::equals));
        assertEquals(Collections.singletonList(item.getCustomerId()), results.queryByRequestId(requestId).getList().stream()
                .map(OperatorResultItemDto::getCustomerId).collect(Collectors.toList()));
    }

    @Test
    void splitRetryAndStatus() {
        // Two conditions inserted in this order (ops 0 and 1, empty params); the split must follow
        // that order with seq 0 and 1.
        Long first = condition("customerTag", 0, "[]").getId();
        Long second = condition("customerStage", 1, "[]").getId();
        SopCalTask task = task(OperatorResultStatus.FINISH);
        // Each detail starts WAITING and carries the task id and the stage's content id, as the
        // next assertion checks.
        List<SopCalTaskDetail> split = service.splitTaskDetail(task.getId());
        assertEquals(Arrays.asList(first + "/0", second + "/1"),
                split.stream().map(d -> d.getSopConditionId() + "/" + d.getSeq()).collect(Collectors.toList()));
        assertTrue(split.stream().allMatch(d -> d.getStatus().equals(OperatorResultStatus.WAITING.getStatus())
                && d.getTaskId().equals(task.getId()) && d.getSopContentId().equals(contentId)));
        // Once the task is soft-deleted, splitting returns an empty list and its status lookup
        // gives null, the same as for an unknown request id.
        task.setIsDeleted(true);
        taskMapper.updateByPrimaryKey(task);
        assertEquals(Collections.emptyList(), service.splitTaskDetail(task.getId()));
        assertNull(service.queryStatus(task.getResultRequestId()));
        assertNull(service.queryStatus("absent" + uid()));

        // A fresh stage id with no conditions, so the WAITING task made next has nothing to split
        // and one retrySopCalTask call finishes it.
        contentId = contentId + 1;
        SopCalTask waiting = task(OperatorResultStatus.WAITING);
        service.retrySopCalTask();
        assertEquals(OperatorResultStatus.FINISH, service.queryStatus(waiting.getResultRequestId()));

        // Everything but bizId is valid, so the IllegalArgumentException comes from the missing
        // business id.
        CallSopCalcTaskReq noBiz = req(null);
        noBiz.setBizId(null);
        assertThrows(IllegalArgumentException.class, () -> service.callSopCalTask(noBiz));
    }
}
