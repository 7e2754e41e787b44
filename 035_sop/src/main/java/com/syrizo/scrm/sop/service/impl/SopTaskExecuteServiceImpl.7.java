package com.syrizo.scrm.sop.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.call.service.CallTaskService;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.marketing.dto.sop.SopFinalCustomerBatchUpdateDto;
import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimesTask;
import com.syrizo.scrm.dal.marketing.mapper.SopMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesTaskMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.WeworkUserSendTargetPair;
import com.syrizo.scrm.groupsend.dto.request.AddOrModInnerGroupSendReq;
import com.syrizo.scrm.groupsend.service.GroupSendWrapService;
import com.syrizo.scrm.sop.dto.req.GroupSendDto;
import com.syrizo.scrm.sop.dto.req.ManualCallDto;
import com.syrizo.scrm.sop.operators.convert.ConvertServiceImpl;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SopTaskExecuteServiceImpl implements SopTaskExecuteService {
    private static final Logger log = LoggerFactory.getLogger(SopTaskExecuteServiceImpl.class);
    @Resource
    private SopMapper sopMapper;
    @Resource
    private SopTemplateTimesTaskMapper sopTemplateTimesTaskMapper;
    @Resource
    private SopTaskDetailMapper sopTaskDetailMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;
    @Resource
    private CallTaskService callTaskService;
    @Resource
    private ConvertServiceImpl convertServiceImpl;
    @Resource
    private UserMapper userMapper;
    @Resource
    private GroupSendWrapService groupSendWrapService;
    /**
     * Sends one WeWork group-send request per map key and returns one update row per detail
     * included in a request that was created. Details in groups skipped for a missing business
     * customer get no status change.
     */
    private List<SopFinalCustomerBatchUpdateDto> createWeworkGroupSend(Map<String, List<SopTaskDetail>> groupSendDetailMap) {
        log.info("createWeworkGroupSend");
        Map<Long, BusinessCustomer> businessCustomerMap = new HashMap<>();
        List<SopFinalCustomerBatchUpdateDto> updateStepCustomers = new ArrayList<>();
        for(Map.Entry<String, List<SopTaskDetail>> entry: groupSendDetailMap.entrySet()) {
            // key format: runTime$bizId$sopTaskTemplateTimesId$isVip
            String key = entry.getKey();
            // A key with fewer than four '$' parts throws ArrayIndexOutOfBoundsException, and a
            // non-numeric id part throws NumberFormatException; neither is caught, so the whole
            // call fails.
            String[] ids = key.split("\\$");
            String runTimeString = ids[0];
            Long bizId = Long.valueOf(ids[1]);
            Long sopTaskTemplateTimesId = Long.valueOf(ids[2]);
            Integer isVip = Integer.parseInt(ids[3]);;
            List<SopTaskDetail> taskDetails = entry.getValue();
            AddOrModInnerGroupSendReq req = new AddOrModInnerGroupSendReq();
            req.setTaskName("营销SOP企微群发");
            req.setSendType(1);
            // The run time part must match this pattern exactly, because the send time is parsed
            // from the key and not from the detail rows.
            req.setSendTime(DateUtil.parse(runTimeString, "yyyy-MM-dd HH:mm:ss"));
            req.setReceiveType(ReceiveType.CONTACT.getType());
            req.setVisible(NumberUtils.INTEGER_ZERO);
            // Message content comes from the first detail only, so every detail under one key is
            // expected to share the same task content. An empty detail list would throw here.
            GroupSendDto groupSendDto = JSONObject.parseObject(taskDetails.get(0).getTaskContent(), GroupSendDto.class);
            req.setFkTaskId(groupSendDto.getFkTaskId());
            req.setFkType(groupSendDto.getFkType());
            req.setContentList(groupSendDto.getContentList());
            List<WeworkUserSendTargetPair> sendTargetList = new ArrayList<>();
            req.setBizId(bizId);
            // Business customers are cached per bizId across keys, so each bizId is looked up once
            // per call. If the lookup finds nothing, the key is skipped and its details keep their
            // current status.
            if(!businessCustomerMap.containsKey(bizId)) {
                BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
                if(businessCustomer == null) {
                    continue;
                }
                req.setCorpId(businessCustomer.getCorpId());
                businessCustomerMap.put(bizId, businessCustomer);
            } else {
                req.setCorpId(businessCustomerMap.get(bizId).getCorpId());
            }
            Set<Long> userIds = new HashSet<>();
            Set<String> weworkContactIds = new HashSet<>();
            Set<Long> detailIds = new HashSet<>();
            List<SopTaskDetail> executedDetails = new ArrayList<>();
            for(SopTaskDetail sopTaskDetail: taskDetails) {
                weworkContactIds.add(sopTaskDetail.getCustomerId());
                userIds.add(sopTaskDetail.getUserId());
            }
            log.info("createWeworkGroupSend,runTimeString:{},bizId:{},sopTaskTemplateTimesId:{},isVip:{},detailIds:{}", runTimeString, bizId, sopTaskTemplateTimesId, isVip, detailIds);
            List<WeworkUserInfo> weworkUserInfos = weworkUserMapper.queryWeworkUserByBizIdUserIds(bizId, userIds);
            // toMap throws IllegalStateException if the mapper returns two rows with the same
            // userId.
            Map<Long, WeworkUserInfo> weworkUserInfoMap = weworkUserInfos.stream().collect(Collectors.toMap(WeworkUserInfo::getUserId, Function.identity()));
            // Only the value 1 selects the VIP send path; any other value uses the QYAPI path.
            if(isVip.equals(1)) {
                req.setTaskType(GroupSendTaskType.VIP_GROUP_SEND_CUSTOMER.getValue());
                Map<String, String> weworkContactIdAndDigitIdMap = new HashMap<>();
                // Converts contact ids to digit ids in one batch for the whole group, so there is
                // no per-detail lookup.
                Map map = convertServiceImpl.execConvert(bizId, weworkContactIds, OperatorResultCustomerType.WEWORK_CONTACT_ID, OperatorResultCustomerType.WEWORK_CONTACT_DIGIT_ID);
                if (!map.isEmpty()) {
                    map.forEach((k, v) -> {
                        log.info("createWeworkGroupSend,runTimeString:{},bizId:{},sopTaskTemplateTimesId:{},isVip:{},weworkContactId to digitId,{}:{}", runTimeString, bizId, sopTaskTemplateTimesId, isVip, k, v);
                        // Null results are dropped, so those contacts later fail the blank check
                        // and are left out of the send.
                        if (v == null) {
                            return;
                        }
                        String weworkDigitId;
                        // Digit ids may come back as non-String values, so they are normalised
                        // with toString for the String-keyed map.
                        if (v instanceof String) {
                            weworkDigitId = (String) v;
                        } else {
                            weworkDigitId = v.toString();
                        }
                        weworkContactIdAndDigitIdMap.put((String) k, weworkDigitId);
                    });
                }
                // A VIP target needs both the user's and the contact's digit id. Details missing
                // either are left out of detailIds, so their status is not updated below.
                for (SopTaskDetail taskDetail : taskDetails) {
                    WeworkUserInfo weworkUserInfo = weworkUserInfoMap.get(taskDetail.getUserId());
                    if (weworkUserInfo == null) {
                        log.info("createWeworkGroupSend,通过userId获取不到WeworkUserInfo,userId:{}", taskDetail.getUserId());
                        continue;
                    }
                    String weworkUserDigitId = weworkUserInfo.getWeworkDigitId();
                    if (StringUtils.isBlank(weworkUserDigitId)) {
                        log.info("createWeworkGroupSend,通过userId对应的weworkUserDigitId为空");
                        continue;
                    }
                    // The contact digit id is looked up by customerId, the same value that was
                    // passed to the conversion.
                    String weworkContactDigitId = weworkContactIdAndDigitIdMap.get(taskDetail.getCustomerId());
                    if (StringUtils.isBlank(weworkContactDigitId)) {
                        log.info("createWeworkGroupSend,通过customerNum获取不到weworkContactDigitId,customerNum:{}", taskDetail.getCustomerId());
                        continue;
                    }
                    WeworkUserSendTargetPair pair = new WeworkUserSendTargetPair();
                    pair.setWeworkUserNum(weworkUserInfo.getNum());
                    pair.setTargetId(taskDetail.getCustomerId());
                    pair.setWeworkDigitId(weworkUserDigitId);
                    pair.setTargetDigitId(weworkContactDigitId);
                    sendTargetList.add(pair);
                    detailIds.add(taskDetail.getId());
                    executedDetails.add(taskDetail);
                }
            } else {
                req.setTaskType(GroupSendTaskType.QYAPI.getValue());
                // The QYAPI path needs only the user's num and the customer id; digit ids are not
                // required.
                for(SopTaskDetail taskDetail: taskDetails) {
                    WeworkUserInfo weworkUserInfo = weworkUserInfoMap.get(taskDetail.getUserId());
                    if(weworkUserInfo == null) {
                        log.info("");
                        continue;
                    }
                    WeworkUserSendTargetPair pair = new WeworkUserSendTargetPair();
                    pair.setWeworkUserNum(weworkUserInfo.getNum());
                    pair.setTargetId(taskDetail.getCustomerId());
                    sendTargetList.add(pair);
                    detailIds.add(taskDetail.getId());
                    executedDetails.add(taskDetail);
                }
            }
            req.setSendTargetPairs(sendTargetList);
            // send time already passed: mark the details as not executed
            if(req.getSendTime().before(new Date())) {
                sopTaskDetailMapper.batchUpdateFkByIds(detailIds, null, null, TaskRunStatusEnum.UNEXECUTE.getStatus());
                return updateStepCustomers;
            }
            try {
                log.info("createWeworkGroupSend,sopTaskTemplateTimesId:{},runTimeString:{},req:{}", sopTaskTemplateTimesId, runTimeString, req);
                // If the request or the status update throws, the error is logged and the group
                // produces no update rows. Processing then continues with the next key.
                MessageGroupSendTask messageGroupSendTask = groupSendWrapService.addOrModInnerGroupSend(req);
                log.info("createWeworkGroupSend,sopTaskTemplateTimesId:{},runTimeString:{},taskId:{}", sopTaskTemplateTimesId, runTimeString, messageGroupSendTask.getId());
                // Details are marked CREATED and linked to the new group-send task id only after
                // the task exists.
                sopTaskDetailMapper.batchUpdateFkByIds(detailIds, messageGroupSendTask.getId(), null, TaskRunStatusEnum.CREATED.getStatus());
                for(SopTaskDetail taskDetail: executedDetails) {
                    SopFinalCustomerBatchUpdateDto batchUpdateDto = new SopFinalCustomerBatchUpdateDto();
                    batchUpdateDto.setSopId(taskDetail.getSopId());
                    batchUpdateDto.setSopContentId(taskDetail.getSopContentId());
                    batchUpdateDto.setUserId(taskDetail.getUserId());
                    // The update row's customerId is filled from customerNum, not from the
                    // detail's customerId, which here holds the WeWork contact id.
                    batchUpdateDto.setCustomerId(taskDetail.getCustomerNum());
                    batchUpdateDto.setSopTaskTemplateTimesId(taskDetail.getSopTaskTemplateTimesId());
                    batchUpdateDto.setSopTaskTemplateId(taskDetail.getSopTaskTemplateId());
                    updateStepCustomers.add(batchUpdateDto);
                }
            } catch (Exception e) {
                log.error("createWeworkGroupSend,addOrModInnerGroupSend error", e);
            }
        }
        return updateStepCustomers;
    }
    /**
     * Creates one manual call task per map key. It returns update rows only for keys whose task
     * was created; templates, users and business customers are cached for the whole call.
     */
    private List<SopFinalCustomerBatchUpdateDto> createManualCallTask(Map<String, List<SopTaskDetail>> manualCallRunTimeMobilesMap) {
        Map<Long, BusinessCustomer> businessCustomerMap = new HashMap<>();
        Map<Long, String> userIdMap = new HashMap<>();
        List<SopFinalCustomerBatchUpdateDto> updateStepCustomers = new ArrayList<>();
        Map<Long, SopTemplateTimesTask> taskMap = new HashMap<>();
        for(Map.Entry<String, List<SopTaskDetail>> entry: manualCallRunTimeMobilesMap.entrySet()) {
            // key format: runTime$bizId$sopTaskTemplateTimesTaskId$...$sopId
            String runTimeBizId = entry.getKey();
            String[] runTimeAndBizId = runTimeBizId.split("\\$");
            String runTimeString = runTimeAndBizId[0];
            Long bizId = Long.valueOf(runTimeAndBizId[1]);
            Long sopTaskTemplateTimesTaskId = Long.valueOf(runTimeAndBizId[2]);
            // The sopId is the fifth key part. The fourth part is not read, but it must exist for
            // this index to be valid.
            Long sopId = Long.valueOf(runTimeAndBizId[4]);
            List<SopTaskDetail> sopTaskDetails = entry.getValue();
            // A missing Sop is tolerated; the task is then created with a null createBy.
            Sop sop = sopMapper.selectByPrimaryKey(sopId);
            // The template is cached by id after its complete time is rewritten, so later keys
            // with the same id reuse the day taken from the first key that loaded it.
            if(!taskMap.containsKey(sopTaskTemplateTimesTaskId)) {
                SopTemplateTimesTask sopTemplateTimesTask = sopTemplateTimesTaskMapper.selectByPrimaryKey(sopTaskTemplateTimesTaskId);
                if(sopTemplateTimesTask != null) {
                    if(sopTemplateTimesTask.getExpectCompleteTime() != null) {
                        // expected completion: run day combined with the template's time of day
                        String runDayString = DateUtil.format(sopTaskDetails.get(0).getRunTime(), "yyyy-MM-dd");
                        String completeTimeString = DateUtil.format(sopTemplateTimesTask.getExpectCompleteTime(), "HH:mm:ss");
                        DateTime completeTime = DateUtil.parse(runDayString + " " + completeTimeString, "yyyy-MM-dd HH:mm:ss");
                        sopTemplateTimesTask.setExpectCompleteTime(completeTime);
                    }
                    taskMap.put(sopTaskTemplateTimesTaskId, sopTemplateTimesTask);
                }
            }
            Set<Long> detailIds = new HashSet<>();
            List<SopTaskDetail> executeDetails = new ArrayList<>();
            List<String> userIds = new ArrayList<>();
            List<CustomerDto> customers = new ArrayList<>();
            // Every detail becomes a customer of the call task, whether or not its user is found.
            // The phone is taken from the detail's customerId.
            for(SopTaskDetail sopTaskDetail: sopTaskDetails) {
                detailIds.add(sopTaskDetail.getId());
                executeDetails.add(sopTaskDetail);
                CustomerDto dto = new CustomerDto();
                dto.setPhone(sopTaskDetail.getCustomerId());
                dto.setUserId(sopTaskDetail.getUserId());
                customers.add(dto);
                // User nums are cached per userId. A missing user adds no num, but that user's
                // customers are still kept.
                String userNum = userIdMap.get(sopTaskDetail.getUserId());
                if(StringUtils.isBlank(userNum)) {
                    User user = userMapper.selectByPrimaryKey(sopTaskDetail.getUserId());
                    if (user != null) {
                        userIdMap.put(sopTaskDetail.getUserId(), user.getNum());
                        userIds.add(user.getNum());
                    }
                } else {
                    // userIds is a List, so a user with several details in the group is added once
                    // per detail.
                    userIds.add(userNum);
                }
            }
            // The task name comes from the first detail's content, so all details under one key
            // are expected to share it.
            ManualCallDto manualCallDto = JSONObject.parseObject(sopTaskDetails.get(0).getTaskContent(), ManualCallDto.class);
            CallTaskReqDto reqDto = new CallTaskReqDto();
            reqDto.setCustomers(customers);
            reqDto.setName(manualCallDto.getTaskName());
            reqDto.setType(0);
            reqDto.setAllocMode(-1);
            reqDto.setSendType(1);
            // The call send time is the first detail's run time, not the time string in the key.
            reqDto.setSendTime(sopTaskDetails.get(0).getRunTime());
            reqDto.setBizId(bizId);
            reqDto.setUserIds(userIds);
            SopTemplateTimesTask sopTemplateTimesTask = taskMap.get(sopTaskTemplateTimesTaskId);
            // The plan completion time is set only when the template exists and has an expected
            // complete time.
            if(sopTemplateTimesTask != null && sopTemplateTimesTask.getExpectCompleteTime() != null) {
                reqDto.setPlanCompleteTime(sopTemplateTimesTask.getExpectCompleteTime());
            }
            reqDto.setCreateBy(sop != null ? sop.getCreateBy() : null);
            // The corp lookup happens after the request is built. A missing business customer
            // skips the key, leaving its details untouched and adding no update rows.
            if(!businessCustomerMap.containsKey(bizId)) {
                BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
                if(businessCustomer == null) {
                    continue;
                }
                reqDto.setCorpId(businessCustomer.getCorpId());
                businessCustomerMap.put(bizId, businessCustomer);
            } else {
                reqDto.setCorpId(businessCustomerMap.get(bizId).getCorpId());
            }
            try {
                log.info("createManualCallTask,sopTaskTemplateTimesTaskId:{},runTimeString:{},req:{}", sopTaskTemplateTimesTaskId, runTimeString, reqDto);
                Long taskId = callTaskService.create(reqDto);
                log.info("createManualCallTask,sopTaskTemplateTimesTaskId:{},runTimeString:{},taskId:{}", sopTaskTemplateTimesTaskId, runTimeString, taskId);
                // Details are marked CREATED only after callTaskService returns a task id. On an
                // exception, nothing is updated for this key.
                sopTaskDetailMapper.batchUpdateFkByIds(detailIds, taskId, null, TaskRunStatusEnum.CREATED.getStatus());
                for(SopTaskDetail sopTaskDetail: executeDetails) {
                    SopFinalCustomerBatchUpdateDto batchUpdateDto = new SopFinalCustomerBatchUpdateDto();
                    batchUpdateDto.setSopId(sopTaskDetail.getSopId());
                    batchUpdateDto.setSopContentId(sopTaskDetail.getSopContentId());
                    batchUpdateDto.setUserId(sopTaskDetail.getUserId());
                    batchUpdateDto.setCustomerId(sopTaskDetail.getCustomerNum());
                    batchUpdateDto.setSopTaskTemplateTimesId(sopTaskDetail.getSopTaskTemplateTimesId());
                    batchUpdateDto.setSopTaskTemplateId(sopTaskDetail.getSopTaskTemplateId());
                    updateStepCustomers.add(batchUpdateDto);
                }
            } catch (Exception e) {
                log.error("createManualCallTask,sopTaskTemplateTimesTaskId:{},runTimeString:{},req:{},createTask error", sopTaskTemplateTimesTaskId, runTimeString, reqDto, e);
            }
        }
        return updateStepCustomers;
    }
}
