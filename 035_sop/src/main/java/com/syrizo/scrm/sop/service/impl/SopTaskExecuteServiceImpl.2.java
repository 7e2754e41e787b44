package com.syrizo.scrm.sop.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.sop.SopRemindType;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.entity.SopFinalCustomer;
import com.syrizo.scrm.dal.marketing.entity.SopStageCalculate;
import com.syrizo.scrm.dal.marketing.entity.SopTaskScanLog;
import com.syrizo.scrm.dal.marketing.mapper.SopFinalCustomerMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopStageCalculateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskScanLogMapper;
import com.syrizo.scrm.remind.dto.req.AddSopRemindDto;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.sop.dto.CallSopCalcTaskReq;
import com.syrizo.scrm.sop.dto.NextExecuteTaskDto;
import com.syrizo.scrm.sop.enums.CalculateStatusEnum;
import com.syrizo.scrm.sop.service.SopCalTaskService;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SopTaskExecuteServiceImpl implements SopTaskExecuteService {

    private static final Logger log = LoggerFactory.getLogger(SopTaskExecuteServiceImpl.class);

    @Resource
    private SopStageCalculateMapper sopStageCalculateMapper;

    @Resource
    private SopFinalCustomerMapper sopFinalCustomerMapper;

    @Resource
    private SopTaskScanLogMapper sopTaskScanLogMapper;

    @Resource
    private IdGen idGen;

    @Resource
    private RemindService remindService;

    @Resource
    private SopCalTaskService sopCalTaskService;

    /**
    * 无模板提醒
    */
    private void insertRemindByNoTemplate(SopContent sopContent, Set<Long> sopUserIds,String executeDay) {
        Long sopContentId = sopContent.getId();
        Long sopId = sopContent.getSopId();
        Long bizId = sopContent.getBizId();
        log.info("insertRemindByNoTemplate,sopId:{},sopContentId:{},sopUserIds:{}",sopId,sopContentId,sopUserIds);
        List<SopFinalCustomer> sopFinalCustomerList = sopFinalCustomerMapper.selectBySopIdAndSopContentIdAndUserIds(sopId, sopContentId, sopUserIds);
        // With no filtered customers, nothing is created.
        if(CollectionUtils.isEmpty(sopFinalCustomerList)){
            log.info("insertRemindByNoTemplate,sopId:{},sopContentId:{},筛选出的客户为空",sopId,sopContentId);
            return;
        }
        //提醒时间是：提醒执行日期+提醒时分秒拼接
        String remindTimeHMSString = sopContent.getRemindTime();
        // The reminder fires at the execution day joined with the content's time of day. For
        // example, "09:30:00" becomes 09:30 on executeDay. executeDay must be yyyy-MM-dd.
        DateTime remindTime = DateUtil.parse(executeDay + " " + remindTimeHMSString, "yyyy-MM-dd HH:mm:ss");
        List<AddSopRemindDto> remindList = new ArrayList<>();
        // 生成公共 main_num
        String sopRemindMainNum = idGen.getNum();
        for (SopFinalCustomer sopFinalCustomer : sopFinalCustomerList) {
            AddSopRemindDto dto = new AddSopRemindDto();
            dto.setBizId(bizId);
            dto.setRemindTime(remindTime);
            dto.setUserId(sopFinalCustomer.getUserId());
            dto.setCustomerId(sopFinalCustomer.getCustomerId());
            dto.setCustomerType(sopFinalCustomer.getCustomerType());
            dto.setMainNum(sopRemindMainNum);
            dto.setRemindContent(sopContent.getRemindContent());
            dto.setRemindType(SopRemindType.NO_TEMPLATE.getValue());//无模板提醒
            dto.setSopId(sopId);
            remindList.add(dto);
        }
        // The list is never empty here because the customer list was not empty.
        if(CollectionUtils.isNotEmpty(remindList)){
            remindService.addSopRemind(remindList);
        }
    }

    private List<NextExecuteTaskDto> judgeNextExecuteTaskAlreadyHandled(List<NextExecuteTaskDto> nextExecuteTaskDtos, Long sopId, Long sopContentId) {
        log.info("judgeNextExecuteTaskAlreadyHandled,sopId:{},sopContentId:{},nextExecuteTaskDtos:{}",sopId,sopContentId,nextExecuteTaskDtos);
        Map<String, NextExecuteTaskDto> map = new HashMap<>();
        for (NextExecuteTaskDto nextExecuteTaskDto : nextExecuteTaskDtos) {
            // The key joins the four fields that identify one scheduled run. Entries with equal
            // keys collapse to the last one, so duplicates in the input are returned once.
            String key = nextExecuteTaskDto.getTemplateTimesId() + "$" + nextExecuteTaskDto.getTaskUpdateTime() + "$" + nextExecuteTaskDto.getExecuteTime() + "$" + nextExecuteTaskDto.getTemplateTimesTaskId();
            map.put(key,nextExecuteTaskDto);
        }
        for (NextExecuteTaskDto nextExecuteTaskDto : nextExecuteTaskDtos) {
            String key = nextExecuteTaskDto.getTemplateTimesId() + "$" + nextExecuteTaskDto.getTaskUpdateTime() + "$" + nextExecuteTaskDto.getExecuteTime() + "$" + nextExecuteTaskDto.getTemplateTimesTaskId();
            SopTaskScanLog select = new SopTaskScanLog();
            select.setSopContentId(sopContentId);
            select.setSopTaskTemplateTimesId(nextExecuteTaskDto.getTemplateTimesId());
            select.setSopTaskTemplateTimesUpdateTime(nextExecuteTaskDto.getTaskUpdateTime());
            select.setRunTime(nextExecuteTaskDto.getExecuteTime());
            select.setSopTaskTemplateTimesTaskId(nextExecuteTaskDto.getTemplateTimesTaskId());
            // All five fields must match for a row to count. The same task with a newer update
            // time or another run time is therefore treated as not yet handled.
            SopTaskScanLog sopTaskScanLog = sopTaskScanLogMapper.selectOne(select);
            if(sopTaskScanLog != null){
                log.info("judgeNextExecuteTaskAlreadyHandled,sopId:{},sopContentId:{},当前要执行的任务被之前的定时任务处理过,tmpTimesId:{},tmpTimesUpdateTime:{},runTime:{}",sopId,sopContentId,nextExecuteTaskDto.getTemplateTimesId(),nextExecuteTaskDto.getTaskUpdateTime(),nextExecuteTaskDto.getExecuteTime());
                map.remove(key);
            }
        }
        // The result follows HashMap order, not input order. Callers must not rely on the position
        // of a task.
        return new ArrayList<>(map.values());
    }


    /**
    * 提前执行任务，筛选客户未计算完毕时创建计算任务
    */
    private void executeTaskInAdvance(Sop sop, SopContent sopContent,
                                         List<NextExecuteTaskDto> nextExecuteTaskDtos,
                                         boolean allStageCustomerCalculateDone,
                                         List<SopContent> sopContents,
                                         Set<Long> sopUserIds) {
        log.info("executeTaskInAdvance,sopId:{},sopContentId:{},allStageCustomerCalculateDone:{},nextExecuteTaskDtos:{}",sop.getId(), sopContent.getId(),allStageCustomerCalculateDone,nextExecuteTaskDtos);
        // toMap throws on a duplicate content id or a null content.
        Map<Long, SopContent> sopContentIdMap = sopContents.stream().collect(Collectors.toMap(SopContent::getId, Function.identity()));
        Integer sopType = sop.getSopType();
        // Only types 0 (dynamic) and 1 (static) are handled; any other value does nothing. A null
        // type fails on unboxing.
        if(sopType == 0){
            //动态标签的SOP
            if(!allStageCustomerCalculateDone){
                //如果全部阶段的圈客未计算完毕，则本次调用算子计算引擎计算
                log.info("executeTaskInAdvance,sopId:{},sopContentId:{},动态SOP筛选客户未计算",sop.getId(), sopContent.getId());
                // Failures are logged and swallowed so the caller continues with other contents.
                try {
                    createCalculateTask(sop.getBizId(),sopContentIdMap,null,nextExecuteTaskDtos, sopContent.getId(),"");
                } catch (Exception e) {
                    log.error("executeTaskInAdvance,sopId:{},sopContentId:{},创建圈客计算任务异常",sop.getId(),sopContent.getId(),e);
                }
            }else{
                //动态标签的SOP如果筛选客户计算完毕，需要立马提前执行
                try {
                    insertSopTaskDetailInAdvance(sop, sopContent, nextExecuteTaskDtos, sopUserIds, true);
                } catch (Exception e) {
                   log.error("executeTaskInAdvance,sopId:{},sopContentId:{},insertSopTaskDetailInAdvance error",sop.getId(),sopContent.getId(),e);
                }
            }
        }else if(sopType ==1){
            //静态标签的SOP
            //查看第一次筛选第一个阶段的客户是否计算完毕,使用这个客户能否来计算这次要执行的SOP
            SopStageCalculate staticSopFirstCalculate = sopStageCalculateMapper.selectStaticSopFirstCalculate(sop.getId(), sop.getUpdateTime(), CalculateStatusEnum.CAL_USED.getStatus());
            log.info("executeTaskInAdvance,sopId:{},sopContentId:{},第一次筛选第一阶段的客户是否计算完毕:{}",sop.getId(),sopContent.getId(),staticSopFirstCalculate);
            // A static SOP whose first calculation is not finished gets neither a calculation nor
            // an advance execution in this pass.
            if (staticSopFirstCalculate != null) {
                //第一次筛选第一阶段的客户计算完毕,可以用于本次SOP TASK the sopContent执行的筛选条件
                if(allStageCustomerCalculateDone){
                    try {
                        insertSopTaskDetailInAdvance(sop, sopContent, nextExecuteTaskDtos, sopUserIds, true);
                    } catch (Exception e) {
                        log.error("executeTaskInAdvance,sopId:{},sopContentId:{},insertSopTaskDetailInAdvance error",sop.getId(),sopContent.getId(),e);
                    }
                }else{
                    //如果第一次筛选第一阶段的客户计算完毕,但是此次客户筛选的sopContent，客户未计算完毕,则不提前执行，而是创建计算任务
                    log.info("executeTaskInAdvance,sopId:{},sopContentId:{},静态SOP第一次筛选第一个阶段的客户计算完毕,本次接下来要执行的任务筛选客户未计算",sop.getId(),sopContent.getId());
                    try {
                        // The calculation is chained to the first calculation of the static SOP.
                        createCalculateTask(sop.getBizId(),sopContentIdMap,staticSopFirstCalculate.getId(),nextExecuteTaskDtos, sopContent.getId(),"");
                    } catch (Exception e) {
                        log.error("executeTaskInAdvance,sopId:{},sopContentId:{},创建圈客计算任务异常",sop.getId(),sopContent.getId(),e);
                    }
                }
            }
        }
    }

    /**
    * 创建主子任务
    */
    @Transactional(rollbackFor = Exception.class)
    void createCalculateTask(Long bizId,Map<Long, SopContent> sopContentIdMap,Long staticSopFirstCalculateId,List<NextExecuteTaskDto> nextExecuteTaskDtos, Long sopContentId,String executeDay) {
        log.info("createCalculateTask,sopContentId:{},staticSopFirstCalculateId:{},executeDay:{}",sopContentId,staticSopFirstCalculateId,executeDay);
        String preRequestId = null;
        // For a static SOP, the first calculation's result request id is passed on so the engine
        // computes from that first customer set. For a dynamic SOP, it stays null.
        if(staticSopFirstCalculateId != null){
            SopStageCalculate sopStageCalculate = sopStageCalculateMapper.selectByPrimaryKey(staticSopFirstCalculateId);
            preRequestId = sopStageCalculate != null ? sopStageCalculate.getResultRequestId() : null;
        }
        List<SopStageCalculate> insertCalculateList = new ArrayList<>();
        Date now = new Date();
        SopContent currentSopContent = sopContentIdMap.get(sopContentId);
        // The current content's request is made first. Its id becomes the main id that every
        // sibling row points to.
        String mainReqId = reqCreateCalculateTask(bizId, sopContentId, preRequestId);
        // If the main request fails, the method returns before any row is written. Neither
        // calculation rows nor scan logs exist for this attempt.
        if(StringUtils.isBlank(mainReqId)){
            log.error("createCalculateTask,sopContentId:{},创建主计算任务失败,本次调用算子计算引擎跳过",sopContentId);
            return;
        }
        // The main row's main request id is its own request id. The task list is stored as a JSON
        // snapshot so it can be executed once the calculation finishes.
        SopStageCalculate insertMainCalculate = buildSopStageCalculate(now, bizId, currentSopContent.getSopId(), sopContentId, mainReqId, JSONObject.toJSONString(nextExecuteTaskDtos), mainReqId, currentSopContent.getStageSeq(),0);
        insertCalculateList.add(insertMainCalculate);

        List<SopTaskScanLog> insertScanLogList = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(nextExecuteTaskDtos)){
            for (NextExecuteTaskDto nextExecuteTaskDto : nextExecuteTaskDtos) {
                SopTaskScanLog insertScanLog = new SopTaskScanLog();
                insertScanLog.setBizId(bizId);
                insertScanLog.setSopId(currentSopContent.getSopId());
                insertScanLog.setSopContentId(sopContentId);
                insertScanLog.setSopTaskTemplateId(nextExecuteTaskDto.getTemplateId());
                insertScanLog.setSopTaskTemplateTimesId(nextExecuteTaskDto.getTemplateTimesId());
                insertScanLog.setSopTaskTemplateTimesTaskId(nextExecuteTaskDto.getTemplateTimesTaskId());
                insertScanLog.setSopTaskTemplateTimesUpdateTime(nextExecuteTaskDto.getTaskUpdateTime());
                insertScanLog.setRunTime(nextExecuteTaskDto.getExecuteTime());
                insertScanLog.setCreateTime(now);
                insertScanLogList.add(insertScanLog);
            }
        }else{
            String remindTimeHMSString = currentSopContent.getRemindTime();
            // This needs executeDay as yyyy-MM-dd and remindTime as HH:mm:ss. For example,
            // executeDay in that form plus "09:30:00" parses to 09:30 on that day. A blank or
            // malformed value makes the parse throw.
            DateTime remindTime = DateUtil.parse(executeDay + " " + remindTimeHMSString, "yyyy-MM-dd HH:mm:ss");
            SopTaskScanLog insert = new SopTaskScanLog();
            insert.setBizId(bizId);
            insert.setSopId(currentSopContent.getSopId());
            insert.setSopContentId(sopContentId);
            insert.setSopTaskTemplateId(-1L);
            insert.setSopTaskTemplateTimesId(-1L);
            insert.setSopTaskTemplateTimesTaskId(-1L);
            insert.setSopTaskTemplateTimesUpdateTime(remindTime);
            insert.setRunTime(remindTime);
            insert.setCreateTime(new Date());
            insertScanLogList.add(insert);
        }
        // Every other content of the SOP also gets a calculation row under the same main id.
        // Together they form one main task with its sub tasks.
        for (Map.Entry<Long, SopContent> entry : sopContentIdMap.entrySet()) {
            Long contentId = entry.getKey();
            if(contentId.equals(sopContentId)){
                //跳过当前sopContent，其主计算任务已创建
                continue;
            }
            SopContent sopContent = entry.getValue();
            String reqId = reqCreateCalculateTask(bizId, contentId, preRequestId);
            //其他sopContent圈客任务创建失败，直接抛异常回滚
            if(StringUtils.isBlank(reqId)){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"创建计算任务失败");
            }
            SopStageCalculate insertCalculate = buildSopStageCalculate(now, bizId, sopContent.getSopId(), contentId, reqId, JSONObject.toJSONString(nextExecuteTaskDtos), mainReqId, sopContent.getStageSeq(),0);
            insertCalculateList.add(insertCalculate);
        }
        // This list always holds at least the main row here, so the batch insert always runs.
        if(CollectionUtils.isNotEmpty(insertCalculateList)){
            sopStageCalculateMapper.batchInsert(insertCalculateList);
        }
        if(CollectionUtils.isNotEmpty(insertScanLogList)){
            sopTaskScanLogMapper.batchInsert(insertScanLogList);
        }
    }

    /**
     * Every row starts as in calculation and not deleted. Its status changes once the engine
     * reports a result.
     */
    private SopStageCalculate buildSopStageCalculate(Date now, Long bizId, Long sopId, Long sopContentId, String reqId, String snapshotContent,String mainReqId,Long stageSeq,Integer isStaticSopFirstCalculate) {
        SopStageCalculate insertCalculate = new SopStageCalculate();
        insertCalculate.setBizId(bizId);
        insertCalculate.setSopId(sopId);
        insertCalculate.setSopContentId(sopContentId);
        insertCalculate.setResultRequestId(reqId);
        insertCalculate.setStatus(CalculateStatusEnum.IN_CAL.getStatus());
        insertCalculate.setCreateTime(now);
        insertCalculate.setUpdateTime(now);
        insertCalculate.setIsDeleted(0);
        insertCalculate.setSnapshotContent(snapshotContent);
        insertCalculate.setMainResultRequestId(mainReqId);
        insertCalculate.setStageSeq(stageSeq);
        insertCalculate.setIsStaticSopFirstCalculate(isStaticSopFirstCalculate);
        return insertCalculate;
    }

    /**
    * 请求计算任务，失败时最多尝试3次
    */
    private String reqCreateCalculateTask(Long bizId, Long sopContentId,String preRequestId) {
        CallSopCalcTaskReq req = new CallSopCalcTaskReq();
        req.setBizId(bizId);
        req.setSopContentId(sopContentId);
        // The previous request id is only sent when present, so dynamic SOPs start a fresh
        // calculation.
        if(StringUtils.isNotBlank(preRequestId)){
            req.setPreRequestId(preRequestId);
        }
        // Up to three calls are made back to back with no pause. Only an exception triggers
        // another attempt. A blank id that is returned normally goes straight back to the caller.
        int tryTimes = 3;
        while (tryTimes > 0) {
            try {
                return sopCalTaskService.callSopCalTask(req);
            } catch (Exception e) {
                tryTimes--;
                log.error("reqCreateCalculateTask,sopContentId:{},tryTimes:{},callSopCalTask error",sopContentId,tryTimes,e);
            }
        }
        // Null is returned only after all three attempts threw. Callers treat a blank result as
        // failure.
        return null;
    }
}
