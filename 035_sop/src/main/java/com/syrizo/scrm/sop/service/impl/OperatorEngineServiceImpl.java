package com.syrizo.scrm.sop.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.dal.marketing.entity.SopCalTask;
import com.syrizo.scrm.dal.marketing.entity.SopCalTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.SopCalTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopCalTaskMapper;
import com.syrizo.scrm.sop.operators.functions.OperatorInvokeService;
import com.syrizo.scrm.sop.service.OperatorConvertService;
import com.syrizo.scrm.sop.service.OperatorEngineService;
import com.syrizo.scrm.sop.service.OperatorResultService;
import com.syrizo.scrm.sop.service.SopCalTaskDetailService;
import com.syrizo.scrm.sop.service.SopCalTaskService;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Runs SOP calculation tasks. A task is split into one detail per condition of its stage; each
 * detail calls its condition's operator, whose result the customer centre writes under the
 * detail's request id. Finished details are merged into the task's result strictly in seq order,
 * each with its condition's op; the first detail of a task without a starting result becomes the
 * result as it is. When the last detail is merged the result and the task are FINISH and the SOP
 * side is told through calculateDone. A failed detail fails its task.
 */
@Service
public class OperatorEngineServiceImpl implements OperatorEngineService {

    private static final Logger log = LoggerFactory.getLogger(OperatorEngineServiceImpl.class);

    /**
     * Task and detail locks use separate keys. No method here holds one while taking the other.
     */
    private static final String TASK_LOCK = "sopCalTask:";
    private static final String DETAIL_LOCK = "sopCalTaskDetail:";

    @Autowired
    private SopCalTaskMapper sopCalTaskMapper;
    @Autowired
    private SopCalTaskDetailMapper sopCalTaskDetailMapper;
    @Autowired
    private SopCalTaskService sopCalTaskService;
    @Autowired
    private SopCalTaskDetailService sopCalTaskDetailService;
    @Autowired
    private OperatorResultService operatorResultService;
    @Autowired
    private OperatorConvertService operatorConvertService;
    @Autowired
    private OperatorInvokeService operatorInvokeService;
    @Autowired
    private DistributedLock lock;
    /**
     * Only used in notifyDone, after every lock is released.
     */
    @Lazy
    @Autowired
    private SopTaskExecuteService sopTaskExecuteService;

    @Override
    public void startTask(Long taskId) {
        log.info("startTask with taskId={}", taskId);
        List<SopCalTaskDetail> details;
        SopCalTask task;
        boolean finished;
        String key = TASK_LOCK + taskId;
        try {
            lock.lock(key);
            task = sopCalTaskMapper.selectByPrimaryKey(taskId);
            // Only a WAITING task starts, so a retry of a task already started does nothing.
            if (!isLive(task) || !Objects.equals(task.getTaskStatus(), OperatorResultStatus.WAITING.getStatus())) {
                log.info("sopCalTask not waiting, taskId={}", taskId);
                return;
            }
            // Details are stored before the task moves to EXECUTING, so an EXECUTING task already
            // has its rows.
            List<SopCalTaskDetail> split = sopCalTaskService.splitTaskDetail(taskId);
            sopCalTaskDetailService.batchInsertDetail(split);
            task.setTaskStatus(OperatorResultStatus.EXECUTING.getStatus());
            task.setUpdateTime(new Date());
            sopCalTaskMapper.updateByPrimaryKey(task);
            // The result document may be absent. The task still runs, and finishTask skips a null
            // result.
            OperatorResult result = operatorResultService.queryByRequestId(task.getResultRequestId());
            if (result != null) {
                result.setStatus(OperatorResultStatus.EXECUTING.getStatus());
                operatorResultService.updateResult(result);
            }
            // A stage without conditions keeps the starting result (or none) and is done at once.
            finished = CollectionUtils.isEmpty(split);
            if (finished) {
                finishTask(task, result);
            }
            // The details are read back from the table so each is called by its stored id. Deleted
            // rows are left out.
            SopCalTaskDetail select = new SopCalTaskDetail();
            select.setTaskId(taskId);
            select.setIsDeleted(false);
            details = sopCalTaskDetailMapper.select(select);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } finally {
            lock.unlock(key);
        }
        // calculateDone and the operators are called only after the task lock is released.
        if (finished) {
            notifyDone(task);
            return;
        }
        // Details are called one after another. One that fails at once calls updateTask, which
        // takes the task lock again.
        for (SopCalTaskDetail detail : details) {
            callConditionOperator(detail.getId());
        }
    }

    @Override
    public void callConditionOperator(Long taskDetailId) {
        log.info("callConditionOperator with taskDetailId={}", taskDetailId);
        if (Objects.isNull(taskDetailId)) {
            return;
        }
        String key = DETAIL_LOCK + taskDetailId;
        boolean failed = false;
        // Set only once the detail is found runnable. updateTask is reached only through failed,
        // which implies it is set.
        Long taskId = null;
        try {
            lock.lock(key);
            SopCalTaskDetail detail = sopCalTaskDetailService.queryById(taskDetailId);
            // Finished or failed details are not run again; EXECUTING ones are, as zombies.
            if (Objects.isNull(detail) || Boolean.TRUE.equals(detail.getIsDeleted())
                    || Objects.equals(detail.getStatus(), OperatorResultStatus.FINISH.getStatus())
                    || Objects.equals(detail.getStatus(), OperatorResultStatus.FAIL.getStatus())) {
                log.info("sopCalTaskDetail not runnable, taskDetailId={}", taskDetailId);
                return;
            }
            taskId = detail.getTaskId();
            String requestId;
            try {
                // Starts the operator and returns the request id under which its result will be
                // written.
                requestId = operatorInvokeService.conditionIdExecute(detail.getSopConditionId());
            } catch (IllegalArgumentException | UnsupportedOperationException | BusinessException e) {
                // A condition the operators reject fails the same way on every run.
                log.error("condition rejected, taskDetailId={}", taskDetailId, e);
                requestId = null;
            } catch (RuntimeException e) {
                // The detail keeps its status, so retrySopCalTaskDetail runs it again.
                log.error("conditionIdExecute with error, taskDetailId={}", taskDetailId, e);
                return;
            }
            detail.setUpdateTime(new Date());
            if (StringUtils.isBlank(requestId)) {
                // The condition is gone, cannot be parsed or is rejected: running it again cannot help.
                detail.setStatus(OperatorResultStatus.FAIL.getStatus());
                failed = true;
            } else {
                detail.setResultRequestId(requestId);
                detail.setStatus(OperatorResultStatus.EXECUTING.getStatus());
            }
            // The status is stored under the detail lock before updateTask reads it.
            sopCalTaskDetailService.updateDetail(detail);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } finally {
            lock.unlock(key);
        }
        // A successful call only starts the operator. Its result is merged later, when updateTask
        // runs for the task.
        if (failed) {
            updateTask(taskId);
        }
    }

    @Override
    public void updateTask(Long taskId) {
        log.info("updateTask with taskId={}", taskId);
        if (Objects.isNull(taskId)) {
            return;
        }
        boolean finished = false;
        SopCalTask task;
        String key = TASK_LOCK + taskId;
        try {
            lock.lock(key);
            task = sopCalTaskMapper.selectByPrimaryKey(taskId);
            // A task already FINISH or FAIL ignores details that report late.
            if (!isLive(task) || !Objects.equals(task.getTaskStatus(), OperatorResultStatus.EXECUTING.getStatus())) {
                log.info("sopCalTask not executing, taskId={}", taskId);
                return;
            }
            while (true) {
                // Merges every consecutive finished detail in one call. With seq 1–3 done and 4
                // executing, 1, 2 and 3 are merged, then the loop stops.
                SopCalTaskDetail detail = sopCalTaskDetailService.queryLatestNeedMergeDetail(taskId, task.getLastTaskDetailId());
                if (Objects.isNull(detail)) {
                    break;
                }
                // A failed detail fails the whole task, even after earlier details were merged.
                if (Objects.equals(detail.getStatus(), OperatorResultStatus.FAIL.getStatus())) {
                    failTask(task, "condition failed, taskDetailId=" + detail.getId());
                    return;
                }
                // Merging waits for the next detail in seq order, even if later ones are done.
                if (!Objects.equals(detail.getStatus(), OperatorResultStatus.FINISH.getStatus())) {
                    break;
                }
                OperatorResult merged = merge(task, detail);
                if (Objects.isNull(merged)) {
                    failTask(task, "merge failed, taskDetailId=" + detail.getId());
                    return;
                }
                // The result is stored before the cursor moves. Both must be written for the
                // detail to count as merged.
                operatorResultService.updateResult(merged);
                // lastTaskDetailId is the cursor queryLatestNeedMergeDetail reads on the next
                // round.
                task.setLastTaskDetailId(detail.getId());
                task.setUpdateTime(new Date());
                sopCalTaskMapper.updateByPrimaryKey(task);
                // True once the detail just saved as lastTaskDetailId is the task's last one.
                if (sopCalTaskDetailService.ifTaskFinish(task)) {
                    finishTask(task, merged);
                    finished = true;
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } finally {
            lock.unlock(key);
        }
        // Notified outside the lock, and only by the call that finished the task.
        if (finished) {
            notifyDone(task);
        }
    }

    /**
     * The task's result after the detail's result is taken in, or null when a result is missing
     * or the detail's condition is gone.
     */
    private OperatorResult merge(SopCalTask task, SopCalTaskDetail detail) {
        // right is the detail's own result; left is the task's running result.
        OperatorResult right = operatorResultService.queryByRequestId(detail.getResultRequestId());
        OperatorResult left = operatorResultService.queryByRequestId(task.getResultRequestId());
        if (Objects.isNull(right) || Objects.isNull(left)) {
            log.error("operator result missing, taskId={}, taskDetailId={}", task.getId(), detail.getId());
            return null;
        }
        // A detail that found nobody still takes part, as an empty list.
        if (Objects.isNull(right.getList())) {
            right.setList(Lists.newArrayList());
        }
        // Converted to the task's wanted customer type before any combining, so both sides use the
        // same id type.
        right = operatorConvertService.resultConvert(right, task.getWantedResultType());
        // The first condition of a task with no starting result defines the result by itself.
        if (Objects.isNull(task.getLastTaskDetailId()) && StringUtils.isBlank(task.getPreRequestId())) {
            left.setList(right.getList());
            left.setCustomerType(right.getCustomerType());
            left.setMemberType(right.getMemberType());
            left.setUpdateTime(new Date());
            return left;
        }
        // The starting result may carry no list or type. These defaults let the op treat it as an
        // empty set of the wanted type.
        if (Objects.isNull(left.getList())) {
            left.setList(Lists.newArrayList());
        }
        if (Objects.isNull(left.getCustomerType())) {
            left.setCustomerType(task.getWantedResultType());
        }
        // The combined result belongs to the task's result request id. A null return fails the
        // task.
        return operatorInvokeService.execConditionOp(task.getResultRequestId(), left, right, detail.getSopConditionId());
    }

    /** Marks the result and the task FINISH. */
    private void finishTask(SopCalTask task, OperatorResult result) {
        // result is null when the task has no result document. The task is still marked FINISH.
        if (result != null) {
            result.setStatus(OperatorResultStatus.FINISH.getStatus());
            operatorResultService.updateResult(result);
        }
        task.setTaskStatus(OperatorResultStatus.FINISH.getStatus());
        task.setUpdateTime(new Date());
        sopCalTaskMapper.updateByPrimaryKey(task);
        log.info("sopCalTask finished, taskId={}", task.getId());
    }

    private void failTask(SopCalTask task, String reason) {
        log.error("sopCalTask failed, taskId={}, {}", task.getId(), reason);
        // The result is reloaded here because callers do not pass it in.
        OperatorResult result = operatorResultService.queryByRequestId(task.getResultRequestId());
        if (result != null) {
            result.setStatus(OperatorResultStatus.FAIL.getStatus());
            operatorResultService.updateResult(result);
        }
        task.setTaskStatus(OperatorResultStatus.FAIL.getStatus());
        task.setUpdateTime(new Date());
        sopCalTaskMapper.updateByPrimaryKey(task);
    }

    /** Tells the SOP side that the calculation under the task's result request id is done. */
    private void notifyDone(SopCalTask task) {
        // A callback error is only logged. The task stays FINISH and is not notified again from
        // here.
        try {
            sopTaskExecuteService.calculateDone(task.getResultRequestId());
        } catch (Exception e) {
            log.error("calculateDone with error, taskId={}", task.getId(), e);
        }
    }

    private static boolean isLive(SopCalTask task) {
        // A missing task and a deleted one are treated the same.
        return task != null && !Boolean.TRUE.equals(task.getIsDeleted());
    }
}
