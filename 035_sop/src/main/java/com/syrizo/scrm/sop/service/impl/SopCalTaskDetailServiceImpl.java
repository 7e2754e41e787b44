/*
 * Manages SopCalTaskDetail rows through the mapper and runs a retry sweep that brings detail
 * statuses in line with the operator result store. retrySopCalTaskDetail first re-dispatches
 * WAITING details. It then copies finished statuses from OperatorResultService onto EXECUTING
 * details and updates their tasks. Finally it re-dispatches the remaining executing details whose
 * results count as zombies. Seq numbers order the details of a task: queryLatestNeedMergeDetail
 * starts after the last handled detail, and ifTaskFinish compares the task's last detail id with
 * the detail of highest seq.
 */
package com.syrizo.scrm.sop.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.dal.marketing.entity.SopCalTask;
import com.syrizo.scrm.dal.marketing.entity.SopCalTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.SopCalTaskDetailMapper;
import com.syrizo.scrm.sop.service.OperatorEngineService;
import com.syrizo.scrm.sop.service.OperatorResultService;
import com.syrizo.scrm.sop.service.SopCalTaskDetailService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SopCalTaskDetailServiceImpl implements SopCalTaskDetailService {

    private static final Logger log = LoggerFactory.getLogger(SopCalTaskDetailServiceImpl.class);

    @Autowired
    private SopCalTaskDetailMapper sopCalTaskDetailMapper;

    @Autowired
    private OperatorEngineService operatorEngineService;

    @Autowired
    private OperatorResultService operatorResultService;

    /**
     * 把任务分配给算子后，如果超时zombieInvokeGap时间还未回调，就当作是僵尸数据处理
     */
    @Value("${sopCalTaskDetail.zombieInvokeGap:120000}")
    private Long zombieInvokeGap;


    @Override
    public void batchInsertDetail(List<SopCalTaskDetail> list) {
        log.info("batchInsertDetail size={}", CollectionUtils.size(list));
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        sopCalTaskDetailMapper.batchInsert(list);
    }

    @Override
    public SopCalTaskDetail queryById(Long id) {
        Preconditions.checkArgument(Objects.nonNull(id), "id is null");
        return sopCalTaskDetailMapper.selectByPrimaryKey(id);
    }

    @Override
    public void updateDetail(SopCalTaskDetail detail) {
        log.info("updateDetail with detail={}", detail);
        sopCalTaskDetailMapper.updateByPrimaryKey(detail);
    }

    @Override
    public SopCalTaskDetail queryByRequestId(String requestId) {
        log.info("queryByRequestId with requestId={}", requestId);
        Preconditions.checkArgument(StringUtils.isNotBlank(requestId), "requestId is null or empty");
        return sopCalTaskDetailMapper.queryByRequestId(requestId);
    }

    @Override
    public SopCalTaskDetail queryLatestNeedMergeDetail(Long taskId, Long lastTaskDetailId) {
        log.info("queryLatestNeedMergeDetail with taskId={}, lastTaskDetailId={}", taskId, lastTaskDetailId);
        Preconditions.checkArgument(Objects.nonNull(taskId), "taskId is null");
        // Without a last detail the search starts at seq 0; otherwise one past it, e.g. last
        // detail seq 3 gives seq 4.
        Integer seq = 0;
        if (Objects.nonNull(lastTaskDetailId)) {
            SopCalTaskDetail detail = sopCalTaskDetailMapper.selectByPrimaryKey(lastTaskDetailId);
            seq = detail.getSeq() + 1;
        }
        return sopCalTaskDetailMapper.queryLatestNeedMergeDetail(taskId, seq);
    }

    @Override
    public boolean ifTaskFinish(SopCalTask task) {
        // A missing or logically deleted task is never reported as finished.
        if (Objects.isNull(task) || task.getIsDeleted()) {
            return false;
        }
        Long maxSeqDetailId = sopCalTaskDetailMapper.queryIdByTaskIdMaxSeq(task.getId());
        // Finished means the task's last handled detail is the one with the highest seq for that
        // task.
        return Objects.equals(task.getLastTaskDetailId(), maxSeqDetailId);
    }

    @Override
    public void retrySopCalTaskDetail() {
        log.info("retrySopCalTaskDetail start");
        // Each WAITING detail is handed to callConditionOperator by id.
        List<SopCalTaskDetail> details = sopCalTaskDetailMapper.queryByStatus(Lists.newArrayList(OperatorResultStatus.WAITING.getStatus()), false, 10);
        if (CollectionUtils.isNotEmpty(details)) {
            log.info("waiting sopCalTaskDetail size={}", details.size());
            for (SopCalTaskDetail detail : details) {
                operatorEngineService.callConditionOperator(detail.getId());
            }
        }

        List<SopCalTaskDetail> executingDetails = sopCalTaskDetailMapper.queryByStatus(Lists.newArrayList(OperatorResultStatus.EXECUTING.getStatus()), true, null);
        // Details without a request id cannot be looked up in the result store and are skipped.
        List<String> requestIds = executingDetails.stream().map(detail -> detail.getResultRequestId())
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
        // queryByRequestIds can return null; the isNotEmpty check below covers that case as well
        // as an empty list.
        List<OperatorResult> finishedRequest = operatorResultService.queryByRequestIds(requestIds);
        if (CollectionUtils.isNotEmpty(finishedRequest)) {
            // Details with a blank request id are left out; of two sharing a request id the first is kept.
            Map<String, SopCalTaskDetail> detailMap = executingDetails.stream()
                    .filter(detail -> StringUtils.isNotBlank(detail.getResultRequestId()))
                    .collect(Collectors.toMap(detail -> detail.getResultRequestId(), detail -> detail, (first, second) -> first));
            for (OperatorResult item : finishedRequest) {
                // The finished results come from a search by these same request ids, so each one
                // maps back to a detail here.
                SopCalTaskDetail detail = detailMap.get(item.getRequestId());
                detail.setStatus(item.getStatus());
                sopCalTaskDetailMapper.updateByPrimaryKey(detail);
                // Runs after the detail row is saved with its new status.
                operatorEngineService.updateTask(detail.getTaskId());
            }
            Set<String> finishedRequestIdSet = finishedRequest.stream().map(item -> item.getRequestId())
                    .collect(Collectors.toSet());
            // Finished details are removed so the zombie check below only sees work still running.
            executingDetails = executingDetails.stream()
                    .filter(detail -> !finishedRequestIdSet.contains(detail.getResultRequestId()))
                    .collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(executingDetails)) {
            log.info("executing sopCalTaskDetail is empty");
            return;
        }
        // On a duplicate request id the first detail id is kept, matching detailMap above.
        Map<String, Long> requestId2DetailId = executingDetails.stream()
                .filter(detail -> StringUtils.isNotBlank(detail.getResultRequestId()))
                .collect(Collectors.toMap(SopCalTaskDetail::getResultRequestId,SopCalTaskDetail::getId, (first, second) -> first));
        if (MapUtils.isEmpty(requestId2DetailId)) {
            log.info("requestId2DetailId is empty");
            return;
        }
        // With the default gap of 120000 ms, results still executing and not updated in the last
        // two minutes count as zombies.
        List<String> zombieRequestIds = operatorResultService.queryZombieRequestId(requestId2DetailId.keySet(),
                System.currentTimeMillis() - zombieInvokeGap);
        if (CollectionUtils.isNotEmpty(zombieRequestIds)) {
            // Each zombie request id is mapped back to its detail id and that detail is dispatched
            // again.
            zombieRequestIds.stream().map(requestId -> requestId2DetailId.get(requestId))
                    .forEach(detailId -> operatorEngineService.callConditionOperator(detailId));
        }
        log.info("retrySopCalTaskDetail end");
    }

    @Override
    public void logicDelete(Long taskId) {
        log.info("logicDelete with taskId={}", taskId);
        // Marks every detail of the task as deleted rather than removing rows.
        sopCalTaskDetailMapper.logicDeleteByTaskId(taskId);
    }
}
