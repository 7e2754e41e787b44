/*
 * Starts and tracks SOP calculation tasks. callSopCalTask may first save the request's customer
 * list as a pre-result. It then saves a fresh WAITING result under a new request id, filled from
 * the converted pre-result when there is one. Next it inserts a task row that links both ids and
 * hands the task id to the engine on an IO thread pool. splitTaskDetail turns the task's content
 * conditions into ordered detail rows, retrySopCalTask restarts WAITING tasks, and queryStatus
 * maps a result request id back to its task's status.
 */
package com.syrizo.scrm.sop.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.dto.OperatorResultItemDto;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.common.utils.ThreadTools;
import com.syrizo.scrm.dal.marketing.entity.SopCalTask;
import com.syrizo.scrm.dal.marketing.entity.SopCalTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.SopCondition;
import com.syrizo.scrm.dal.marketing.mapper.SopCalTaskMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopConditionMapper;
import com.syrizo.scrm.sop.dto.CallSopCalcTaskReq;
import com.syrizo.scrm.sop.dto.CustomerItem;
import com.syrizo.scrm.sop.service.OperatorConvertService;
import com.syrizo.scrm.sop.service.OperatorEngineService;
import com.syrizo.scrm.sop.service.OperatorResultService;
import com.syrizo.scrm.sop.service.SopCalTaskService;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SopCalTaskServiceImpl implements SopCalTaskService {
    private static final Logger log = LoggerFactory.getLogger(SopCalTaskServiceImpl.class);

    @Autowired
    private SopCalTaskMapper sopCalTaskMapper;
    @Autowired
    private OperatorResultService operatorResultService;
    @Autowired
    private OperatorEngineService operatorEngineService;
    @Autowired
    private SopConditionMapper sopConditionMapper;
    @Autowired
    private OperatorConvertService operatorConvertService;

    @Override
    public String callSopCalTask(CallSopCalcTaskReq req) {
        log.info("callSopCalTask with req={}", req);
        req.validate();
        // 合并查询的结果集预生成
        String preRequestId = null;
        // A non-empty customer list takes precedence: if a preRequestId is also supplied, it is
        // ignored and replaced by a newly generated one.
        if (CollectionUtils.isNotEmpty(req.getCustomerList())) {
            // Ids are random UUIDs with the dashes removed, giving 32 hex characters.
            preRequestId = UUID.randomUUID().toString().replace("-", "");
            OperatorResult result = buildEmptyResult(req.getBizId(), preRequestId);
            for (CustomerItem customer : req.getCustomerList()) {
                OperatorResultItemDto item = new OperatorResultItemDto();
                item.setCustomerId(customer.getCustomerId());
                result.getList().add(item);
            }
            // The stored result holds one customer id type; the first customer's type is taken.
            result.setCustomerType(req.getCustomerList().iterator().next().getCustomerType());
            result.setMemberType(OperatorResultMemberType.NOT_USE.getType());
            // Saved first so that queryByRequestId below can read it back like any other
            // pre-result.
            operatorResultService.saveResult(result);
        } else if (StringUtils.isNotBlank(req.getPreRequestId())) {
            preRequestId = req.getPreRequestId();
        }
        OperatorResult result = null;
        String requestId = UUID.randomUUID().toString().replace("-", "");
        result = buildEmptyResult(req.getBizId(), requestId);
        // With no customers and a blank preRequestId, the result keeps its empty list and the
        // task's preRequestId stays null.
        if (StringUtils.isNotBlank(preRequestId)) {
            OperatorResult preResult = operatorResultService.queryByRequestId(preRequestId);
            // The pre-result is converted to the requested result type before its list, member
            // type and customer type are copied over.
            preResult = operatorConvertService.resultConvert(preResult, req.getWantedResultType());
            result.setList(preResult.getList());
            result.setMemberType(preResult.getMemberType());
            result.setCustomerType(preResult.getCustomerType());
        }
        // The result row is saved before the task is inserted, so it already exists by the time
        // the task can be found or started.
        operatorResultService.saveResult(result);
        log.info("merge preRequest requestId={}, list size={}", result.getRequestId(), CollectionUtils.size(result.getList()));
        SopCalTask task = new SopCalTask();
        task.setBizId(req.getBizId());
        task.setTaskStatus(OperatorResultStatus.WAITING.getStatus());
        task.setCreateBy(-1L);
        task.setUpdateBy(-1L);
        task.setPreRequestId(preRequestId);
        task.setLastTaskDetailId(null);
        task.setSopContentId(req.getSopContentId());
        task.setResultRequestId(requestId);
        task.setCreateTime(new Date());
        task.setIsDeleted(false);
        task.setWantedResultType(req.getWantedResultType());
        task.setUpdateTime(new Date());
        sopCalTaskMapper.insert(task);
        // The engine runs asynchronously using the id read from the task after insert. Any
        // exception is only logged, so the caller still receives requestId and the task stays in
        // whatever status the engine left it.
        ThreadTools.getIoTaskThreadPool().submit(() -> {
            try {
                operatorEngineService.startTask(task.getId());
            } catch (Exception e) {
                log.error("startTask with error", e);
            }
        });
        return requestId;
    }

    /**
     * The list is a new mutable ArrayList so callers can append items. Both timestamps are set
     * from separate Date calls and status starts as WAITING.
     */
    private OperatorResult buildEmptyResult(Long bizId, String requestId) {
        OperatorResult result = new OperatorResult();
        result.setList(Lists.newArrayList());
        result.setBizId(bizId);
        result.setUpdateTime(new Date());
        result.setCreateTime(new Date());
        result.setRequestId(requestId);
        result.setStatus(OperatorResultStatus.WAITING.getStatus());
        return result;
    }

    @Override
    public List<SopCalTaskDetail> splitTaskDetail(Long taskId) {
        log.info("splitTaskDetail with taskId={}", taskId);
        SopCalTask sopCalTask = sopCalTaskMapper.selectByPrimaryKey(taskId);
        // A missing or soft-deleted task yields an empty list rather than an error, and so does
        // content with no conditions.
        if (Objects.isNull(sopCalTask) || sopCalTask.getIsDeleted()) {
            log.warn("sopCalTask not exists,taskId={}", taskId);
            return Lists.newArrayList();
        }
        List<SopCondition> conditions = sopConditionMapper.queryByContentId(sopCalTask.getSopContentId());
        if (CollectionUtils.isEmpty(conditions)) {
            return Lists.newArrayList();
        }
        List<SopCalTaskDetail> list = Lists.newArrayList();
        // seq follows the order the mapper returns conditions, starting at 0. For example, three
        // conditions get seq 0, 1 and 2.
        int seq = 0;
        for (SopCondition condition : conditions) {
            SopCalTaskDetail item = new SopCalTaskDetail();
            item.setUpdateTime(new Date());
            item.setCreateTime(new Date());
            item.setStatus(OperatorResultStatus.WAITING.getStatus());
            item.setUpdateBy(-1L);
            item.setCreateBy(-1L);
            item.setBizId(condition.getBizId());
            // Empty until a detail's own result is produced.
            item.setResultRequestId("");
            item.setTaskId(taskId);
            item.setIsDeleted(false);
            item.setSopConditionId(condition.getId());
            item.setSopContentId(sopCalTask.getSopContentId());
            item.setSeq(seq);
            list.add(item);
            seq++;
        }
        return list;
    }

    @Override
    public void retrySopCalTask() {
        log.info("retrySopCalTask start");
        List<SopCalTask> sopCalTasks = sopCalTaskMapper.queryTaskByStatus(OperatorResultStatus.WAITING.getStatus(), 8);
        if (CollectionUtils.isEmpty(sopCalTasks)) {
            log.info("not task need to retry");
            return;
        }
        for (SopCalTask sopCalTask : sopCalTasks) {
            operatorEngineService.startTask(sopCalTask.getId());
        }
        log.info("retrySopCalTask end");
    }

    @Override
    public OperatorResultStatus queryStatus(String requestId) {
        SopCalTask task = sopCalTaskMapper.queryByRequestId(requestId);
        if(Objects.isNull(task) || task.getIsDeleted()) {
            return null;
        }
        return OperatorResultStatus.getByStatus(task.getTaskStatus());
    }
}
