package com.syrizo.scrm.sop.service.impl;

import cn.mirevo.link.common_dto.dto.BaseResponse;
import cn.mirevo.link.service.OperateService;
import cn.mirevo.link.service.response.WeworkStatusInfo;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.SopTemplateTaskTypeEnum;
import com.syrizo.scrm.common.enums.sop.SopRemindType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.entity.SopFinalCustomer;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.SopFinalCustomerMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.remind.dto.req.AddSopRemindDto;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.sop.dto.NextExecuteTaskDto;
import com.syrizo.scrm.sop.operators.convert.ConvertServiceImpl;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SopTaskExecuteServiceImpl implements SopTaskExecuteService {
    private static final Logger log = LoggerFactory.getLogger(SopTaskExecuteServiceImpl.class);
    @Resource
    private SopFinalCustomerMapper sopFinalCustomerMapper;
    @Resource
    private SopTaskDetailMapper sopTaskDetailMapper;
    @Resource
    private IdGen idGen;
    @Resource
    private RemindService remindService;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private OperateService operateService;

    @Resource
    private ConvertServiceImpl convertServiceImpl;

    private void insertSopTaskDetailInAdvance(Sop sop, SopContent sopContent,
                                              List<NextExecuteTaskDto> nextExecuteTaskDtos,
                                              Set<Long> sopUserIds, boolean allStageCustomerCalculateDone) {
        log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},sopUserIds:{},nextExecuteTaskDtos:{}",
                sop.getId(), sopContent.getId(), sopUserIds, nextExecuteTaskDtos);
        List<SopFinalCustomer> sopFinalCustomerList = sopFinalCustomerMapper.selectBySopIdAndSopContentIdAndUserIds(
                sop.getId(), sopContent.getId(), sopUserIds);
        if (CollectionUtils.isEmpty(sopFinalCustomerList)) {
            log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},筛选出的客户为空",
                    sop.getId(), sopContent.getId());
            return;
        }
        if (CollectionUtils.isNotEmpty(sopFinalCustomerList)) {
            // Removes duplicate rows for the same customer and user pair, so one pair never gets
            // the same task twice. The key joins customerId and userId with ";", and the TreeSet
            // keeps the first row met for each key.
            sopFinalCustomerList = sopFinalCustomerList.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(
                    () -> new TreeSet<>(Comparator.comparing(o -> o.getCustomerId() + ";" + o.getUserId()))), ArrayList::new));
        }
        // Groups the pending tasks by their step number (timesSort). One step can hold several
        // tasks, and a customer gets all tasks of its next step.
        Map<Integer, List<NextExecuteTaskDto>> timesSortMap = new HashMap<>();
        for (NextExecuteTaskDto nextExecuteTaskDto : nextExecuteTaskDtos) {
            List<NextExecuteTaskDto> taskDtoList = timesSortMap.getOrDefault(nextExecuteTaskDto.getTimesSort(),
                new ArrayList<>());
            taskDtoList.add(nextExecuteTaskDto);
            timesSortMap.put(nextExecuteTaskDto.getTimesSort(), taskDtoList);
        }
        // 下一步要执行的任务中,最大的 timesSort
        Integer frequencyType = sopContent.getFrequencyType();
        // All entries in nextExecuteTaskDtos are read as sharing one timesMaxSort, so the list
        // must not be empty. timesMaxSort may become 1 inside the loops below, and that new value
        // carries over to later customers.
        Integer timesMaxSort = nextExecuteTaskDtos.get(0).getTimesMaxSort();
        
        // The VIP flag given to each detail is 1 only when the user's WeWork account is online.
        // Users missing from this map get 0.
        Map<Long, Integer> userIdVipOnlineMap = selectOnlineVipUser(sop.getBizId(), sopUserIds);

        List<SopFinalCustomer> haveTaskFinalCustomerList = new ArrayList<>();
        Set<String> customerNum2MobileSet = new HashSet<>();
        Set<String> customerNum2WeworkContactIdSet = new HashSet<>();
        // The first pass only picks customers that have a task at their next step and sorts their
        // customer numbers by the id each task type needs. It does this so the conversions below
        // can run once per batch instead of once per customer.
        for (SopFinalCustomer sopFinalCustomer : sopFinalCustomerList) {
            // Steps past timesMaxSort wrap round for repeating content: with timesMaxSort 6,
            // tmpStep 6 gives 7 % 6 = 1, and tmpStep 11 gives 12 % 6 = 0, which is moved to 1, so
            // the cycle runs 1..6 and starts again. Content with frequencyType 1 does not repeat,
            // so such customers are skipped.
            Long nextTmpStep = sopFinalCustomer.getTmpStep() + 1;
            if (nextTmpStep.intValue() > timesMaxSort) {
                if (frequencyType == 1) {
                    continue;
                }
                // A timesMaxSort of 0 is raised to 1 before the modulo, so the modulo never
                // divides by zero; every wrapped step then becomes 1.
                if (timesMaxSort == 0) {
                    timesMaxSort = 1;
                }
                // 超过最大次数时按周期循环
                nextTmpStep = nextTmpStep % timesMaxSort;
                if (nextTmpStep.equals(0L)) {
                    nextTmpStep = 1L;
                }
            }
            List<NextExecuteTaskDto> taskDtoList = timesSortMap.get(nextTmpStep.intValue());
            log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},sopFinalCustomer:{},sopFinalCustomer.tmpStep:{}",
                    sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), sopFinalCustomer.getTmpStep());
            if (CollectionUtils.isEmpty(taskDtoList)) {
                log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},sopFinalCustomer:{},sopFinalCustomer.tmpStep:{},接下来要执行的任务中,没有符合当前客户的次数",
                        sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), sopFinalCustomer.getTmpStep());
                continue;
            }
            haveTaskFinalCustomerList.add(sopFinalCustomer);

            for (NextExecuteTaskDto taskDto : taskDtoList) {
                // SMS, manual call and batch add friend tasks reach the customer by mobile number.
                // Every other task type reaches the customer by WeWork contact id.
                if (SopTemplateTaskTypeEnum.SMS.getValue() == taskDto.getTaskType()
                    || SopTemplateTaskTypeEnum.MANUAL_CALL.getValue() == taskDto.getTaskType()
                    || SopTemplateTaskTypeEnum.BATCH_ADD_FRIEND.getValue() == taskDto.getTaskType()) {
                    customerNum2MobileSet.add(sopFinalCustomer.getCustomerId());
                } else {
                    customerNum2WeworkContactIdSet.add(sopFinalCustomer.getCustomerId());
                }
            }
        }
        Map<String, String> customerNumAndMobileMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(customerNum2MobileSet)) {
            Map<String, String> mapByCustomerNum = convertServiceImpl.execConvert(sop.getBizId(),
                customerNum2MobileSet, OperatorResultCustomerType.CUSTOMER_NUM, OperatorResultCustomerType.MOBILE);
            if (!mapByCustomerNum.isEmpty()) {
                mapByCustomerNum.forEach((k, v) -> {
                    String mobile = v instanceof String ? v : v.toString();
                    if (!customerNum2MobileSet.contains(k)) {
                        return;
                    }
                    customerNumAndMobileMap.put(k, mobile);
                });
            }

            // 再通过 customerMainNum 转手机号, 覆盖 customerNum 转到的结果
            Map<String ,Set<String>> customerMainNumAndNumMap = new HashMap<>();
            Set<String> customerMainNumSet = new HashSet<>();
            Map<String, String> customerMap = convertServiceImpl.execConvert(sop.getBizId(),
                    customerNum2MobileSet, OperatorResultCustomerType.CUSTOMER_NUM, OperatorResultCustomerType.CUSTOMER_MAIN_ID);
            if (!customerMap.isEmpty()) {
                customerMap.forEach((k, v) -> {
                    String mainNum = v;
                    if (StringUtils.isBlank(mainNum)) {
                        return;
                    }
                    Set<String> nums = customerMainNumAndNumMap.getOrDefault(mainNum, new HashSet<>());
                    nums.add(k);
                    customerMainNumAndNumMap.put(mainNum, nums);
                    customerMainNumSet.add(mainNum);
                });
            }
            if (CollectionUtils.isNotEmpty(customerMainNumSet)) {
                Map<String, String> map = convertServiceImpl.execConvert(sop.getBizId(),
                        customerMainNumSet, OperatorResultCustomerType.CUSTOMER_NUM, OperatorResultCustomerType.MOBILE);
                if (!map.isEmpty()) {
                    map.forEach((k, v) -> {
                        String mobile = v;
                        if (!customerMainNumSet.contains(k)) {
                            return;
                        }
                        Set<String> nums = customerMainNumAndNumMap.get(k);
                        for (String customerNum : nums) {
                            customerNumAndMobileMap.put(customerNum, mobile);
                        }
                    });
                }
            }
        }

        Map<String, String> customerNumAndContactIdMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(customerNum2WeworkContactIdSet)) {
            Map<String, String> map = convertServiceImpl.execConvert(sop.getBizId(),
                customerNum2WeworkContactIdSet, OperatorResultCustomerType.CUSTOMER_NUM, OperatorResultCustomerType.WEWORK_CONTACT_ID);
            if (!map.isEmpty()) {
                map.forEach((k, v) -> {
                    String weworkContactId = v instanceof String ? (String) v : v.toString();
                    customerNumAndContactIdMap.put(k, weworkContactId);
                });
            }
        }

        Map<Long, String> taskIdSopRemindMainNumMap = new HashMap<>();

        List<SopTaskDetail> insertList = new ArrayList<>();
        List<AddSopRemindDto> remindList = new ArrayList<>();

        // The second pass works out nextTmpStep again in the same way as the first pass. The two
        // blocks must stay the same, or customers picked in the first pass will get no match or
        // the wrong tasks here.
        for (SopFinalCustomer sopFinalCustomer : haveTaskFinalCustomerList) {
            Long nextTmpStep = sopFinalCustomer.getTmpStep() + 1;
            if (nextTmpStep.intValue() > timesMaxSort) {
                if (frequencyType == 1) {
                    continue;
                }
                if (timesMaxSort == 0) {
                    timesMaxSort = 1;
                }
                // 超过最大次数时按周期循环
                // 1 2 3 4 5 6 1 2 3 4...
                nextTmpStep = nextTmpStep % timesMaxSort;
                if (nextTmpStep.equals(0L)) {
                    nextTmpStep = 1L;
                }
            }
            List<NextExecuteTaskDto> taskDtoList = timesSortMap.get(nextTmpStep.intValue());
            log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},sopFinalCustomer:{},sopFinalCustomer.tmpStep:{}",
                    sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), sopFinalCustomer.getTmpStep());
            if (CollectionUtils.isEmpty(taskDtoList)) {
                log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},sopFinalCustomer:{},sopFinalCustomer.tmpStep:{},接下来要执行的任务中,没有符合当前客户的次数",
                        sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), sopFinalCustomer.getTmpStep());
                continue;
            }
            for (NextExecuteTaskDto taskDto : taskDtoList) {
                String mobile = null;
                String weworkContactId = null;
                if (SopTemplateTaskTypeEnum.SMS.getValue() == taskDto.getTaskType()
                    || SopTemplateTaskTypeEnum.MANUAL_CALL.getValue() == taskDto.getTaskType()
                    || SopTemplateTaskTypeEnum.BATCH_ADD_FRIEND.getValue() == taskDto.getTaskType()) {
                    // A customer whose id could not be converted gets no detail for this task.
                    // Other tasks of the same step for that customer are still tried.
                    mobile = customerNumAndMobileMap.get(sopFinalCustomer.getCustomerId());
                    if (StringUtils.isBlank(mobile)) {
                        log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},通过customerNum获取不到mobile,无法执行任务,sopFinalCustomerId:{},customerNum:{}",
                                sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), sopFinalCustomer.getCustomerId());
                        continue;
                    }
                } else {
                    weworkContactId = customerNumAndContactIdMap.get(sopFinalCustomer.getCustomerId());
                    if (StringUtils.isBlank(weworkContactId)) {
                        log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},通过customerNum获取不到weworkContactId,无法执行任务,sopFinalCustomerId:{},customerNum:{}",
                                sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), sopFinalCustomer.getCustomerId());
                        continue;
                    }
                }

                // All reminders made for the same template task in one call share one main number,
                // and it is created only the first time that task is met.
                if (!taskIdSopRemindMainNumMap.containsKey(taskDto.getTemplateTimesTaskId())) {
                    String num = idGen.getNum();
                    log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},taskId:{},remindMainNum:{}",
                            sop.getId(), sopContent.getId(), taskDto.getTemplateTimesTaskId(), num);
                    taskIdSopRemindMainNumMap.put(taskDto.getTemplateTimesTaskId(), num);
                }

                log.info("insertSopTaskDetailInAdvance,sopId:{},sopContentId:{},当前客户接下来有要执行的任务,sopFinalCustomerId:{}, nextTmpStep:{}, taskDto:{}",
                        sop.getId(), sopContent.getId(), sopFinalCustomer.getId(), nextTmpStep, taskDto);
                Date now = new Date();
                SopTaskDetail insert = new SopTaskDetail();
                insert.setBizId(sopFinalCustomer.getBizId());
                insert.setSopId(sop.getId());
                insert.setSopContentId(sopContent.getId());
                insert.setUserId(sopFinalCustomer.getUserId());
                insert.setUserIdExtra(sopFinalCustomer.getUserId());
                // 短信任务, -1
                if (SopTemplateTaskTypeEnum.SMS.getValue() == taskDto.getTaskType()) {
                    insert.setUserIdExtra(-1L);
                }
                if (SopTemplateTaskTypeEnum.SMS.getValue() == taskDto.getTaskType()
                        || SopTemplateTaskTypeEnum.MANUAL_CALL.getValue() == taskDto.getTaskType()
                        || SopTemplateTaskTypeEnum.BATCH_ADD_FRIEND.getValue() == taskDto.getTaskType()) {
                    insert.setCustomerId(mobile);
                    insert.setCustomerType(OperatorResultCustomerType.MOBILE.getType());
                } else {
                    insert.setCustomerId(weworkContactId);
                    insert.setCustomerType(OperatorResultCustomerType.WEWORK_CONTACT_ID.getType());
                }
                insert.setCustomerNum(sopFinalCustomer.getCustomerId());

                insert.setSopTaskTemplateTimesId(taskDto.getTemplateTimesId());
                insert.setSopTaskTemplateId(taskDto.getTemplateId());
                insert.setTmpStep(nextTmpStep);
                insert.setSopTaskTemplateTimesTaskId(taskDto.getTemplateTimesTaskId());
                insert.setTaskType(taskDto.getTaskType());
                insert.setRunTime(taskDto.getExecuteTime());
                insert.setRunStatus(TaskRunStatusEnum.WAIT_EXECUTE.getStatus());
                // -1 marks rows made by the system and not by an operator.
                insert.setCreateBy(-1L);
                insert.setCreateTime(now);
                insert.setUpdateBy(-1L);
                insert.setUpdateTime(now);
                insert.setIsDeleted(0);
                insert.setTaskContent(taskDto.getContent());
                insert.setIsVip(userIdVipOnlineMap.getOrDefault(sopFinalCustomer.getUserId(), 0));
                insertList.add(insert);
                // 短信不用提醒
                if (allStageCustomerCalculateDone
                        && !Objects.equals(SopTemplateTaskTypeEnum.SMS.getValue(), insert.getTaskType())) {
                    remindList.add(this.buildAddSopRemindDto(taskIdSopRemindMainNumMap.get(taskDto.getTemplateTimesTaskId()), insert));
                }
            }
        }
        // Details are written in one batch, and reminders are added after that. If the reminder
        // call fails, the details are already written.
        if (CollectionUtils.isNotEmpty(insertList)) {
            sopTaskDetailMapper.batchInsert(insertList);
        }
        if (CollectionUtils.isNotEmpty(remindList)) {
            remindService.addSopRemind(remindList);
        }
    }

    /**
     * Returns userId mapped to 1 (online) or 0 (offline). The result is empty when no users are
     * given, when no user has a digit id, or when the status query fails or returns nothing.
     */
    private Map<Long, Integer> selectOnlineVipUser(Long bizId, Set<Long> userIds) {
        log.info("selectOnlineVipUser,bizId:{},userIds:{}", bizId, userIds);
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyMap();
        }
        List<WeworkUserInfo> weworkUserInfos = weworkUserMapper.queryWeworkUserByBizIdUserIds(bizId, userIds);
        if (CollectionUtils.isEmpty(weworkUserInfos)) {
            return Collections.emptyMap();
        }
        List<String> digitIds = new ArrayList<>();
        Map<String, Long> digitIdUserIdMap = new HashMap<>();
        for (WeworkUserInfo weworkUserInfo : weworkUserInfos) {
            // Accounts with a blank digit id are skipped. When two users share a digit id, only
            // the first user is kept.
            if (StringUtils.isBlank(weworkUserInfo.getWeworkDigitId())
                    || digitIds.contains(weworkUserInfo.getWeworkDigitId())) {
                continue;
            }
            digitIds.add(weworkUserInfo.getWeworkDigitId());
            digitIdUserIdMap.put(weworkUserInfo.getWeworkDigitId(), weworkUserInfo.getUserId());
        }
        if (CollectionUtils.isEmpty(digitIds)) {
            return Collections.emptyMap();
        }
        BaseResponse<List<WeworkStatusInfo>> weworkStatus = operateService.queryWeworksStatus(
                bizId, digitIds);
        if (weworkStatus == null || weworkStatus.getCode() != 0) {
            log.info("selectOnlineVipUser,bizId:{},userIds:{},queryWeworksStatus fail,weworkStatus:{}", bizId,
                    userIds, weworkStatus);
            return Collections.emptyMap();
        }
        List<WeworkStatusInfo> weworkStatusInfoList = weworkStatus.getData();
        if (CollectionUtils.isEmpty(weworkStatusInfoList)) {
            log.info("selectOnlineVipUser,bizId:{},userIds:{},weworkStatusInfoList is empty", bizId,
                    userIds);
            return Collections.emptyMap();
        }
        Map<Long, Integer> userIdVipOnlineMap = new HashMap<>();
        for (WeworkStatusInfo weworkStatusInfo : weworkStatusInfoList) {
            // Status rows whose WeWork id was not asked for are ignored.
            Long userId = digitIdUserIdMap.get(weworkStatusInfo.getWeworkId());
            if (userId == null) {
                continue;
            }
            userIdVipOnlineMap.put(userId, weworkStatusInfo.isOnline() ? 1 : 0);
        }
        return userIdVipOnlineMap;
    }

    /**
     * The reminder is keyed by customer number, not by the mobile or contact id stored on the
     * detail. Task types not listed below leave the reminder type unset.
     */
    private AddSopRemindDto buildAddSopRemindDto(String sopRemindMainNum, SopTaskDetail sopTaskDetail) {
        AddSopRemindDto dto = new AddSopRemindDto();
        dto.setBizId(sopTaskDetail.getBizId());
        dto.setRemindTime(sopTaskDetail.getRunTime());
        dto.setUserId(sopTaskDetail.getUserId());
        dto.setCustomerId(sopTaskDetail.getCustomerNum());
        dto.setCustomerType(OperatorResultCustomerType.CUSTOMER_NUM.getType());
        dto.setMainNum(sopRemindMainNum);
        dto.setSopId(sopTaskDetail.getSopId());
        if (Objects.equals(SopTemplateTaskTypeEnum.WEWORK_GROUP_SEND.getValue(), sopTaskDetail.getTaskType())) {
            dto.setRemindType(SopRemindType.GROUP_SEND.getValue());
            // For group send and batch add friend tasks, a VIP flag of 1 switches the reminder to
            // its YXB type.
            if (sopTaskDetail.getIsVip() == 1) {
                dto.setRemindType(SopRemindType.YXB_SEND.getValue());
            }
        } else if (Objects.equals(SopTemplateTaskTypeEnum.MANUAL_CALL.getValue(), sopTaskDetail.getTaskType())) {
            dto.setRemindType(SopRemindType.CALL.getValue());
        } else if (Objects.equals(SopTemplateTaskTypeEnum.BATCH_ADD_FRIEND.getValue(), sopTaskDetail.getTaskType())) {
            dto.setRemindType(SopRemindType.TEL_ADD_FRIEND_OFFCIAL.getValue());
            if (sopTaskDetail.getIsVip() == 1) {
                dto.setRemindType(SopRemindType.TEL_ADD_FRIEND_YXB.getValue());
            }
        }
        return dto;
    }
}
