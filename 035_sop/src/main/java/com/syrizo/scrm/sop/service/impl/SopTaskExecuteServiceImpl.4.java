package com.syrizo.scrm.sop.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.entity.SopFinalCustomer;
import com.syrizo.scrm.dal.marketing.entity.SopStageCalculate;
import com.syrizo.scrm.dal.marketing.entity.SopTemplate;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimes;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimesTask;
import com.syrizo.scrm.dal.marketing.entity.SopUser;
import com.syrizo.scrm.dal.marketing.mapper.SopMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopStageCalculateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesTaskMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopUserMapper;
import com.syrizo.scrm.sop.dto.NextExecuteTaskDto;
import com.syrizo.scrm.sop.enums.CalculateStatusEnum;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;
import com.syrizo.scrm.vip.dto.enums.SystemParamName;

import java.util.ArrayList;
import java.util.Collection;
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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SopTaskExecuteServiceImpl implements SopTaskExecuteService {
    private static final Logger log = LoggerFactory.getLogger(SopTaskExecuteServiceImpl.class);

    @Value("${marketing.sop.advanceJob.includeFeatureTaskSeconds}")
    private Integer includeFeatureTaskSeconds;
    @Resource
    private SopMapper sopMapper;
    @Resource
    private SopTemplateMapper sopTemplateMapper;
    @Resource
    private SopTemplateTimesMapper sopTemplateTimesMapper;
    @Resource
    private SopTemplateTimesTaskMapper sopTemplateTimesTaskMapper;
    @Resource
    private SopUserMapper sopUserMapper;
    @Resource
    private SopStageCalculateMapper sopStageCalculateMapper;
    @Autowired
    private DistributedLock lock;
    @Resource
    private SettingService settingService;

    /**
     * Returns the enabled members of the SOP minus those who already count as members of a newer
     * SOP, so each member is acted on by one SOP at a time. An empty set means nobody is in scope.
     */
    private Set<Long> querySopUsers(Long sopId) {
        SopUser selectUsers = new SopUser();
        selectUsers.setIsDeleted(0);
        selectUsers.setSopId(sopId);
        List<SopUser> sopUserList = sopUserMapper.select(selectUsers);
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(sopUserList)) {
            return Collections.emptySet();
        }
        Set<Long> originUserIds = sopUserList.stream().map(SopUser::getUserId).collect(Collectors.toSet());
        Set<Long> newSopUserIds = existRecentUpdateSopUsers(sopId, originUserIds);
        if (CollectionUtils.isEmpty(newSopUserIds)) {
            return originUserIds;
        }
        log.info("querySopUsers,sopId:{},originUserIds:{},newSopUserIds:{}", sopId, originUserIds, newSopUserIds);
        // This changes the set built above, which is then returned.
        originUserIds.removeAll(newSopUserIds);
        return originUserIds;
    }

    /**
     * 查询当前成员中已经在其他较新的SOP中生效的成员.
     */
    private Set<Long> existRecentUpdateSopUsers(Long currentSopId, Collection<Long> currentUserIds) {
        if (currentSopId == null) {
            return Collections.emptySet();
        }
        if (CollectionUtils.isEmpty(currentUserIds)) {
            return Collections.emptySet();
        }
        log.info("existRecentUpdateSopUsers,currentSopId:{},currentUserIds:{}", currentSopId, currentUserIds);
        Sop sop = sopMapper.selectByPrimaryKey(currentSopId);
        if (sop == null) {
            return Collections.emptySet();
        }
        // Policy 1 compares SOP ids. Any other value, including the default 0, compares update
        // times with the other SOPs that share these members.
        Integer policy = settingService.getIntegerOrDefault(sop.getBizId(), SystemParamName.SOP_USER_EFFECTIVE_POLICY.getKey(), 0);
        if (policy != null && policy.equals(1)) {
            //按照SOP创建时间作为判断成员是否在当前SOP中生效
            log.info("existRecentUpdateSopUsers,currentSopId:{},按照SOP创建时间判断员工是否在当前SOP中生效", currentSopId);
            // With policy 1, a member counts as newer when they also belong to an SOP with a
            // larger id than this one.
            return sopUserMapper.selectByUserIdsAndGreaterThanSopId(sop.getId(), currentUserIds);
        } else {
            List<SopUser> sopUserList = sopUserMapper.selectUsersIsExistOtherSop(currentSopId, currentUserIds);
            if (CollectionUtils.isEmpty(sopUserList)) {
                log.info("existRecentUpdateSopUsers,currentSopId:{},当前员工是不在其他sop当中", currentSopId);
                return Collections.emptySet();
            }
            Set<Long> otherSopIds = new HashSet<>();
            Map<Long, Long> userSopMap = new HashMap<>();
            // If a member belongs to several other SOPs, the map keeps only the last SOP returned
            // for them. Only that SOP's update time is compared.
            sopUserList.forEach(sopUser -> {
                otherSopIds.add(sopUser.getSopId());
                userSopMap.put(sopUser.getUserId(), sopUser.getSopId());
            });
            Date currentSopUpdateTime = sop.getUpdateTime();
            Map<Long, Date> sopUpdateMap = sopMapper.queryUpdateTimeByIds(sop.getBizId(), otherSopIds);
            // If none of the other SOPs has an update time for this bizId, every member stays in
            // the current SOP.
            if (sopUpdateMap == null || sopUpdateMap.isEmpty()) {
                return Collections.emptySet();
            }
            Set<Long> existRecentUpdateSopUsers = new HashSet<>();
            for (Map.Entry<Long, Long> entry : userSopMap.entrySet()) {
                Long userId = entry.getKey();
                Long sopId = entry.getValue();
                Date sopUpdateTime = sopUpdateMap.get(sopId);
                // The comparison is strict. An equal update time leaves the member in the current
                // SOP, and so does a missing one.
                if (sopUpdateTime != null && sopUpdateTime.after(currentSopUpdateTime)) {
                    log.info("existRecentUpdateSopUsers,成员在其他SOP当中,currentSopId:{},userId:{},currentSopUpdateTime:{},newSopId:{},newSopUpdateTime:{}", currentSopId, userId, currentSopUpdateTime, sopId, sopUpdateTime);
                    existRecentUpdateSopUsers.add(userId);
                }
            }
            return existRecentUpdateSopUsers;
        }
    }

    /***
     * 判断当前模板的所有次数任务中是否存在需要执行的任务.
     * @return executeDay当天执行时间在当前时间到includeFeatureTaskSeconds秒之后之间的任务列表
     */
    private List<NextExecuteTaskDto> judgeHaveExecuteTask(Sop sop, SopContent sopContent, String executeDay) {
        log.info("judgeHaveExecuteTask,sopId:{},sopContentId:{},executeDay:{}", sop.getId(), sopContent.getId(), executeDay);
        Long sopTmpId = sopContent.getSopTmpId();
        SopTemplate selectSopTemplate = new SopTemplate();
        selectSopTemplate.setId(sopTmpId);
        selectSopTemplate.setIsDeleted(0);
        SopTemplate sopTemplate = sopTemplateMapper.selectOne(selectSopTemplate);
        if (sopTemplate == null) {
            log.info("judgeHaveExecuteTask,sopId:{},sopContentId:{},sopTmpId:{},旅程阶段设置的模板不存在或已删除", sop.getId(), sopContent.getId(), sopTmpId);
            return Collections.emptyList();
        }
        SopTemplateTimes selectTimes = new SopTemplateTimes();
        selectTimes.setTemplateId(sopTemplate.getId());
        selectTimes.setIsDeleted(0);
        List<SopTemplateTimes> sopTemplateTimesList = sopTemplateTimesMapper.select(selectTimes);
        if (CollectionUtils.isEmpty(sopTemplateTimesList)) {
            log.info("judgeHaveExecuteTask,sopId:{},sopContentId:{},sopTmpId:{},模板次数为空", sop.getId(), sopContent.getId(), sopTmpId);
            return Collections.emptyList();
        }
        Set<Long> timesIds = new HashSet<>();
        Map<Long, Integer> timesSortMap = new HashMap<>();
        // The maximum starts at 0, so if every sort value is negative the result is 0. On ties the
        // later row wins, with the same value.
        int timesMaxSort = 0;
        for (SopTemplateTimes sopTemplateTimes : sopTemplateTimesList) {
            timesIds.add(sopTemplateTimes.getId());
            timesSortMap.put(sopTemplateTimes.getId(), sopTemplateTimes.getSort());
            if (timesMaxSort <= sopTemplateTimes.getSort()) {
                timesMaxSort = sopTemplateTimes.getSort();
            }
        }
        List<SopTemplateTimesTask> sopTemplateTimesTaskList = sopTemplateTimesTaskMapper.selectByTmpIdAndTmpTimesIds(sopTemplate.getId(), timesIds);
        if (CollectionUtils.isEmpty(sopTemplateTimesTaskList)) {
            log.info("judgeHaveExecuteTask,sopId:{},sopContentId:{},sopTmpId:{},sopTmpTimesIds:{},模板次数任务为空", sop.getId(), sopContent.getId(), sopTmpId, timesIds);
            return Collections.emptyList();
        } else {
            List<NextExecuteTaskDto> resList = new ArrayList<>();
            Date now = new Date();
            for (SopTemplateTimesTask sopTemplateTimesTask : sopTemplateTimesTaskList) {
                Date taskTime = sopTemplateTimesTask.getTaskTime();
                // Only the time of day of taskTime is used. It is placed on executeDay, which must
                // be in yyyy-MM-dd form.
                String taskTimeString = DateUtil.format(taskTime, "HH:mm:ss");
                DateTime nowTaskTime = DateUtil.parse(executeDay + " " + taskTimeString, "yyyy-MM-dd HH:mm:ss");
                // The window runs from now to now plus includeFeatureTaskSeconds, and both ends
                // are included. For example, with now at 10:00:00 and 300 seconds, a task at
                // 10:05:00 is kept. A task at 09:59:59 or at 10:05:01 is skipped.
                DateTime includeEndTime = DateUtil.offsetSecond(now, includeFeatureTaskSeconds);
                log.info("judgeHaveExecuteTask,sopId:{},sopContentId:{},sopTmpId:{},tmpTimesTaskId:{},now:{},nowTaskTime:{},includeEndTime:{}", sop.getId(), sopContent.getId(), sopTmpId, sopTemplateTimesTask.getId(), now, nowTaskTime, includeEndTime);
                if (nowTaskTime.before(now) || nowTaskTime.after(includeEndTime)) {
                    continue;
                }
                NextExecuteTaskDto dto = new NextExecuteTaskDto();
                dto.setTemplateId(sopTemplateTimesTask.getTemplateId());
                dto.setTemplateTimesId(sopTemplateTimesTask.getTemplateTimesId());
                dto.setTemplateTimesTaskId(sopTemplateTimesTask.getId());
                dto.setTimesSort(timesSortMap.get(sopTemplateTimesTask.getTemplateTimesId()));
                dto.setTimesMaxSort(timesMaxSort);
                dto.setTaskUpdateTime(sopTemplateTimesTask.getUpdateTime());
                dto.setTaskType(sopTemplateTimesTask.getTaskType());
                dto.setContent(sopTemplateTimesTask.getContent());
                dto.setExecuteTime(nowTaskTime);
                // The expected completion time is also moved onto executeDay by its time of day.
                // It stays null when the template has none.
                Date expectCompleteTime = sopTemplateTimesTask.getExpectCompleteTime();
                if (expectCompleteTime != null) {
                    String expectCompleteTimeString = DateUtil.format(expectCompleteTime, "HH:mm:ss");
                    DateTime nowExpectCompleteTime = DateUtil.parse(executeDay + " " + expectCompleteTimeString, "yyyy-MM-dd HH:mm:ss");
                    dto.setExpectCompleteTime(nowExpectCompleteTime);
                }
                resList.add(dto);
            }
            return resList;
        }
    }

    @Override
    public void calculateDone(String requestId) {
        log.info("calculateDone,requestId:{}", requestId);
        if (StringUtils.isBlank(requestId)) {
            return;
        }
        SopStageCalculate select = new SopStageCalculate();
        select.setIsDeleted(0);
        select.setResultRequestId(requestId);
        SopStageCalculate sopStageCalculate = sopStageCalculateMapper.selectOne(select);
        if (sopStageCalculate == null) {
            log.info("calculateDone,requestId:{},通过reqId查询不到sopStageCalculate", requestId);
            return;
        }
        if (sopStageCalculate.getStatus().equals(CalculateStatusEnum.CAL_USED.getStatus())) {
            log.info("calculateDone,requestId:{},当前计算结果已经被使用", requestId);
            return;
        }
        SopStageCalculate selectByMainReqId = new SopStageCalculate();
        selectByMainReqId.setIsDeleted(0);
        selectByMainReqId.setMainResultRequestId(sopStageCalculate.getMainResultRequestId());
        // Every stage of one main request shares this key. This keeps the check of the other
        // stages' statuses and the status updates from interleaving.
        String lockKey = "calculateDone:" + sopStageCalculate.getMainResultRequestId();
        try {
            // 按主计算请求ID加分布式锁, 同一主计算任务的各阶段回调串行处理
            lock.lock(lockKey);
            List<SopStageCalculate> stageCalculateListByMainReqId = sopStageCalculateMapper.select(selectByMainReqId);
            Set<Long> allSopStageCalculateIds = new HashSet<>();
            //记录主流程对应的sopContentId
            Long mainSopContentId = null;
            for (SopStageCalculate stageCalculate : stageCalculateListByMainReqId) {
                allSopStageCalculateIds.add(stageCalculate.getId());
                // The main row is the one whose own request id equals the main request id. Its
                // content id is the one passed on to business handling.
                if (stageCalculate.getResultRequestId().equals(stageCalculate.getMainResultRequestId())) {
                    mainSopContentId = stageCalculate.getSopContentId();
                }
            }
            Long sopId = sopStageCalculate.getSopId();
            Long sopContentId = sopStageCalculate.getSopContentId();
            Sop sop = sopMapper.selectByPrimaryKey(sopId);
            if (sop == null) {
                log.error("calculateDone,requestId:{},sop不存在,sopId:{}", requestId, sopId);
                // A missing SOP or a disabled SOP closes every stage of this main request. This
                // stops their later callbacks from doing any work.
                sopStageCalculateMapper.batchUpdateStatusByIds(allSopStageCalculateIds, CalculateStatusEnum.CAL_USED.getStatus());
                return;
            }
            if (sop.getIsEnable() == 0) {
                log.info("calculateDone,requestId:{},SOP未启用", requestId);
                sopStageCalculateMapper.batchUpdateStatusByIds(allSopStageCalculateIds, CalculateStatusEnum.CAL_USED.getStatus());
                return;
            }
            //静态圈客SOP第一次计算第一个旅程阶段时不查询计算结果
            boolean calculateDone;
            // On the first static calculation nothing is read. calculateDone stays false, and
            // business handling still runs below with that flag.
            if (sopStageCalculate.getIsStaticSopFirstCalculate() == 1) {
                log.info("calculateDone,requestId:{},当前回调是静态圈客sop的第一次计算第一个旅程阶段的场景,当前不需要查询计算结果", requestId);
                calculateDone = false;
            } else {
                List<SopFinalCustomer> currentCalculateSopFinalCustomerList;
                //1.根据requestId处理当前阶段的圈客计算结果
                try {
                    currentCalculateSopFinalCustomerList = handleCalculateByReqId(requestId, sopId, sopContentId);
                } catch (Exception e) {
                    // A failure here returns without any status change, so this row stays open and
                    // the other stages cannot count it as done.
                    log.error("calculateDone,requestId:{},handleCalculateByReqId error", requestId);
                    return;
                }
                // An empty result still counts as a finished stage. It returns before the
                // completion check, so this callback never starts the business step.
                if (CollectionUtils.isEmpty(currentCalculateSopFinalCustomerList)) {
                    log.info("calculateDone,requestId:{},根据reqId查询结果并计算够,当前圈客结果为空,退出", requestId);
                    sopStageCalculateMapper.batchUpdateStatusByIds(Collections.singletonList(sopStageCalculate.getId()), CalculateStatusEnum.CAL_DONE.getStatus());
                    return;
                }
                //2.删除较低阶段中的这些客户
                try {
                    // Steps 2 and 3 only log failures and carry on, so a stage can be marked done
                    // with some customers not moved between stages.
                    delLowerStageSeqFinalCustomers(sopStageCalculate, currentCalculateSopFinalCustomerList);
                } catch (Exception e) {
                    log.error("calculateDone,requestId:{},delLowerStageSeqFinalCustomers error", requestId);
                }
                //3.客户已在更高阶段时,从当前结果中删除这些客户
                try {
                    delCurrentCustomersWhenCustomerInHigherStage(sopStageCalculate, currentCalculateSopFinalCustomerList);
                } catch (Exception e) {
                    log.error("calculateDone,requestId:{},delCurrentCustomersWhenCustomerInHigherStage error", requestId);
                }
                //只有一条计算任务时视为全部计算完成,否则需要其他计算任务均已计算完成
                if (stageCalculateListByMainReqId.size() == 1) {
                    calculateDone = true;
                } else {
                    calculateDone = stageCalculateListByMainReqId.stream().filter(x -> !x.getId().equals(sopStageCalculate.getId())).allMatch(x -> x.getStatus().equals(CalculateStatusEnum.CAL_DONE.getStatus()));
                }
                if (!calculateDone) {
                    log.info("calculateDone,requestId:{},当前SOP的计算任务未全部计算完,stageCalculateListByMainReqId:{}", requestId, stageCalculateListByMainReqId);
                    // Only this row is marked done. The last stage to finish will see it as done
                    // and go on to business handling.
                    sopStageCalculateMapper.batchUpdateStatusByIds(Collections.singletonList(sopStageCalculate.getId()), CalculateStatusEnum.CAL_DONE.getStatus());
                    return;
                }
            }
            // Without a main row, the method returns without changing any status.
            if (mainSopContentId == null) {
                log.info("calculateDone,requestId:{},mainSopContentId is null", requestId);
                return;
            }
            //4.按快照中的任务进行业务处理
            try {
                // The snapshot is read from the row of the current callback, not from the main
                // row. A blank snapshot is passed on as whatever fastjson returns for it.
                doBusinessBySop(sop, calculateDone, mainSopContentId, JSONObject.parseArray(sopStageCalculate.getSnapshotContent(), NextExecuteTaskDto.class));
                //业务处理结束,全部置为已使用
                sopStageCalculateMapper.batchUpdateStatusByIds(allSopStageCalculateIds, CalculateStatusEnum.CAL_USED.getStatus());
            } catch (Exception e) {
                log.error("calculateDone,requestId:{},doBusinessBySop error", requestId, e);
            }
        } catch (Exception e) {
            log.error("calculateDone,requestId:{}, error", requestId, e);
        } finally {
            // The unlock runs on every path, including the early returns taken after the lock was
            // acquired.
            lock.unlock(lockKey);
        }
    }

}
