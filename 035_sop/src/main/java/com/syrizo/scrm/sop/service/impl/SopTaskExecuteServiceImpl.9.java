package com.syrizo.scrm.sop.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.entity.SopFinalCustomer;
import com.syrizo.scrm.dal.marketing.entity.SopStageCalculate;
import com.syrizo.scrm.dal.marketing.entity.SopTaskScanLog;
import com.syrizo.scrm.dal.marketing.entity.SopTemplate;
import com.syrizo.scrm.dal.marketing.entity.SopUser;
import com.syrizo.scrm.dal.marketing.mapper.SopContentMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopFinalCustomerMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopStageCalculateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskScanLogMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateMapper;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.sop.dto.NextExecuteTaskDto;
import com.syrizo.scrm.sop.enums.CalculateStatusEnum;
import com.syrizo.scrm.sop.service.SopCalTaskService;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SopTaskExecuteServiceImpl implements SopTaskExecuteService {

    private static final Logger log = LoggerFactory.getLogger(SopTaskExecuteServiceImpl.class);

    @Value("${marketing.sop.advanceJob.calculateNormalExpendSeconds}")
    private Integer calculateNormalExpendSeconds;

    @Resource
    private SopMapper sopMapper;
    @Resource
    private SopContentMapper sopContentMapper;
    @Resource
    private SopTemplateMapper sopTemplateMapper;
    @Resource
    private SopStageCalculateMapper sopStageCalculateMapper;
    @Resource
    private SopFinalCustomerMapper sopFinalCustomerMapper;
    @Resource
    private SopTaskDetailMapper sopTaskDetailMapper;
    @Resource
    private SopTaskScanLogMapper sopTaskScanLogMapper;
    @Resource
    private RemindService remindService;
    @Resource
    private SopCalTaskService sopCalTaskService;

    /**
     * Bounded pool with a queue of 10; when all threads and the queue are busy, CallerRunsPolicy
     * runs the task on the submitting thread, so a burst of submissions slows the caller instead
     * of being rejected.
     */
    private final ExecutorService sopTaskExeService = new ThreadPoolExecutor(size, size*2, 10L,
            TimeUnit.SECONDS, new LinkedBlockingDeque<>(10),
            new NamedThreadFactory("sopTaskExeService"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    @Override
    public void startWhenSopEnabled(Long sopId) {
        log.info("startWhenSopEnabled,sopId:{}", sopId);
        Sop sop = sopMapper.selectByPrimaryKey(sopId);
        if (sop == null) {
            log.error("startWhenSopEnabled,sopId:{},sop不存在", sopId);
            return;
        }
        // Type 1 is handled as a static SOP: only the first-stage content (stageSeq 0, not
        // deleted) starts a calculation. Any other type goes straight to doBusinessBySop.
        if (sop.getSopType() == 1) {
            try {
                SopContent select = new SopContent();
                select.setSopId(sopId);
                select.setStageSeq(0L);
                select.setIsDeleted(0);
                SopContent sopContent = sopContentMapper.selectOne(select);
                calculateByStaticSop(sop.getId(), sop.getBizId(), sopContent, null);
            } catch (Exception e) {
                log.error("startWhenSopEnabled,sopId:{},calculateByStaticSop error", sopId, e);
            }
        } else {
            try {
                doBusinessBySop(sop, false, null, null);
            } catch (Exception e) {
                log.error("startWhenSopEnabled, doBusinessBySop error", e);
            }
        }
    }
    /**
     * Starts the main calculation for a static SOP and records it. When no users are passed in,
     * they are queried from the SOP. It does nothing if there are no users, no content, or no
     * request id is returned.
     */
    private void calculateByStaticSop(Long sopId, Long bizId, SopContent sopContent, List<SopUser> sopUsers) {
        log.info("calculateByStaticSop,sopId:{},bizId:{}", sopId, bizId);
        Set<Long> sopUserIds;
        if (CollectionUtils.isEmpty(sopUsers)) {
            sopUserIds = querySopUsers(sopId);
        } else {
            sopUserIds = sopUsers.stream().map(SopUser::getUserId).collect(Collectors.toSet());
        }
        if (CollectionUtils.isEmpty(sopUserIds)) {
            log.info("calculateByStaticSop,sopId:{},SOP执行员工为空", sopId);
            return;
        }
        if (sopContent == null) {
            log.info("calculateByStaticSop,sopId:{},sopContent is null", sopId);
            return;
        }
        String mainReqId = reqCreateCalculateTask(bizId, sopContent.getId(), null);
        if (StringUtils.isBlank(mainReqId)) {
            log.error("calculateByStaticSop,sopId:{},创建主计算任务失败", sopId);
            return;
        }
        // The main record uses mainReqId as both its own request id and its batch request id, and
        // the last argument 1 marks it as the static SOP's first calculation, which the retry scan
        // checks.
        SopStageCalculate insertCalculate = buildSopStageCalculate(new Date(), bizId, sopContent.getSopId(),
                sopContent.getId(), mainReqId, null, mainReqId, sopContent.getStageSeq(), 1);
        sopStageCalculateMapper.insertSelective(insertCalculate);
    }

    @Override
    public void doBusinessWhenSopCreated(Sop sop,
                                         List<SopUser> sopUsers, SopContent sopContent) {
        Long sopId = sop.getId();
        log.info("doBusinessWhenSopCreated,sopId:{}", sopId);
        if (CollectionUtils.isEmpty(sopUsers)) {
            log.info("doBusinessWhenSopCreated,sopId:{},sop员工为空", sopId);
            return;
        }
        //删除当前sop员工待执行的任务和客户旅程
        Set<Long> userIds = sopUsers.stream().map(SopUser::getUserId).collect(Collectors.toSet());
        Set<Long> taskDetailIds = sopTaskDetailMapper.selectIdsBySopIdAndStatusAndUserIds(TaskRunStatusEnum.WAIT_EXECUTE.getStatus(), sopId, userIds);
        if (CollectionUtils.isNotEmpty(taskDetailIds)) {
            log.info("doBusinessWhenSopCreated,sopId:{},员工存在新创建的SOP中,userIds:{},将待发送的任务删除,taskDetailIds:{}", sopId, userIds, taskDetailIds);
            sopTaskDetailMapper.batchDelByIds(taskDetailIds);
        }
        Set<Long> finalCustomerIds = sopFinalCustomerMapper.selectIdsBySopIdAndUserIds(sopId, userIds);
        if (CollectionUtils.isNotEmpty(finalCustomerIds)) {
            log.info("doBusinessWhenSopCreated,sopId:{},员工存在新创建的SOP中,userIds:{},将旧SOP的sopFinalCustomer删除,finalCustomerIds:{}", sopId, userIds, finalCustomerIds);
            sopFinalCustomerMapper.batchDelByIds(finalCustomerIds);
        }
        // A reminder cleanup failure is only logged, so the static calculation below still starts.
        try {
            remindService.delSopRemindByUserIds(sopContent.getBizId(), userIds);
        } catch (Exception e) {
            log.error("doBusinessWhenSopCreated,sopId:{},delSopRemindByUserIds error", sopId, e);
        }
        // Only static SOPs start a calculation at creation time; other types do no more here.
        if (sop.getSopType() == 1) {
            try {
                calculateByStaticSop(sopId, sop.getBizId(), sopContent, sopUsers);
            } catch (Exception e) {
                log.error("doBusinessWhenSopCreated,sopId:{},calculateByStaticSop error", sopId, e);
            }
        }
    }

    /**
     * SOP模板内容变更后，删除计算中的计算任务和待执行的任务，并对关联的已启用SOP重新执行判断逻辑。
     * @param tmpId 修改的模板id
     */
    @Override
    public void doBusinessWhenSopTemplateEdit(Long tmpId) {
        log.info("doBusinessWhenSopTemplateEdit,tmpId:{}", tmpId);
        SopTemplate sopTemplate = sopTemplateMapper.selectByPrimaryKey(tmpId);
        if (sopTemplate == null) {
            log.error("doBusinessWhenSopTemplateEdit,tmpId:{},sop模板不存在", tmpId);
            return;
        }
        SopContent selectContent = new SopContent();
        selectContent.setIsDeleted(0);
        selectContent.setSopTmpId(sopTemplate.getId());
        List<SopContent> sopContents = sopContentMapper.select(selectContent);
        if(CollectionUtils.isEmpty(sopContents)) {
            log.info("doBusinessWhenSopTemplateEdit,tmpId:{},模板未被SOP关联", tmpId);
            return;
        }
        //待更新并判断sop的sopIdContentMap<sopId, sopContentId>
        Map<Long, Long> sopIdContentMap = new HashMap<>();
        Set<Long> sopContentIds = sopContents.stream().map(SopContent::getId).collect(Collectors.toSet());
        for (SopContent sopContent : sopContents) {
            sopContentIds.add(sopContent.getId());
            sopIdContentMap.put(sopContent.getSopId(), sopContent.getId());
        }
        //计算中的计算任务更新为已删除
        List<Long> calculateIds = sopStageCalculateMapper.selectIdBySopContentIdsAndStatus(sopContentIds, CalculateStatusEnum.IN_CAL.getStatus());
        if (CollectionUtils.isNotEmpty(calculateIds)) {
            sopStageCalculateMapper.batchDelByIds(calculateIds);
            log.info("doBusinessWhenSopTemplateEdit,tmpId:{},计算中的计算任务更新为已删除:{}", tmpId, calculateIds);
        }
        // Never true once sopContents is non-empty, because every content adds an entry.
        if (sopIdContentMap.isEmpty()) {
            return;
        }
        //删除当前SOP模板关联的SOP待执行的任务
        Set<Long> taskDetailIds = sopTaskDetailMapper.selectIdsBySopIdAndStatusAndTmpIdAndContentId(TaskRunStatusEnum.WAIT_EXECUTE.getStatus(), tmpId, sopContentIds);
        if(CollectionUtils.isNotEmpty(taskDetailIds)) {
            sopTaskDetailMapper.batchDelByIds(taskDetailIds);
            log.info("doBusinessWhenSopTemplateEdit,tmpId:{},当前SOP模板关联的SOP待执行的任务:{}", tmpId, taskDetailIds);
        }
        for (Map.Entry<Long, Long> entry : sopIdContentMap.entrySet()) {
            // Each affected SOP is rerun on the pool, so this method returns before the reruns
            // finish. Disabled or missing SOPs are skipped, and their scan logs are cleared first
            // so the rerun is not skipped as already scanned.
            this.sopTaskExeService.submit(() -> {
                Long sopId = entry.getKey();
                Sop sop = sopMapper.selectByPrimaryKey(sopId);
                if (sop == null || sop.getIsEnable() == 0) {
                    return;
                }
                SopTaskScanLog delLog = new SopTaskScanLog();
                delLog.setSopId(sop.getId());
                sopTaskScanLogMapper.delete(delLog);
                try {
                    doBusinessBySop(sop, false, entry.getValue(), null);
                } catch (Exception e) {
                    log.error("doBusinessWhenSopTemplateEdit, doBusinessBySop error", e);
                }
            });
        }
    }

    @Override
    public void continueExecuteWhenOccurError(){
        Date now = new Date();
        DateTime startCreateTime = DateUtil.offsetHour(now, -1);
        // The scan window runs from one hour ago up to calculateNormalExpendSeconds ago. With 300
        // configured and now at 12:00:00, main records created between 11:00:00 and 11:55:00 are
        // picked up, so calculations still inside their normal run time are left alone.
        DateTime endCreateTime = DateUtil.offsetSecond(now, -calculateNormalExpendSeconds);
        log.info("continueExecuteWhenOccurError,start,now:{},startCreateTime:{},endCreateTime:{}", now, startCreateTime, endCreateTime);
        List<SopStageCalculate> sopStageCalculates = sopStageCalculateMapper.selectMainRecordByStatusAndCreateTime(CalculateStatusEnum.IN_CAL.getStatus(), startCreateTime, endCreateTime);
        if (CollectionUtils.isEmpty(sopStageCalculates)) {
            log.info("continueExecuteWhenOccurError,end,now:{}", now);
            return;
        }
        // Each main record is handled on its own; a failure is logged and the loop moves on, so
        // one broken batch does not block the others.
        for (SopStageCalculate mainSopStageCalculate : sopStageCalculates) {
            try {
                handleByMainCalculate(mainSopStageCalculate);
            } catch (Exception e) {
                log.error("continueExecuteWhenOccurError,now:{},handleByMainCalculate error", now, e);
            }
        }
    }

    @Transactional(rollbackFor = Exception.class)
    void handleByMainCalculate(SopStageCalculate mainSopStageCalculate) {
        log.info("handleByMainCalculate,mainSopStageCalculateId:{}", mainSopStageCalculate.getId());
        Long sopId = mainSopStageCalculate.getSopId();
        Sop sop = sopMapper.selectByPrimaryKey(sopId);
        if (sop == null || sop.getIsEnable() == 0) {
            log.info("handleByMainCalculate,mainSopStageCalculateId:{},sop不存在或已禁用,sopId:{}", mainSopStageCalculate.getId(), sopId);
            return;
        }
        //静态SOP第一次筛选第一个阶段客户的计算，完成后状态改为计算使用
        if (mainSopStageCalculate.getIsStaticSopFirstCalculate() == 1 && sop.getIsEnable() == 1) {
            log.info("handleByMainCalculate,mainSopStageCalculateId:{},当前计算是静态SOP第一次筛选第一个阶段客户的计算", mainSopStageCalculate.getId());
            OperatorResultStatus operatorResultStatus = sopCalTaskService.queryStatus(mainSopStageCalculate.getResultRequestId());
            // Any status other than FINISH returns without changing the record, so it stays IN_CAL
            // and is retried on a later scan while it is still inside the time window.
            if (!OperatorResultStatus.FINISH.equals(operatorResultStatus)) {
                log.info("handleByMainCalculate,mainSopStageCalculateId:{},当前计算是静态SOP第一次筛选第一个阶段客户的计算,但计算结果不是成功operatorResultStatus:{}", mainSopStageCalculate.getId(), operatorResultStatus.getDesc());
                return;
            }
            try {
                doBusinessBySop(sop, false, mainSopStageCalculate.getSopContentId(), null);
                // The status moves to CAL_USED only after doBusinessBySop returns without
                // throwing; on an exception the record stays IN_CAL and can be picked up again.
                sopStageCalculateMapper.batchUpdateStatusByIds(Collections.singletonList(mainSopStageCalculate.getId()), CalculateStatusEnum.CAL_USED.getStatus());
            } catch (Exception e) {
                log.error("handleByMainCalculate,mainSopStageCalculateId:{},doBusinessBySop error", mainSopStageCalculate.getId(), e);
            }
            return;
        }
        // Loads every calculation record tied to this main record's request id, which forms one
        // batch. The map is keyed by request id, so two records sharing a request id keep only the
        // last one read.
        List<SopStageCalculate> allSopStageCalculate = sopStageCalculateMapper.selectByMainRecord(mainSopStageCalculate.getResultRequestId());
        Map<String, SopStageCalculate> allCalculateMap = new HashMap<>();
        Set<Long> allCalculateIds = new HashSet<>();
        Set<String> allCalculateReqIds = new HashSet<>();
        for (SopStageCalculate sopStageCalculate : allSopStageCalculate) {
            allCalculateMap.put(sopStageCalculate.getResultRequestId(), sopStageCalculate);
            allCalculateIds.add(sopStageCalculate.getId());
            allCalculateReqIds.add(sopStageCalculate.getResultRequestId());
        }
        //校验当前批的计算全部完成
        for (String calculateReqId : allCalculateReqIds) {
            OperatorResultStatus operatorResultStatus = sopCalTaskService.queryStatus(calculateReqId);
            if (!OperatorResultStatus.FINISH.equals(operatorResultStatus)) {
                log.info("handleByMainCalculate,mainSopStageCalculateId:{},当前批的计算还有未完成的,calculateReqId:{}",
                        mainSopStageCalculate.getId(), calculateReqId);
                return;
            }
        }
        // A failure while merging results returns before the status update, so the whole batch
        // stays IN_CAL and is retried.
        try {
            handleCalculateRes(allCalculateMap, mainSopStageCalculate);
        } catch (Exception e) {
            log.error("handleByMainCalculate,mainSopStageCalculateId:{},handleCalculateRes error", mainSopStageCalculate.getId(), e);
            return;
        }
        //全部计算任务状态更新为已结果使用
        sopStageCalculateMapper.batchUpdateStatusByIds(allCalculateIds, CalculateStatusEnum.CAL_USED.getStatus());
        //处理正常的执行
        try {
            // The snapshot stored on the main record is parsed as the list of next tasks to
            // execute, and the flag true tells doBusinessBySop that fresh calculation results are
            // available.
            doBusinessBySop(sop, true, mainSopStageCalculate.getSopContentId(),
                    JSONObject.parseArray(mainSopStageCalculate.getSnapshotContent(), NextExecuteTaskDto.class));
        } catch (Exception e) {
            log.error("handleByMainCalculate,mainSopStageCalculateId:{},doBusinessBySop error", mainSopStageCalculate.getId(), e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "执行SOP判断逻辑异常");
        }
    }

    /**
     * 逐个处理当前批次各reqId的计算结果，并按客户旅程阶段优先级整理客户数据，任一步失败时抛出业务异常。
     */
    private void handleCalculateRes(Map<String, SopStageCalculate> allCalculateMap, SopStageCalculate mainSopStageCalculate) {
        log.info("handleCalculateRes,mainSopStageCalculateId:{}", mainSopStageCalculate.getId());
        for (String reqId : allCalculateMap.keySet()) {
            SopStageCalculate sopStageCalculate = allCalculateMap.get(reqId);
            List<SopFinalCustomer> currentSopFinalCustomerList;
            try {
                currentSopFinalCustomerList= handleCalculateByReqId(reqId, sopStageCalculate.getSopId(), sopStageCalculate.getSopContentId());
            } catch (Exception e) {
                log.error("handleCalculateRes,mainSopStageCalculateId:{},handleCalculateByReqId error", mainSopStageCalculate.getId(), e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "通过reqId查询计算结果异常,reqId:"+reqId);
            }
            try {
                // Drops the same customers from lower-priority stages, so a customer ends up in
                // only one stage.
                delLowerStageSeqFinalCustomers(sopStageCalculate, currentSopFinalCustomerList);
            } catch (Exception e) {
                log.error("handleCalculateRes,mainSopStageCalculateId:{},delLowerStageSeqFinalCustomers error",
                        mainSopStageCalculate.getId(), e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "处理客户旅程阶段优先级数据异常,reqId:"+reqId);
            }
            try {
                // Drops customers from the current result when they already sit in a
                // higher-priority stage.
                delCurrentCustomersWhenCustomerInHigherStage(sopStageCalculate, currentSopFinalCustomerList);
            } catch (Exception e) {
                log.error("handleCalculateRes,mainSopStageCalculateId:{},delCurrentCustomersWhenCustomerInHigherStage error",
                        mainSopStageCalculate.getId(), e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "处理客户旅程阶段优先级数据异常,reqId:"+reqId);
            }
        }
    }

}
