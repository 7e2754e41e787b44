package com.syrizo.scrm.meeting.service.impl;
import cn.mirevo.wework.sdk.api.ScheduleClient;
import cn.mirevo.wework.sdk.api.req.AddScheduleReq;
import cn.mirevo.wework.sdk.api.req.Attendee;
import cn.mirevo.wework.sdk.api.req.DelScheduleReq;
import cn.mirevo.wework.sdk.api.req.Schedule;
import cn.mirevo.wework.sdk.entity.calendar.ScheduleAddResp;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JsonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GroupSendSource;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingGroupSendRelation;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGroupSendRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.EditTaskStatusReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.UpdateGroupSendReq;
import com.syrizo.scrm.groupsend.dto.response.AddOrModResp;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.GroupSendTaskService;
import com.syrizo.scrm.meeting.dto.request.MeetingAddOrModReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingCancelReqDto;
import com.syrizo.scrm.meeting.service.MeetingService;
import com.syrizo.scrm.meeting.service.MeetingShareMemberService;
import com.syrizo.scrm.remind.dto.req.AddRemindReqDto;
import com.syrizo.scrm.remind.dto.req.DisableRemindReqDto;
import com.syrizo.scrm.remind.service.RemindService;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 会议表 服务实现类
 * </p>
 *
 */
@Service
public class MeetingServiceImpl implements MeetingService {

    private static final Logger log = LoggerFactory.getLogger(MeetingServiceImpl.class);

    @Autowired
    private MeetingMapper meetingMapper;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private MeetingShareMemberService meetingShareMemberService;
    @Autowired
    private GroupSendService groupSendService;
    @Autowired
    private RemindService remindService;
    @Autowired
    private ScheduleClient scheduleClient;
    @Autowired
    private MeetingGroupSendRelationMapper meetingGroupSendRelationMapper;
    @Autowired
    private GroupSendTaskService groupSendTaskService;

    /**
     * 创建日程
     */
    private String createSchedule(String calId,MeetingAddOrModReqDto reqDto,CurrentUserInfo currentUserInfo,String weworkUserId,List<String> weworkUserIds){

        // Without a calendar id no schedule is created, and the empty string is what delSchedule
        // later treats as "nothing to delete".
        if(StringUtils.isBlank(calId)){
            log.info("calId为空");
            return "";
        }
        AddScheduleReq addScheduleReq = new AddScheduleReq();
        Schedule schedule = new Schedule();
        schedule.setOrganizer(weworkUserId);
        //日程时间到秒
        schedule.setStartTime((int)(reqDto.getStartTime().getTime()/1000));
        schedule.setEndTime((int)(reqDto.getEndTime().getTime()/1000));
        schedule.setSummary(reqDto.getTitle());
        schedule.setDescription(reqDto.getTitle());
        schedule.setCalId(calId);
        addScheduleReq.setSchedule(schedule);
        StringBuilder stringBuilder = new StringBuilder();
        //拆分分享人
        Lists.partition(weworkUserIds, 2000).forEach(partitionIds -> {
            List<Attendee> attendees = Lists.newArrayList();
            for (String wid : partitionIds) {
                Attendee attendee = new Attendee();
                attendee.setUserId(wid);
                attendees.add(attendee);
            }
            // The same schedule and request objects are reused for every chunk. Each iteration
            // replaces the attendee list before the call, so a chunk never carries attendees from
            // the one before.
            schedule.setAttendees(attendees);
            try {
                ScheduleAddResp scheduleAddResp = scheduleClient.addSchedule(
                        currentUserInfo.getCorpId(), addScheduleReq);
                stringBuilder.append(scheduleAddResp.getScheduleId()).append(',');
            }catch (Exception ex){
                log.info("创建日程异常:",ex);

            }
        });
        // Each id is followed by a comma, so the last one is cut off here, e.g. "a,b," becomes
        // "a,b". If every chunk failed, or the id list was empty, the result stays "".
        String result = stringBuilder.toString();
        if(StringUtils.isNotBlank(result)){
            result = result.substring(0,result.length()-1);
        }
        return result;
    }

    /**
     * 校验是否能取消
     */
    private void checkIsCanCancel(Meeting meeting,MeetingCancelReqDto reqDto){
        if(Objects.isNull(meeting)){
            log.info("根据meetingId:{}未获取到记录",reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"会议id不合法");
        }
        // Only a meeting whose status equals UN_START may be cancelled. Any other status is
        // rejected as a parameter error.
        if(!(MeetingStatus.UN_START.getValue() == meeting.getStatus())){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"未开始状态的会议才能取消");
        }
    }

    /**
     * Only members, invite content, report type and switches may change. Title, type, start and
     * end time must equal the stored values, and the meeting must still be unstarted.
     */
    private void checkIsCanMod(Meeting meeting,MeetingAddOrModReqDto reqDto){
        if(Objects.isNull(meeting)){
            log.info("根据meetingId:{}未获取到记录",reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"会议id不合法");
        }
        if(!(MeetingStatus.UN_START.getValue() == meeting.getStatus())){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"未开始状态的会议才能编辑");
        }
        //1. 校验标题能否修改
        if(!meeting.getTitle().equals(reqDto.getTitle())){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"会议主题不能修改");
        }

        if(!meeting.getType().equals(reqDto.getType())){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"会议类型不能修改");
        }
        if(!meeting.getStartTime().equals(reqDto.getStartTime())){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"会议开始时间不能修改");
        }
        if(!meeting.getEndTime().equals(reqDto.getEndTime())){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"会议结束时间不能修改");
        }
    }

    /**
     * This brings the group-send tasks bound to the meeting into line with the new
     * enableInviteCustomer flag. Relations are read whatever their state, so earlier cancelled
     * tasks can be re-enabled rather than duplicated.
     */
    private void handleGroupSend(MeetingAddOrModReqDto reqDto, Meeting meeting,
                                   CurrentUserInfo currentUserInfo, MultiSearchContactReq multiSearchContactReq){
        Integer oldEnableInviteCustomer = meeting.getEnableInviteCustomer();
        Integer newEnableInviteCustomer = reqDto.getEnableInviteCustomer();
        log.info("handleGroupSend,oldEnableInviteCustomer:{},newEnableInviteCustomer:{}",oldEnableInviteCustomer,newEnableInviteCustomer);
        //1.获取会议绑定的关系，不论状态为啥
        List<MeetingGroupSendRelation> relations = meetingGroupSendRelationMapper
                .selectRelationsByMeetingId(meeting.getId());
        Set<String> groupSendNums = null;
        if(CollectionUtils.isNotEmpty(relations)){
            groupSendNums = relations.stream()
                    .map(MeetingGroupSendRelation::getGroupSendNum).collect(Collectors.toSet());
        }
        log.info("handleGroupSend,groupSendNums:{}",groupSendNums);
        //2.如果原先是启用的
        if(NumberUtils.INTEGER_ONE.equals(oldEnableInviteCustomer)){
            //2.1 新的启用状态和原先的一致
            if(oldEnableInviteCustomer.equals(newEnableInviteCustomer)){
                //2.1.1 实时修改群发状态
                AddOrModReq addOrModReq = buildAddOrModReq(reqDto, meeting.getId(), multiSearchContactReq);
                // When the feature stays enabled, only tasks with createType 1 are rewritten in
                // place, using the fresh request content.
                List<String> taskNums = relations.stream().filter(relation -> relation.getCreateType()
                        .intValue() == 1).map(a -> a.getGroupSendNum()).collect(Collectors.toList());
                for(String taskNum:taskNums){
                    if(StringUtils.isNotBlank(taskNum)){
                        addOrModReq.setTaskNum(taskNum);
                        groupSendService.addOrModGroupSend(addOrModReq);
                    }
                }
                //2.2 新的启用状态和原先的不一致
            }else{
                //2.2.1 如果有创建群发的，全部取消
                if(CollectionUtils.isNotEmpty(groupSendNums)){
                    // One request object is reused for every task, and only the task number
                    // changes per iteration. Status 0 cancels the task, and a failure on one task
                    // does not stop the rest.
                    EditTaskStatusReq editTaskStatusReq = new EditTaskStatusReq();
                    editTaskStatusReq.setFkTaskId(meeting.getId());
                    editTaskStatusReq.setFkType(NumberUtils.INTEGER_ONE);
                    editTaskStatusReq.setTaskStatus(NumberUtils.INTEGER_ZERO);
                    for(String groupSendNum:groupSendNums){
                        try {
                            editTaskStatusReq.setTaskNum(groupSendNum);
                            log.info("开始取消群发任务,params:{}",editTaskStatusReq);
                            groupSendService.editTaskStatus(editTaskStatusReq);
                        }catch (Exception ex){
                            log.error("取消群发任务异常:",ex);
                        }
                    }
                }
            }
        //3.原先是未启用的
        }else{
            //3.1。启用状态改变了
            if(!oldEnableInviteCustomer.equals(newEnableInviteCustomer)){
                //3.1.1 如果存在创建会议自动创建的，就启用
                if(CollectionUtils.isNotEmpty(relations)){
                    // When re-enabling, tasks created earlier with createType 1 are switched back
                    // to status 1 instead of new ones being created.
                    List<MeetingGroupSendRelation> autoCreateRelations = relations.stream().filter(relation -> relation
                            .getCreateType().equals(NumberUtils.INTEGER_ONE)).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(autoCreateRelations)){
                        for(MeetingGroupSendRelation relation:autoCreateRelations){
                            EditTaskStatusReq editTaskStatusReq = new EditTaskStatusReq();
                            editTaskStatusReq.setTaskStatus(NumberUtils.INTEGER_ONE);
                            editTaskStatusReq.setTaskNum(relation.getGroupSendNum());
                            editTaskStatusReq.setFkType(NumberUtils.INTEGER_ONE);
                            editTaskStatusReq.setFkTaskId(relation.getMeetingId());
                            try{
                                groupSendService.editTaskStatus(editTaskStatusReq);
                            }catch (Exception ex){
                                log.error("启用群发任务:{}发生异常:",relation.getGroupSendNum(),ex);
                            }
                        }
                        //3.1.2 否则，去创建群发任务，保存关系
                    }else{
                        // A new task is created and its relation stored only when the new flag is
                        // 1, so moving from one disabled value to another creates nothing.
                        if(NumberUtils.INTEGER_ONE.equals(newEnableInviteCustomer)){
                            AddOrModReq addOrModReq = buildAddOrModReq(reqDto, meeting.getId(), multiSearchContactReq);
                            AddOrModResp addOrModResp = groupSendService.addOrModGroupSend(addOrModReq);
                            log.info("创建群发成功,addOrModResp:{}",addOrModResp);
                            MeetingGroupSendRelation meetingGroupSendRelation = buildMeetingGroupRelation(
                                    addOrModResp.getTaskNum(),meeting.getId(),NumberUtils.INTEGER_ONE,
                                    currentUserInfo.getId(),currentUserInfo.getCorpId()
                            );
                            // The relation row records the returned task number with createType 1,
                            // so later edits can find this task as an automatically created one.
                            meetingGroupSendRelationMapper.insert(meetingGroupSendRelation);
                        }
                    }
                    //原先完全没有，现在要启用
                }else{
                    if(NumberUtils.INTEGER_ONE.equals(newEnableInviteCustomer)){
                        AddOrModReq addOrModReq = buildAddOrModReq(reqDto, meeting.getId(), multiSearchContactReq);
                        AddOrModResp addOrModResp = groupSendService.addOrModGroupSend(addOrModReq);
                        log.info("创建群发成功,addOrModResp:{}",addOrModResp);
                        MeetingGroupSendRelation meetingGroupSendRelation = buildMeetingGroupRelation(
                                addOrModResp.getTaskNum(),meeting.getId(),NumberUtils.INTEGER_ONE,
                                currentUserInfo.getId(),currentUserInfo.getCorpId()
                        );
                        meetingGroupSendRelationMapper.insert(meetingGroupSendRelation);
                    }
                }
            }
            //3.2 同步更新所有群发任务内容
            if(CollectionUtils.isNotEmpty(groupSendNums)){
                UpdateGroupSendReq updateGroupSendReq = new UpdateGroupSendReq();
                updateGroupSendReq.setContents(reqDto.getContentList());
                updateGroupSendReq.setDeadline(reqDto.getEndTime());
                updateGroupSendReq.setFkId(meeting.getId());
                updateGroupSendReq.setFkType(NumberUtils.INTEGER_ONE);
                updateGroupSendReq.setOperatorId(currentUserInfo.getId());
                updateGroupSendReq.setSource(GroupSendSource.MEETING_SERVICE.getType());
                for(String groupSendNum:groupSendNums){
                    updateGroupSendReq.setTaskNum(groupSendNum);
                    try {
                        groupSendTaskService.updateWithOutParam(updateGroupSendReq);
                    }catch (Exception ex){
                        log.error("更新群发任务:{}的内容发生异常:",groupSendNum,ex);
                    }
                }
            }
        }

    }

    private MeetingGroupSendRelation buildMeetingGroupRelation(String groupSendNum, Long meetingId, Integer createType, Long userId, String corpId) {
        MeetingGroupSendRelation meetingGroupSendRelation = new MeetingGroupSendRelation();
        meetingGroupSendRelation.setGroupSendNum(groupSendNum);
        meetingGroupSendRelation.setMeetingId(meetingId);
        meetingGroupSendRelation.setCreateType(createType);
        meetingGroupSendRelation.setCreateBy(userId);
        meetingGroupSendRelation.setCreateTime(new Date());
        meetingGroupSendRelation.setUpdateTime(new Date());
        meetingGroupSendRelation.setIsDeleted(NumberUtils.INTEGER_ZERO);
        meetingGroupSendRelation.setCorpId(corpId);
        return meetingGroupSendRelation;
    }

    private void handleRemind(MeetingAddOrModReqDto reqDto, Long meetingId, Long userId, Long bizId, String corpId, MultiSearchContactResp multiSearchContactResp, String fullMeetingUrl) {
        //1.取消之前的提醒
        DisableRemindReqDto disableRemindReqDto = new DisableRemindReqDto(meetingId, NumberUtils.INTEGER_ONE);
        remindService.disableRemind(disableRemindReqDto);
        //构造参数
        AddRemindReqDto addRemindReqDto = buildAddRemindReqDto(reqDto, userId, bizId, corpId, meetingId, multiSearchContactResp,fullMeetingUrl);
        remindService.addRemind(addRemindReqDto);
    }

    private void delSchedule(String scheduleId,String corpId){
        if(StringUtils.isNotBlank(scheduleId)){
            log.info("开始删除日程,params:{}",scheduleId);
            // The stored value is the comma-joined list built by createSchedule, so each part is
            // one schedule id and is deleted on its own.
            String[] scheduleIds = scheduleId.split(",");
            for(String scId:scheduleIds){
                DelScheduleReq delScheduleReq = new DelScheduleReq();
                delScheduleReq.setScheduleId(scId);
                // Deletion is asynchronous and errors are only logged, so one bad id does not stop
                // the remaining deletions.
                try{
                    scheduleClient.asyncDelSchedule(corpId,delScheduleReq);
                }catch (Exception ex){
                    log.error("删除日程:{}发生异常",scId,ex);
                }
            }
        }
    }

    private void updateMeetingInfo(MeetingAddOrModReqDto reqDto, Meeting meeting,
                                   CurrentUserInfo currentUserInfo,String fullMeetingUrl) {
        //1.更新分享人信息
        Long userId = currentUserInfo.getId();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        //更新成员列表
        meetingShareMemberService.batchUpdateOrganizations(bizId,userId,meeting.getId(),reqDto.getNodeIds());
        meetingShareMemberService.batchUpdateMembers(
                bizId,corpId,userId,meeting.getId(),reqDto.getShareMemberList());
        //2.更新meeting信息
        meeting.setType(reqDto.getType());
        meeting.setStartTime(reqDto.getStartTime());
        meeting.setEndTime(reqDto.getEndTime());
        // A missing invite flag is stored as 0, so the column is never left null by an edit.
        if(Objects.isNull(reqDto.getEnableInviteCustomer())){
            meeting.setEnableInviteCustomer(NumberUtils.INTEGER_ZERO);
        }else{
            meeting.setEnableInviteCustomer(reqDto.getEnableInviteCustomer());
        }
        meeting.setInviteContent(JsonUtil.toStr(reqDto.getContentList()));
        meeting.setReportType(reqDto.getReportType());
        // The whole request, with its content list still unfilled at this point, is kept as JSON
        // in params.
        meeting.setParams(JsonUtil.toStr(reqDto));
        meeting.setUpdateBy(userId);
        meeting.setUpdateTime(new Date());
        //邀约内容
        String meetingInfo = reqDto.getContentList().stream()
                .filter(uniformMsgDto -> uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())).collect(Collectors.toList()).get(0).getContent();
        Map<Long, String> userId2NameMap = userMapper.selectUserIdAndNameByIds(bizId, corpId, Lists.newArrayList(userId));

        //处理会议内容,{nickname}、{meetingUrl}、${roomId} 公用
        String resultStr = meetingInfo.replace("${nickname}", userId2NameMap.get(userId));
        resultStr = resultStr.replace("${meetingUrl}", fullMeetingUrl);
        resultStr = resultStr.replace("${roomId}", meeting.getStudentCode());
        // A copy is taken because a variable used inside the lambda must be effectively final.
        String finalResultStr = resultStr;
        reqDto.getContentList().forEach(uniformMsgDto -> {
            if (uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())) {
                uniformMsgDto.setContent(finalResultStr);
            }
        });

        if(meeting.getStartTime() != null && meeting.getEndTime() != null){
            long end = meeting.getEndTime().getTime();
            long start = meeting.getStartTime().getTime();
            // Duration is stored in seconds, e.g. 10:00 to 11:30 gives 5400000 ms and so 5400. If
            // either time is missing it is 0.
            int duration = (int)((end - start)/1000);
            meeting.setDuration(duration);
        }else {
            meeting.setDuration(0);
        }
        meeting.setMeetingInfo(resultStr);
        meeting.setRemindContent(reqDto.getRemind());
        meeting.setMeetingUrl(fullMeetingUrl);
        meeting.setInviteInfoType(reqDto.getInviteInfoType());
        meeting.setKeywordNotifySwitch(reqDto.getKeywordsNotifySwitch());
        meeting.setLiveDeliverySwitch(reqDto.getLiveDeliverySwitch());
        meeting.setLiveDeliveryTemplate(reqDto.getLiveDeliveryTemplate());
        meeting.setKeywordNotifyTemplate(reqDto.getKeywordsNotifyTemplete());
        meeting.setDeadlineVoisSwitch(reqDto.getVoiceNoticeDeadlineOn());
        meeting.setDeadlineGpTaskSwitch(reqDto.getGroupSendDeadlineOn());
        // The SMS signature and template are written only when a template object is sent.
        // Otherwise the stored values are kept.
        if (Objects.nonNull(reqDto.getOrderSmsTemplate())) {
            meeting.setOrderSmsSign(reqDto.getOrderSmsTemplate().getSignatureId());
            meeting.setOrderSmsTemplate(reqDto.getOrderSmsTemplate().getContent());
        }
        log.info("update meetingInfo:{}", JSON.toJSONString(meeting));
        // The selective update writes only non-null fields, so any field left null above keeps its
        // stored value.
        meetingMapper.updateByPrimaryKeySelective(meeting);
    }

}
