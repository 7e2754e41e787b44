/*
 * Turns live-room call tasks into voice call detail rows, one for each customer who got a meeting
 * reminder but never arrived. doTask reads recent call tasks of the no-arrival type and skips any
 * task that already has details. For each remaining task it takes the reminded contacts and
 * removes those with a recorded arrival. It then looks up each remaining contact's name and mobile
 * in the customer center and batch-inserts one unexecuted detail per phone. State lives only in
 * the database, so once a task has a detail row, later runs skip it.
 */
package com.syrizo.scrm.meeting.support;

import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.syrizo.scrm.call.enums.VoiceCallStatusEnum;
import com.syrizo.scrm.common.enums.CallTaskFkTypeEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.call.dto.CallTaskQueryParams;
import com.syrizo.scrm.dal.call.entity.CallTask;
import com.syrizo.scrm.dal.call.entity.CallTaskDetail;
import com.syrizo.scrm.dal.call.entity.CallTaskDetailCriteria;
import com.syrizo.scrm.dal.call.mapper.CallTaskDetailMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskMapper;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton whose only fields are injected mappers and services, so it holds no per-run
 * state between calls.
 */
@Service
public class UnArriveRoomTaskSupport {
    private static final Logger log = LoggerFactory.getLogger(UnArriveRoomTaskSupport.class);
    @Resource
    private CallTaskMapper callTaskMapper;
    @Resource
    private IdGen idGen;
    @Resource
    private CallTaskDetailMapper callTaskDetailMapper;
    @Resource
    private CcCustomerNumService ccCustomerNumService;

    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;
    @Resource
    private MeetingSendDetailMapper meetingSendDetailMapper;

    /**
     * 为直播间未到课用户生成语音外呼任务详情
     */

    public void doTask(){
        // The query filters on the no-arrival foreign key type and a plan-complete window that
        // ends at the current time; the query type is set to the yes value of YnEnum.
        CallTaskQueryParams callTaskQueryParams = new CallTaskQueryParams();
        callTaskQueryParams.setFkType(CallTaskFkTypeEnum.NO_ARRIVE_MEETING.getValue());
        callTaskQueryParams.setPlanCompleteStartTime(DateUtil.getDateAddDay(new Date(),-1));
        callTaskQueryParams.setQueryType(YnEnum.YES.getValue());
        callTaskQueryParams.setPlanCompleteEndTime(new Date());

        //获取最近一天内计划完成的未到课语音任务
        List<CallTask> callTasks = callTaskMapper.queryList(callTaskQueryParams);
        if(CollectionUtils.isEmpty(callTasks)){
            return;
        }
        List<Long> collect = callTasks.stream().map(CallTask::getId).collect(Collectors.toList());
        log.info("【创建语音详情】需要群发的任务未:{}", JSON.toJSONString(collect));
        for (CallTask callTask : callTasks) {
            //先判断有没有生成过
            CallTaskDetailCriteria callTaskDetailCriteria = new CallTaskDetailCriteria();
            // Any detail row for this task, whatever its status, counts as already generated.
            callTaskDetailCriteria.createCriteria().andCallTaskIdEqualTo(callTask.getId());
            List<CallTaskDetail> exist = callTaskDetailMapper.selectByExample(callTaskDetailCriteria);
            if(!CollectionUtils.isEmpty(exist)){
                log.info("【创建语音详情】任务详情已经生成，无需重复生成 taskId:{}",callTask.getId());
                continue;
            }
            List<Long> existId = exist.stream().map(CallTaskDetail::getId).collect(Collectors.toList());
            log.info("【创建语音详情】待执行任务详情:{}", JSON.toJSONString(existId));
              // Only tasks with the no-arrival type and an fk id are handled, and the fk id is
              // used as the meeting id. The biz id scopes every lookup, and other tasks pass
              // through with nothing written.
              if(!Objects.isNull(callTask.getFkType()) && CallTaskFkTypeEnum.NO_ARRIVE_MEETING.getValue() == callTask.getFkType()
                      && !Objects.isNull(callTask.getFkId())){
                  // Reminder send records for this one meeting give the contacts who were expected
                  // to attend. If there are none, nobody can be called, so the task is logged as
                  // an error and skipped.
                  List<MeetingSendDetail> meetingSendDetails = meetingSendDetailMapper.queryRemindByMeetingIds(callTask.getBizId(), Lists.newArrayList(callTask.getFkId()));
                  if (CollectionUtils.isEmpty(meetingSendDetails)){
                      log.error("【直播间群发】: MeetingSendDetail isNull ：taskId: {},",callTask.getId());
                      continue;
                  }
                  //应该发送消息未contactId 集合
                  Set<String> shouSendNoArriveGroupSend = meetingSendDetails.stream().map(MeetingSendDetail::getContactId).collect(Collectors.toSet());

                  // Attendance list of the same meeting; when it is empty, nobody is removed and
                  // every reminded contact stays in the call set.
                  List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.queryMeetingCustomerByMeetingId(callTask.getBizId(), callTask.getFkId());
                  if (!CollectionUtils.isEmpty(meetingCustomerInfos)) {
                      // A contact counts as arrived only with an arrival time and a non-blank
                      // contact id. Example: reminded {A, B, C}, A arrived, and B is listed
                      // without an arrival time, which leaves {B, C} to call.
                      Set<String>  arriveMeetingContactId = meetingCustomerInfos.stream()
                              .filter(customerInfo -> (customerInfo.getArrivalTime() != null && StringUtils.isNotBlank(customerInfo.getContactId())))
                              .map(MeetingCustomerInfo::getContactId).collect(Collectors.toSet());
                      log.info("【直播间群发】直播间已到课用户contactId 为：{}", JSON.toJSONString(arriveMeetingContactId));
                      // 移除所有已到课的 contactId
                      shouSendNoArriveGroupSend.removeAll(arriveMeetingContactId);
                  }
                  // If every reminded contact arrived, no detail is written, so the task still has
                  // none and will be checked again on a later run while it stays in the query
                  // window.
                  if(CollectionUtils.isEmpty(shouSendNoArriveGroupSend)) continue;

                  // The contact ids came from a set, so duplicate reminder records produce at most
                  // one CustomerDto per contact.
                  List<CustomerDto> customerDtoList = shouSendNoArriveGroupSend.stream().map((item) -> {
                      CustomerDetailResp detailByType = null;
                      try {
                          // A failing lookup is logged and only that contact is dropped, so one
                          // bad contact does not stop the rest of the task.
                          detailByType = ccCustomerNumService.getCustomerDetailByType(callTask.getBizId(), item);
                      } catch (Exception e) {
                          log.error("[meeting add]调用customerNumSerImpl 异常：param:bizId: {},userId: {} ,errorMessage", callTask.getBizId(), item, e);
                      }
                      if (Objects.isNull(detailByType)) {
                          return null;
                      }
                      // Contacts without a primary mobile cannot be dialled and are left out;
                      // continuing the example, if C has no mobile, only B gets a detail row.
                      if (StringUtils.isBlank(detailByType.getMobile1())) return null;
                      CustomerDto customerDto = new CustomerDto();
                      customerDto.setName(detailByType.getName());
                      customerDto.setPhone(detailByType.getMobile1());
                      return customerDto;
                  }).filter(Objects::nonNull).collect(Collectors.toList());

                  log.info("【创建语音详情】待语音通知任务用户信息未：taskId:{},{}",callTask.getId(),JSON.toJSONString(customerDtoList));

                  //保存语音明细
                  List<CallTaskDetail> callTaskDetails = Lists.newArrayList();
                  for (CustomerDto customerDto : customerDtoList) {
                      CallTaskDetail detail = new CallTaskDetail();
                      // Each detail gets its own number from IdGen, and these numbers are what the
                      // log lists after the insert.
                      detail.setNum(idGen.getNum());
                      detail.setBizId(callTask.getBizId());
                      detail.setCorpId(callTask.getCorpId());
                      detail.setName(customerDto.getName());
                      detail.setPhone(customerDto.getPhone());
                      detail.setCallTaskId(callTask.getId());
                      detail.setUserId(-1L);
                      detail.setUserName("");
                      detail.setCreateBy(callTask.getCreateBy());
                      detail.setCreateTime(new Date());
                      detail.setUpdateBy(callTask.getUpdateBy());
                      detail.setUpdateTime(new Date());
                      // Both counters start at zero and the status is not-executed, with the
                      // execute time set to the creation time, so each row starts as an
                      // unattempted call.
                      detail.setCallCount(0);
                      detail.setCallSuccessCount(0);
                      detail.setVoiceTaskExecuteTime(new Date());
                      detail.setVoiceTaskStatus(VoiceCallStatusEnum.NOT_EXECUTE.getValue());
                      callTaskDetails.add(detail);
                  }
                  //批量写入语音明细
                  if(!CollectionUtils.isEmpty(callTaskDetails)){
                      // All details for one task go in as one batch insert. An empty list, for
                      // example when every lookup failed, inserts nothing and leaves the task
                      // without details for the next run.
                      callTaskDetailMapper.batchInsert(callTaskDetails);
                      List<String> collect1 = callTaskDetails.stream().map(CallTaskDetail::getNum).collect(Collectors.toList());
                      log.info("【创建语音详情】当前callTask 已经生成详情 detailInfo:{}",collect1);
                  }
              }
        }
    }
}
