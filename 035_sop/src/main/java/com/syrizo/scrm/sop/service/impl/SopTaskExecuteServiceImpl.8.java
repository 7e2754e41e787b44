package com.syrizo.scrm.sop.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.mirevo.scrm.vip.dto.req.VipAddFriendAddReqDto;
import cn.mirevo.scrm.vip.service.VipFriendService;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.common.dto.addfriend.TelAndRemarkDto;
import com.syrizo.scrm.common.enums.addfriend.AddFriendsTaskType;
import com.syrizo.scrm.common.enums.addfriend.TelAddType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.marketing.dto.sop.SopFinalCustomerBatchUpdateDto;
import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopFinalCustomer;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.SopTaskScanLog;
import com.syrizo.scrm.dal.marketing.mapper.SopFinalCustomerMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopStageCalculateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskScanLogMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.remind.dto.req.DelSopRemindDto;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.sms.dto.SmsTaskReqDto;
import com.syrizo.scrm.sms.service.SmsTaskService;
import com.syrizo.scrm.sop.dto.req.BatchAddFriendDto;
import com.syrizo.scrm.sop.dto.req.SmsDto;
import com.syrizo.scrm.sop.enums.CalculateStatusEnum;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendAddReqDto;
import com.syrizo.scrm.teladdfriend.service.TelAddFriendService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SopTaskExecuteServiceImpl implements SopTaskExecuteService {

    private static final Logger log = LoggerFactory.getLogger(SopTaskExecuteServiceImpl.class);

    @Resource
    private SopMapper sopMapper;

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
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private SmsTaskService smsTaskService;

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    @Resource
    private TelAddFriendService telAddFriendService;

    @Resource
    private VipFriendService vipFriendService;

    /**
     * 创建批量加好友任务
     */
    private List<SopFinalCustomerBatchUpdateDto> createBatchAddFriendTask(Map<String, List<SopTaskDetail>> batchAddFriendRunTimeMobilesMap) {
        log.info("createBatchAddFriendTask");
        Map<Long, BusinessCustomer> businessCustomerMap = new HashMap<>();
        List<SopFinalCustomerBatchUpdateDto> updateStepCustomers = new ArrayList<>();

        for (Map.Entry<String, List<SopTaskDetail>> entry : batchAddFriendRunTimeMobilesMap.entrySet()) {
            String key = entry.getKey();
            // Map keys are "$"-joined: sopTaskTemplateTimesId$isVip$bizId$sopId, e.g. "12$1$7$40".
            // A key with fewer parts throws ArrayIndexOutOfBoundsException, and a non-numeric part
            // throws NumberFormatException; neither is caught, so one bad key aborts the whole
            // run.
            String[] ids = key.split("\\$");
            Long sopTaskTemplateTimesId = Long.valueOf(ids[0]);
            Integer isVip = Integer.valueOf(ids[1]);
            Long bizId = Long.valueOf(ids[2]);
            Long sopId = Long.valueOf(ids[3]);
            Sop sop = sopMapper.selectByPrimaryKey(sopId);

            List<SopTaskDetail> taskDetails = entry.getValue();
            // Task content is read from the first detail only, so every detail grouped under one
            // key is assumed to share the same remark, welcome message and tags. An empty list
            // would throw here.
            SopTaskDetail sopTaskDetail = taskDetails.get(0);
            Set<Long> userIds = new HashSet<>();
            for (SopTaskDetail taskDetail : taskDetails) {
                userIds.add(taskDetail.getUserId());
            }
            List<WeworkUserInfo> weworkUserInfos = weworkUserMapper.queryWeworkUserByBizIdUserIds(bizId, userIds);
            if (CollectionUtils.isEmpty(weworkUserInfos)) {
                log.info("createBatchAddFriendTask,weworkUserInfos is empty,userIds:{}", userIds);
                continue;
            }

            // A set, so two details with equal tel and wework user collapse into one request entry
            // if TelAndRemarkDto defines equality. detailIds and executeDetails still keep every
            // matched detail.
            Set<TelAndRemarkDto> telAndRemarkDtoList = new HashSet<>();
            Set<Long> detailIds = new HashSet<>();
            List<SopTaskDetail> executeDetails = new ArrayList<>();
            //会员版本
            if (isVip.equals(1)) {
                // Collectors.toMap throws IllegalStateException if the mapper returns two rows
                // with the same userId; the non-VIP branch below carries the same requirement.
                Map<Long, WeworkUserInfo> userIdMap = weworkUserInfos.stream().collect(Collectors.toMap(WeworkUserInfo::getUserId, Function.identity()));
                // In the VIP branch the user nums are kept as a list and may repeat, one per
                // matched detail. The non-VIP branch uses a set.
                List<String> weworkUserNums = new ArrayList<>();
                for (SopTaskDetail taskDetail : taskDetails) {
                    WeworkUserInfo weworkUserInfo = userIdMap.get(taskDetail.getUserId());
                    if (weworkUserInfo == null) {
                        continue;
                    }
                    detailIds.add(taskDetail.getId());
                    executeDetails.add(taskDetail);
                    weworkUserNums.add(weworkUserInfo.getNum());
                    TelAndRemarkDto dto = new TelAndRemarkDto();
                    dto.setTel(taskDetail.getCustomerId());
                    dto.setWeworkUserNum(weworkUserInfo.getNum());
                    telAndRemarkDtoList.add(dto);
                }
                if (CollectionUtils.isEmpty(telAndRemarkDtoList)) {
                    log.info("createBatchAddFriendTask,telAndRemarkDtoList is empty");
                    continue;
                }
                VipAddFriendAddReqDto reqDto = new VipAddFriendAddReqDto();
                reqDto.setBizId(bizId);
                reqDto.setWeworkUserNums(weworkUserNums);
                reqDto.setAddType(TelAddType.MANUAL.getValue());
                reqDto.setTelAndRemarkDtos(telAndRemarkDtoList);
                reqDto.setIsMarketingSop(true);
                reqDto.setIsDistinct(0);
                // When the SOP row is gone, the task is created with a null owner instead of the
                // group being skipped.
                reqDto.setUserId(sop != null ? sop.getCreateBy() : null);
                reqDto.setTaskName("营销SOP批量加好友");
                reqDto.setTaskType(AddFriendsTaskType.ENHANCE_ADD.getValue());
                reqDto.setAllocType(NumberUtils.INTEGER_ZERO);
                // If the business customer row is missing, this group is skipped without a log
                // line. Its details keep their current status and no task id is written to them,
                // so they stay unassigned.
                if (!businessCustomerMap.containsKey(bizId)) {
                    BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
                    if (businessCustomer == null) {
                        continue;
                    }
                    reqDto.setCorpId(businessCustomer.getCorpId());
                    businessCustomerMap.put(bizId, businessCustomer);
                } else {
                    reqDto.setCorpId(businessCustomerMap.get(bizId).getCorpId());
                }
                // parseObject returns null for null or empty content, which would make the getter
                // calls below throw outside the try block.
                BatchAddFriendDto batchAddFriendDto = JSONObject.parseObject(sopTaskDetail.getTaskContent(), BatchAddFriendDto.class);
                //备注
                if (StringUtils.isNotBlank(batchAddFriendDto.getFriendRemark())) {
                    reqDto.setFriendRemark(batchAddFriendDto.getFriendRemark());
                }
                //欢迎语
                if (batchAddFriendDto.getFriendWelcomeDto() != null) {
                    reqDto.setFriendWelcome(batchAddFriendDto.getFriendWelcomeDto());
                }
                //标签
                if (CollectionUtils.isNotEmpty(batchAddFriendDto.getTagIds())) {
                    reqDto.setTagIds(new HashSet<>(batchAddFriendDto.getTagIds()));
                }
                try {
                    log.info("createBatchAddFriendTask,vipFriendService,sopTaskTemplateTimesId:{},req:{}", sopTaskTemplateTimesId, reqDto);
                    Long taskId = vipFriendService.add(reqDto);
                    log.info("createBatchAddFriendTask,vipFriendService,sopTaskTemplateTimesId:{},taskId:{}", sopTaskTemplateTimesId, taskId);
                    // Details are marked CREATED and linked to the new task only after the
                    // external add succeeds. If the add fails, the catch leaves them untouched and
                    // adds nothing to the returned list.
                    sopTaskDetailMapper.batchUpdateFkByIds(detailIds, taskId, null, TaskRunStatusEnum.CREATED.getStatus());
                    for (SopTaskDetail taskDetail : executeDetails) {
                        SopFinalCustomerBatchUpdateDto customerBatchUpdateDto = new SopFinalCustomerBatchUpdateDto();
                        customerBatchUpdateDto.setSopId(taskDetail.getSopId());
                        customerBatchUpdateDto.setSopContentId(taskDetail.getSopContentId());
                        customerBatchUpdateDto.setUserId(taskDetail.getUserId());
                        customerBatchUpdateDto.setCustomerId(taskDetail.getCustomerNum());
                        customerBatchUpdateDto.setSopTaskTemplateId(taskDetail.getSopTaskTemplateId());
                        customerBatchUpdateDto.setSopTaskTemplateTimesId(taskDetail.getSopTaskTemplateTimesId());
                        updateStepCustomers.add(customerBatchUpdateDto);
                    }
                } catch (Exception e) {
                    log.error("createBatchAddFriendTask,vipFriendService,sopTaskTemplateTimesId:{},req:{},createTask error"
                            , sopTaskTemplateTimesId, reqDto, e);
                }
                //非会员版本
            } else {
                // Only the user num is kept. A blank num is treated below the same as a user that
                // was not found.
                Map<Long, String> userIdMap = weworkUserInfos.stream().collect(Collectors.toMap(WeworkUserInfo::getUserId, WeworkUser::getNum));
                Set<String> weworkUserNums = new HashSet<>();
                for (SopTaskDetail taskDetail : taskDetails) {
                    String weworkUserNum = userIdMap.get(taskDetail.getUserId());
                    if (StringUtils.isBlank(weworkUserNum)) {
                        continue;
                    }
                    detailIds.add(taskDetail.getId());
                    executeDetails.add(taskDetail);
                    weworkUserNums.add(weworkUserNum);
                    TelAndRemarkDto dto = new TelAndRemarkDto();
                    dto.setTel(taskDetail.getCustomerId());
                    dto.setWeworkUserNum(weworkUserNum);
                    telAndRemarkDtoList.add(dto);
                }
                if (CollectionUtils.isEmpty(telAndRemarkDtoList)) {
                    log.info("createBatchAddFriendTask,telAndRemarkDtoList is empty");
                    continue;
                }
                TelAddFriendAddReqDto reqDto = new TelAddFriendAddReqDto();
                reqDto.setWeworkUserNums(weworkUserNums);
                reqDto.setAddType(TelAddType.MANUAL.getValue());
                reqDto.setTelAndRemarkDtos(telAndRemarkDtoList);
                reqDto.setIsMarketingSop(true);
                reqDto.setIsDistinct(0);
                reqDto.setBizId(bizId);
                reqDto.setUserId(sop != null ? sop.getCreateBy() : null);
                reqDto.setTaskName("营销SOP批量加好友");

                if (!businessCustomerMap.containsKey(bizId)) {
                    BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
                    if (businessCustomer == null) {
                        continue;
                    }
                    reqDto.setCorpId(businessCustomer.getCorpId());
                    businessCustomerMap.put(bizId, businessCustomer);
                } else {
                    reqDto.setCorpId(businessCustomerMap.get(bizId).getCorpId());
                }
                BatchAddFriendDto batchAddFriendDto = JSONObject.parseObject(sopTaskDetail.getTaskContent(), BatchAddFriendDto.class);
                //备注
                if (StringUtils.isNotBlank(batchAddFriendDto.getFriendRemark())) {
                    reqDto.setFriendRemark(batchAddFriendDto.getFriendRemark());
                }
                //欢迎语
                if (batchAddFriendDto.getFriendWelcomeDto() != null) {
                    reqDto.setFriendWelcome(batchAddFriendDto.getFriendWelcomeDto());
                }
                //标签
                if (CollectionUtils.isNotEmpty(batchAddFriendDto.getTagIds())) {
                    reqDto.setTagIds(new HashSet<>(batchAddFriendDto.getTagIds()));
                }
                try {
                    Long taskId = telAddFriendService.add(reqDto);
                    log.info("createBatchAddFriendTask,telAddFriendService,sopTaskTemplateTimesId:{},req:{},taskId:{}", sopTaskTemplateTimesId, reqDto, taskId);
                    sopTaskDetailMapper.batchUpdateFkByIds(detailIds, taskId, null, TaskRunStatusEnum.CREATED.getStatus());
                    for (SopTaskDetail executeDetail : executeDetails) {
                        SopFinalCustomerBatchUpdateDto customerBatchUpdateDto = new SopFinalCustomerBatchUpdateDto();
                        customerBatchUpdateDto.setSopId(executeDetail.getSopId());
                        customerBatchUpdateDto.setSopContentId(executeDetail.getSopContentId());
                        customerBatchUpdateDto.setUserId(executeDetail.getUserId());
                        customerBatchUpdateDto.setCustomerId(executeDetail.getCustomerNum());
                        customerBatchUpdateDto.setSopTaskTemplateId(executeDetail.getSopTaskTemplateId());
                        customerBatchUpdateDto.setSopTaskTemplateTimesId(executeDetail.getSopTaskTemplateTimesId());
                        updateStepCustomers.add(customerBatchUpdateDto);
                    }
                } catch (Exception e) {
                    log.error("createBatchAddFriendTask,telAddFriendService,sopTaskTemplateTimesId:{},req:{},createTask error", sopTaskTemplateTimesId, reqDto, e);
                    continue;
                }
            }
        }
        return updateStepCustomers;
    }

    /**
     * Builds one scheduled SMS task per run-time, biz and template-times group. Returns the
     * final-customer updates only for groups whose task was created.
     */
    private List<SopFinalCustomerBatchUpdateDto> createSmsTask(Map<String, List<SopTaskDetail>> smsRunTimeMobilesMap) {
        Map<Long, BusinessCustomer> businessCustomerMap = new HashMap<>();
        List<SopFinalCustomerBatchUpdateDto> updateStepCustomers = new ArrayList<>();
        for (Map.Entry<String, List<SopTaskDetail>> entry : smsRunTimeMobilesMap.entrySet()) {
            String runTimeBizId = entry.getKey();
            // SMS keys are ordered differently from the add-friend keys:
            // runTime$bizId$sopTaskTemplateTimesId, e.g. "2024-01-01 09:00:00$7$12". The run time
            // must not contain "$" and must match the pattern used for parsing below.
            String[] runTimeAndBizId = runTimeBizId.split("\\$");
            String runTimeString = runTimeAndBizId[0];
            Long bizId = Long.valueOf(runTimeAndBizId[1]);
            Long sopTaskTemplateTimesId = Long.valueOf(runTimeAndBizId[2]);

            List<SopTaskDetail> sopTaskDetails = entry.getValue();
            Set<Long> detailIds = new HashSet<>();
            List<String> mobiles = new ArrayList<>();
            List<CustomerDto> customers = new ArrayList<>();
            List<SopTaskDetail> executeDetails = new ArrayList<>();
            for (SopTaskDetail sopTaskDetail : sopTaskDetails) {
                detailIds.add(sopTaskDetail.getId());
                executeDetails.add(sopTaskDetail);
                mobiles.add(sopTaskDetail.getCustomerId());
                CustomerDto customerDto = new CustomerDto();
                customerDto.setPhone(sopTaskDetail.getCustomerId());
                customers.add(customerDto);
            }

            // The SMS settings come from the first detail, so all details in the group must share
            // the same content. A null content type would throw when unboxed in the comparison
            // below.
            String taskContent = sopTaskDetails.get(0).getTaskContent();
            SmsDto smsDto = JSONObject.parseObject(taskContent, SmsDto.class);
            SmsTaskReqDto req = new SmsTaskReqDto();
            req.setReason(smsDto.getReason());
            req.setSignatureId(smsDto.getSignatureId());
            req.setContentType(smsDto.getContentType());
            // Content type 1 sends the literal text. Any other value sends the template id in the
            // content field.
            if (smsDto.getContentType() == 1) {
                req.setContent(smsDto.getContent());
            } else {
                req.setContent(smsDto.getTemplateId());
            }

            req.setPhones(mobiles);
            req.setCustomers(customers);
            // Send type 1 together with the time parsed from the key. If the string does not match
            // yyyy-MM-dd HH:mm:ss, parse throws before the try block and the loop stops.
            req.setSendType(1);
            req.setSendTime(DateUtil.parse(runTimeString, "yyyy-MM-dd HH:mm:ss"));
            req.setBizId(bizId);
            req.setAcquisitionLinkIds(smsDto.getAcquisitionLinkIds());
            if (!businessCustomerMap.containsKey(bizId)) {
                BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
                if (businessCustomer == null) {
                    continue;
                }
                req.setCorpId(businessCustomer.getCorpId());
                businessCustomerMap.put(bizId, businessCustomer);
            } else {
                req.setCorpId(businessCustomerMap.get(bizId).getCorpId());
            }
            try {
                log.info("createSmsTask,sopTaskTemplateTimesId:{},runTimeString:{},req:{}", sopTaskTemplateTimesId, runTimeString, req);
                Long taskId = smsTaskService.createTask(req);
                log.info("createSmsTask,sopTaskTemplateTimesId:{},runTimeString:{},taskId:{}", sopTaskTemplateTimesId, runTimeString, taskId);
                sopTaskDetailMapper.batchUpdateFkByIds(detailIds, taskId, null, TaskRunStatusEnum.CREATED.getStatus());
                for (SopTaskDetail sopTaskDetail : executeDetails) {
                    SopFinalCustomerBatchUpdateDto dto = new SopFinalCustomerBatchUpdateDto();
                    dto.setSopId(sopTaskDetail.getSopId());
                    dto.setSopContentId(sopTaskDetail.getSopContentId());
                    dto.setUserId(sopTaskDetail.getUserId());
                    dto.setCustomerId(sopTaskDetail.getCustomerNum());
                    dto.setSopTaskTemplateTimesId(sopTaskDetail.getSopTaskTemplateTimesId());
                    dto.setSopTaskTemplateId(sopTaskDetail.getSopTaskTemplateId());
                    updateStepCustomers.add(dto);
                }
            } catch (Exception e) {
                log.error("createSmsTask,sopTaskTemplateTimesId:{},runTimeString:{},req:{},createTask error", sopTaskTemplateTimesId, runTimeString, req, e);
                continue;
            }
        }
        return updateStepCustomers;
    }

    /**
     * Soft delete: sets the deleted flag, the update time and -1 as the updater, and writes only
     * the non-null fields.
     */
    private void delSopTaskDetail(SopTaskDetail sopTaskDetail, Date updateTime) {
        sopTaskDetail.setIsDeleted(1);
        sopTaskDetail.setUpdateTime(updateTime);
        sopTaskDetail.setUpdateBy(-1L);
        sopTaskDetailMapper.updateByPrimaryKeySelective(sopTaskDetail);
    }

    /**
     * Runs as one transaction, so any exception outside the remind call rolls back every earlier
     * delete.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void clearWhenSopDisabled(Long sopId) {
        log.info("clearWhenSopDisabled,sopId:{}", sopId);
        //删除待执行任务
        Sop sop = sopMapper.selectByPrimaryKey(sopId);
        if (sop == null) {
            log.error("clearWhenSopDisabled,sopId:{},sop不存在", sopId);
            return;
        }
        // Only details still waiting to execute are removed. Details already CREATED keep their
        // links to external tasks.
        List<SopTaskDetail> sopTaskDetails = sopTaskDetailMapper.selectByStatusAndSopId(TaskRunStatusEnum.WAIT_EXECUTE.getStatus(), sop.getId());
        if (CollectionUtils.isNotEmpty(sopTaskDetails)) {
            Set<Long> delIds = sopTaskDetails.stream()
                    .map(SopTaskDetail::getId)
                    .collect(Collectors.toSet());
            sopTaskDetailMapper.batchDelByIds(delIds);
            log.info("clearWhenSopDisabled,sopId:{},需要删除的待执行任务:{}", sopId, delIds);
        }
        //删除当前最终状态 - sopFinalCustomer
        SopFinalCustomer selectCustomer = new SopFinalCustomer();
        selectCustomer.setIsDeleted(0);
        selectCustomer.setSopId(sop.getId());
        List<SopFinalCustomer> sopFinalCustomers = sopFinalCustomerMapper.select(selectCustomer);
        if (CollectionUtils.isNotEmpty(sopFinalCustomers)) {
            Set<Long> delIds = sopFinalCustomers.stream().map(SopFinalCustomer::getId).collect(Collectors.toSet());
            sopFinalCustomerMapper.batchDelByIds(delIds);
            log.info("clearWhenSopDisabled,sopId:{},需要删除的SopFinalCustomer:{}", sopId, delIds);
        }
        //删除提醒
        DelSopRemindDto dto = new DelSopRemindDto();
        dto.setSopId(sopId);
        // Remind cleanup is best effort. Its failure is swallowed so it cannot roll back the other
        // deletes in this transaction.
        try {
            remindService.delSopRemind(Collections.singletonList(dto));
        } catch (Exception e) {
            log.error("clearWhenSopDisabled,sopId:{},delSopRemind error", sopId, e);
        }
        //删除阶段计算记录
        List<Long> calculateIds = sopStageCalculateMapper.selectIdBySopIdAndStatus(sop.getId(), Arrays.asList(CalculateStatusEnum.IN_CAL.getStatus(), CalculateStatusEnum.CAL_DONE.getStatus()));
        if (CollectionUtils.isNotEmpty(calculateIds)) {
            sopStageCalculateMapper.batchDelByIds(calculateIds);
            log.info("clearWhenSopDisabled,sopId:{},需要删除的sopStageCalculate:{}", sopId, calculateIds);
        }
        //删除扫描任务记录
        SopTaskScanLog delLog = new SopTaskScanLog();
        delLog.setSopId(sop.getId());
        sopTaskScanLogMapper.delete(delLog);
    }

}
