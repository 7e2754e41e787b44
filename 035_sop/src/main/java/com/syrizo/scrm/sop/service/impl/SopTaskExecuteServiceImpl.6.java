package com.syrizo.scrm.sop.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.enums.SopTemplateTaskTypeEnum;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.dal.marketing.dto.sop.SopFinalCustomerBatchUpdateDto;
import com.syrizo.scrm.dal.marketing.entity.SopFinalCustomer;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimes;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimesTask;
import com.syrizo.scrm.dal.marketing.mapper.SopFinalCustomerMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesTaskMapper;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SopTaskExecuteServiceImpl implements SopTaskExecuteService {

    private static final Logger log = LoggerFactory.getLogger(SopTaskExecuteServiceImpl.class);

    @Value("${marketing.sop.advanceJob.taskDetailFeatureSeconds}")
    private Integer taskDetailFeatureSeconds;

    @Resource
    private SopMapper sopMapper;

    @Resource
    private SopTemplateTimesMapper sopTemplateTimesMapper;

    @Resource
    private SopTemplateTimesTaskMapper sopTemplateTimesTaskMapper;

    @Resource
    private SopFinalCustomerMapper sopFinalCustomerMapper;

    @Resource
    private SopTaskDetailMapper sopTaskDetailMapper;

    @Autowired
    private DistributedLock lock;

    @Override
    public void executeTasksInAdvance(Long sopId) {
        Date now = new Date();
        // The window reaches forward by the configured number of seconds, so details whose run
        // time falls up to that far in the future are picked up now and created ahead of time.
        DateTime endExecuteTime = DateUtil.offsetSecond(now, taskDetailFeatureSeconds);
        log.info("executeTasksInAdvance start,now:{},endExecuteTime:{}", now, endExecuteTime);

        // Only details still waiting to execute are fetched, and the caller's sopId narrows the
        // query. The later status checks rely on this filter.
        List<SopTaskDetail> sopTaskDetails = sopTaskDetailMapper.selectByStatusAndLessThanRunTime(TaskRunStatusEnum.WAIT_EXECUTE.getStatus(), endExecuteTime, sopId);
        if (CollectionUtils.isEmpty(sopTaskDetails)) {
            log.info("executeTasksInAdvance end,sopTaskDetails is empty,endExecuteTime:{}", endExecuteTime);
            return;
        }
        // The details are grouped by SOP so the enabled check and the recent-update check each run
        // once per SOP instead of once per detail.
        Set<Long> sopIds = new HashSet<>();
        Map<Long, Set<Long>> sopAndUserMap = new HashMap<>();

        for (SopTaskDetail sopTaskDetail : sopTaskDetails) {
            sopIds.add(sopTaskDetail.getSopId());
            Set<Long> userIds = sopAndUserMap.getOrDefault(sopTaskDetail.getSopId(), new HashSet<>());
            userIds.add(sopTaskDetail.getUserId());
            sopAndUserMap.put(sopTaskDetail.getSopId(), userIds);
        }
        //启用的SOP
        Set<Long> enableSopIds = sopMapper.selectSopIdByIsEnable(1, sopIds);


        Map<Long, Set<Long>> existNewSopUserMap = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : sopAndUserMap.entrySet()) {
            Set<Long> userIds = existRecentUpdateSopUsers(entry.getKey(), entry.getValue());
            if (CollectionUtils.isNotEmpty(userIds)) {
                existNewSopUserMap.put(entry.getKey(), userIds);
            }
        }
        Map<Long, MutablePair<Boolean, SopTemplateTimesTask>> templateTimesTaskMap = new HashMap<>();

        Map<Long, MutablePair<Boolean, SopTemplateTimes>> templateTimesMap = new HashMap<>();

        Map<String, List<SopTaskDetail>> smsRunTimeMobilesMap = new HashMap<>();

        Map<String, List<SopTaskDetail>> batchAddFriendRunTimeMobilesMap = new HashMap<>();

        Map<String, List<SopTaskDetail>> manualCallRunTimeMobilesMap = new HashMap<>();

        Map<String, List<SopTaskDetail>> groupSendDetailMap = new HashMap<>();

        for (SopTaskDetail sopTaskDetail : sopTaskDetails) {
            log.info("executeTasksInAdvance,sopTaskDetail:{}", sopTaskDetail);
            if (!enableSopIds.contains(sopTaskDetail.getSopId())) {
                log.info("executeTasksInAdvance,sopTaskDetailId:{},SOP\u5df2\u7981\u7528", sopTaskDetail.getId());
                delSopTaskDetail(sopTaskDetail, now);
                continue;
            }
            // A user in this map also belongs to a recently updated SOP, so that user's pending
            // details in this SOP are dropped instead of being created alongside the newer SOP.
            Set<Long> existNewSopUserIds = existNewSopUserMap.get(sopTaskDetail.getSopId());
            if (CollectionUtils.isNotEmpty(existNewSopUserIds) && existNewSopUserIds.contains(sopTaskDetail.getUserId())) {
                log.info("executeTasksInAdvance,sopTaskDetailId:{},\u5458\u5de5\u5b58\u5728\u65b0\u521b\u5efa\u7684SOP\u4e2d", sopTaskDetail.getId());
                delSopTaskDetail(sopTaskDetail, now);
                continue;
            }

            MutablePair<Boolean, SopTemplateTimesTask> timesTaskMutablePair =
                    templateTimesTaskMap.get(sopTaskDetail.getSopTaskTemplateTimesTaskId());
            // The Boolean in each cached pair means "missing or deleted". A cached true skips the
            // database and deletes the detail, so every detail that shares one template times task
            // costs at most one lookup per run.
            if (timesTaskMutablePair != null && timesTaskMutablePair.getLeft()) {
                log.info("executeTasksInAdvance,sopTaskDetailId:{},\u6a21\u677f\u6b21\u6570\u4efb\u52a1\u4e0d\u5b58\u5728\u6216\u5df2\u5220\u9664", sopTaskDetail.getId());

                delSopTaskDetail(sopTaskDetail, now);
                continue;
            }

            SopTemplateTimesTask sopTemplateTimesTask;
            if (timesTaskMutablePair == null) {
                SopTemplateTimesTask select = new SopTemplateTimesTask();
                select.setIsDeleted(0);
                select.setId(sopTaskDetail.getSopTaskTemplateTimesTaskId());
                sopTemplateTimesTask = sopTemplateTimesTaskMapper.selectOne(select);

                // The lookup result is cached even when it is null, so later details pointing at
                // the same deleted task are discarded without querying again.
                timesTaskMutablePair = MutablePair.of(sopTemplateTimesTask == null, sopTemplateTimesTask);
                templateTimesTaskMap.put(sopTaskDetail.getSopTaskTemplateTimesTaskId(), timesTaskMutablePair);
                if (sopTemplateTimesTask == null) {
                    log.info("executeTasksInAdvance,sopTaskDetailId:{},\u6a21\u677f\u6b21\u6570\u4efb\u52a1\u4e0d\u5b58\u5728\u6216\u5df2\u5220\u9664", sopTaskDetail.getId());
                    delSopTaskDetail(sopTaskDetail, now);
                    continue;
                }
            } else {
                sopTemplateTimesTask = timesTaskMutablePair.getRight();
            }

            // This is the same negative-caching scheme one level up, keyed by template times id,
            // so the lookup of the parent times record is shared across its tasks.
            MutablePair<Boolean, SopTemplateTimes> timesMutablePair = templateTimesMap.get(sopTemplateTimesTask.getTemplateTimesId());
            if (timesMutablePair != null && timesMutablePair.getLeft()) {
                log.info("executeTasksInAdvance,sopTaskDetailId:{},\u6a21\u677f\u6b21\u6570\u4e0d\u5b58\u5728\u6216\u5df2\u5220\u9664", sopTaskDetail.getId());
                delSopTaskDetail(sopTaskDetail, now);
                continue;
            }

            SopTemplateTimes sopTemplateTimes;
            if (timesMutablePair == null) {
                SopTemplateTimes select = new SopTemplateTimes();
                select.setIsDeleted(0);
                select.setId(sopTemplateTimesTask.getTemplateTimesId());
                sopTemplateTimes = sopTemplateTimesMapper.selectOne(select);
                timesMutablePair = MutablePair.of(sopTemplateTimes == null, sopTemplateTimes);
                templateTimesMap.put(sopTemplateTimesTask.getTemplateTimesId(), timesMutablePair);
                if (sopTemplateTimes == null) {
                    log.info("executeTasksInAdvance,sopTaskDetailId:{},\u6a21\u677f\u6b21\u6570\u4e0d\u5b58\u5728\u6216\u5df2\u5220\u9664", sopTaskDetail.getId());
                    delSopTaskDetail(sopTaskDetail, now);
                    continue;
                }
            } else {
                sopTemplateTimes = timesMutablePair.getRight();
            }

            // Compares the template times' current sort with the step stored on the detail when it
            // was planned; if the steps were reordered after planning, the stale detail is deleted
            // rather than run at the wrong stage. getSort() is compared with equals against an
            // int, so a null sort would throw here.
            if (!sopTemplateTimes.getSort().equals(sopTaskDetail.getTmpStep().intValue())) {
                log.info("executeTasksInAdvance,sopTaskDetailId:{},\u6a21\u677f\u6b21\u6570\u987a\u5e8f\u6539\u53d8\u4e86,tmpStep:{},timesSort:{}", sopTaskDetail.getId(), sopTaskDetail.getTmpStep(), sopTemplateTimes.getSort());
                delSopTaskDetail(sopTaskDetail, now);
                continue;
            }

            Date runTime = sopTaskDetail.getRunTime();
            String runTimeString = DateUtil.format(runTime, "yyyy-MM-dd HH:mm:ss");


            //按任务类型把任务明细分组，同组的明细一起创建任务
            Integer taskType = sopTaskDetail.getTaskType();
            // These four type checks are independent ifs, not else-ifs, so a detail whose type
            // matches none of them is silently left in its current state. A detail is only grouped
            // after passing every check above.
            if (taskType == SopTemplateTaskTypeEnum.SMS.getValue()) {
                // Details sharing run time, bizId, times task and content become one SMS task. For
                // example, three customers scheduled at "2024-01-01 09:00:00" for the same task
                // and content land in one list.
                String key = runTimeString + "$" + sopTaskDetail.getBizId() + "$" + sopTaskDetail.getSopTaskTemplateTimesTaskId() + "$" + sopTaskDetail.getSopContentId();
                List<SopTaskDetail> mobiles = smsRunTimeMobilesMap.getOrDefault(key, new ArrayList<>());
                mobiles.add(sopTaskDetail);
                smsRunTimeMobilesMap.put(key, mobiles);
            }

            if (taskType == SopTemplateTaskTypeEnum.BATCH_ADD_FRIEND.getValue()) {
                // The batch-add-friend key leaves out run time, so details for the same task, VIP
                // flag, biz, SOP and content are merged even when their run times differ.
                String key = sopTaskDetail.getSopTaskTemplateTimesTaskId() + "$" + sopTaskDetail.getIsVip() + "$" + sopTaskDetail.getBizId() + "$" + sopTaskDetail.getSopId() + "$" + sopTaskDetail.getSopContentId();
                List<SopTaskDetail> mobiles = batchAddFriendRunTimeMobilesMap.getOrDefault(key, new ArrayList<>());
                mobiles.add(sopTaskDetail);
                batchAddFriendRunTimeMobilesMap.put(key, mobiles);
            }

            if (taskType == SopTemplateTaskTypeEnum.MANUAL_CALL.getValue()) {
                String key = runTimeString + "$" + sopTaskDetail.getBizId() + "$" + sopTaskDetail.getSopTaskTemplateTimesTaskId() + "$" + sopTaskDetail.getSopContentId() + "$" + sopTaskDetail.getSopId();
                List<SopTaskDetail> mobiles = manualCallRunTimeMobilesMap.getOrDefault(key, new ArrayList<>());
                mobiles.add(sopTaskDetail);
                manualCallRunTimeMobilesMap.put(key, mobiles);
            }

            if (taskType == SopTemplateTaskTypeEnum.WEWORK_GROUP_SEND.getValue()) {
                String key = runTimeString + "$" + sopTaskDetail.getBizId() + "$" + sopTaskDetail.getSopTaskTemplateTimesTaskId() + "$" + sopTaskDetail.getIsVip() + "$" + sopTaskDetail.getSopContentId();
                List<SopTaskDetail> details = groupSendDetailMap.getOrDefault(key, new ArrayList<>());
                details.add(sopTaskDetail);
                groupSendDetailMap.put(key, details);
            }
        }

        List<SopFinalCustomerBatchUpdateDto> batchUpdateDtos = new ArrayList<>();
        // Each task type is created in its own try block, so a failure in one type is logged and
        // the other types still run. Update DTOs from a failed type are simply not collected.
        if (!smsRunTimeMobilesMap.isEmpty()) {
            try {
                List<SopFinalCustomerBatchUpdateDto> updateDtos = createSmsTask(smsRunTimeMobilesMap);
                batchUpdateDtos.addAll(updateDtos);
            } catch (Exception e) {
                log.error("executeTasksInAdvance,createSmsTask error", e);
            }
        }

        if (!batchAddFriendRunTimeMobilesMap.isEmpty()) {
            try {
                List<SopFinalCustomerBatchUpdateDto> updateDtos = createBatchAddFriendTask(batchAddFriendRunTimeMobilesMap);
                batchUpdateDtos.addAll(updateDtos);

            } catch (Exception e) {
                log.error("executeTasksInAdvance,createBatchAddFriendTask error", e);
            }
        }

        if (!manualCallRunTimeMobilesMap.isEmpty()) {
            try {
                List<SopFinalCustomerBatchUpdateDto> updateDtos = createManualCallTask(manualCallRunTimeMobilesMap);
                batchUpdateDtos.addAll(updateDtos);
            } catch (Exception e) {

                log.error("executeTasksInAdvance,createManualCallTask error", e);
            }
        }

        if (!groupSendDetailMap.isEmpty()) {
            try {
                List<SopFinalCustomerBatchUpdateDto> updateDtos = createWeworkGroupSend(groupSendDetailMap);
                batchUpdateDtos.addAll(updateDtos);
            } catch (Exception e) {
                log.error("executeTasksInAdvance,createWeworkGroupSend error", e);
            }
        }
        // Customer steps are advanced only after all task creation has been attempted, and only
        // from the DTOs returned by the creators that succeeded.
        try {
            updateFinalCustomerStepWhenCreated(batchUpdateDtos);
        } catch (Exception e) {
            log.error("executeTasksInAdvance,updateFinalCustomerStepWhenCreated error", e);
        }

    }

    /**
     * 当前阶段的任务全部执行后更新客户步骤
     *
     * @param batchUpdateDtos 待更新的客户步骤
     */
    private void updateFinalCustomerStepWhenCreated(List<SopFinalCustomerBatchUpdateDto> batchUpdateDtos) {
        log.info("updateFinalCustomerStepWhenCreated,batchUpdateDtos:{}", batchUpdateDtos.size());
        Set<String> keys = new HashSet<>();
        for (SopFinalCustomerBatchUpdateDto batchUpdateDto : batchUpdateDtos) {
            // The key dedupes repeated DTOs within one call and also names the distributed lock,
            // so concurrent runs for the same customer and stage are serialized.
            String key = batchUpdateDto.getCustomerId() + "$" + batchUpdateDto.getUserId() + "$" + batchUpdateDto.getSopTaskTemplateTimesId() + "$" + batchUpdateDto.getSopContentId() + "$" + batchUpdateDto.getSopId();
            log.info("updateFinalCustomerStepWhenCreated,key:{},batchUpdateDto:{}", key, batchUpdateDto);
            // Only the first DTO for each key is processed; later duplicates are skipped before
            // any lock is taken.
            if (keys.contains(key)) {
                log.info("updateFinalCustomerStepWhenCreated,key:{},contains key", key);
                continue;
            }
            keys.add(key);
            try {
                lock.lock(key);
                SopTaskDetail select = new SopTaskDetail();
                select.setUserId(batchUpdateDto.getUserId());
                select.setCustomerNum(batchUpdateDto.getCustomerId());
                select.setSopTaskTemplateTimesId(batchUpdateDto.getSopTaskTemplateTimesId());
                select.setSopContentId(batchUpdateDto.getSopContentId());
                select.setSopId(batchUpdateDto.getSopId());
                select.setIsDeleted(0);

                List<SopTaskDetail> sopTaskDetails = sopTaskDetailMapper.select(select);
                if (CollectionUtils.isEmpty(sopTaskDetails)) {
                    log.info("updateFinalCustomerStepWhenCreated,key:{},sopTaskDetails isEmpty", key);
                    // A continue inside the try still runs the finally block, so the lock is
                    // always released.
                    continue;
                }

                // The stage counts as done only if no detail remains in the waiting state; any
                // other status counts as executed.
                boolean allExecute = sopTaskDetails.stream().allMatch(x -> TaskRunStatusEnum.WAIT_EXECUTE.getStatus() != x.getRunStatus());
                if (!allExecute) {
                    log.info("updateFinalCustomerStepWhenCreated,key:{},allExecute:{}", key, false);
                    continue;
                }

                SopTemplateTimesTask selectTask = new SopTemplateTimesTask();
                selectTask.setIsDeleted(0);
                selectTask.setTemplateTimesId(batchUpdateDto.getSopTaskTemplateTimesId());
                List<SopTemplateTimesTask> sopTemplateTimesTasks = sopTemplateTimesTaskMapper.select(selectTask);
                if (CollectionUtils.isEmpty(sopTemplateTimesTasks)) {
                    log.info("updateFinalCustomerStepWhenCreated,key:{},\u901a\u8fc7\u6a21\u677f\u6b21\u6570id\u67e5\u8be2\u6b21\u6570\u4efb\u52a1\u4e3a\u7a7a", key);
                    continue;
                }

                Set<Long> taskIds = sopTemplateTimesTasks.stream().map(SopTemplateTimesTask::getId).collect(Collectors.toSet());
                Set<Long> executedTaskIds = sopTaskDetails.stream().map(SopTaskDetail::getSopTaskTemplateTimesTaskId).collect(Collectors.toSet());

                // Any template task id left after removing the ids that have details means part of
                // the stage was never scheduled for this customer, so the step is not advanced
                // yet.
                taskIds.removeAll(executedTaskIds);
                if (!CollectionUtils.isEmpty(taskIds)) {
                    log.info("updateFinalCustomerStepWhenCreated,key:{},\u5f53\u524d\u5ba2\u6237\u5728\u5f53\u524dSOP\u9636\u6bb5\u5bf9\u5e94\u7684\u4efb\u52a1\u6b21\u6570\u6ca1\u6709\u5168\u90e8\u6267\u884c\u5b8c\u6bd5,taskIds:{},executedTaskIds:{}", key, taskIds, executedTaskIds);
                    continue;
                }

                SopFinalCustomer selectCustomer = new SopFinalCustomer();
                selectCustomer.setIsDeleted(0);
                selectCustomer.setCustomerId(batchUpdateDto.getCustomerId());
                selectCustomer.setUserId(batchUpdateDto.getUserId());
                selectCustomer.setSopContentId(batchUpdateDto.getSopContentId());
                selectCustomer.setSopId(batchUpdateDto.getSopId());
                List<SopFinalCustomer> finalCustomers = sopFinalCustomerMapper.select(selectCustomer);
                if (CollectionUtils.isEmpty(finalCustomers)) {
                    log.info("updateFinalCustomerStepWhenCreated,key:{},SopFinalCustomer isEmpty", key);
                    continue;
                }


                // Only the first matching final-customer row is logged; the update itself goes
                // through the DTO, not this row.
                SopFinalCustomer sopFinalCustomer = finalCustomers.get(0);

                log.info("updateFinalCustomerStepWhenCreated,key:{},sopFinalCustomer:{},\u66f4\u65b0\u5ba2\u6237tmpStep", key, sopFinalCustomer);
                sopFinalCustomerMapper.batchUpdateStep(Collections.singletonList(batchUpdateDto));

            } catch (Exception e) {
                // A failure for one key is logged at info level and the loop moves on to the next
                // key.
                log.info("updateFinalCustomerStepWhenCreated, error", e);
            } finally {
                lock.unlock(key);
            }
        }

    }
}
