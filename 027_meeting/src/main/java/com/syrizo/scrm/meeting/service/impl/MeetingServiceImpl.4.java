package com.syrizo.scrm.meeting.service.impl;
import cn.mirevo.wework.sdk.api.CalendarClient;
import cn.mirevo.wework.sdk.api.req.CalendarDetailReq;
import cn.mirevo.wework.sdk.entity.calendar.CalendarDetailResp;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.call.service.CallTaskService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.CallTaskFkTypeEnum;
import com.syrizo.scrm.common.enums.CallTypeEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.call.entity.CallTask;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjy;
import com.syrizo.scrm.dal.meeting.entity.MeetingGroupSendRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGroupSendRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.response.AddOrModResp;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.meeting.dto.BuildMeetingUrlResDto;
import com.syrizo.scrm.meeting.dto.ShareMemberDto;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudCreateRoomResponse;
import com.syrizo.scrm.meeting.dto.request.AddOrEditLiveRequestDto;
import com.syrizo.scrm.meeting.dto.request.MeetingAddOrModReqDto;
import com.syrizo.scrm.meeting.dto.request.SetShareInfoDto;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingKeywordService;
import com.syrizo.scrm.meeting.service.MeetingService;
import com.syrizo.scrm.meeting.service.MeetingShareMemberService;
import com.syrizo.scrm.remind.dto.req.AddRemindReqDto;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.service.MeetingCacheService;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>直播服务实现</p>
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
    private MeetingSettingMapper meetingSettingMapper;
    @Autowired
    private BaijiacloudApiService baijiacloudApiService;
    @Autowired
    private MultiSelectService multiSelectService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private GroupSendService groupSendService;
    @Autowired
    private RemindService remindService;
    @Autowired
    private CalendarClient calendarClient;
    @Autowired
    private MeetingGroupSendRelationMapper meetingGroupSendRelationMapper;
    @Autowired
    private MeetingBjyMapper meetingBjyMapper;
    @Autowired
    private MeetingKeywordService keywordService;
    @Autowired
    private CallTaskService callTaskService;
    @Resource
    private MeetingCacheService meetingCacheService;

    /**
     * WeWork error codes after which the stored calendar is treated as unusable, so a new calendar
     * is created in the catch block below instead of failing; codes not in this list leave calId
     * as it was.
     */
    private static final List<Integer> needCreateCalendarCodes = Lists.newArrayList(90457, 90459, 90461, 90466);

    /**
     * 创建直播
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void add(MeetingAddOrModReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long userId = currentUserInfo.getId();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        log.info("add, params:{}, corpId:{}, operatorId:{}", reqDto, corpId, userId);
        // The type is forced to 1 before validation, so the invite-customer branches below always
        // depend only on enableInviteCustomer.
        reqDto.setType(1);
        reqDto.validateParams();

        // A meeting that has already ended is rejected, but a start time in the past is still
        // accepted here.
        Preconditions.checkArgument(reqDto.getEndTime().getTime() > System.currentTimeMillis(), "会议结束时间不能小于当前时间");

        //会议共享内容成员校验：员工和部门同时校验
        List<ShareMemberDto> shareMemberList = meetingShareMemberService.getShareMembers(bizId, corpId, reqDto.getWeworkUserNums(), reqDto.getNodeIds());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(shareMemberList), "共享成员不能为空");
        reqDto.setShareMemberList(shareMemberList);
        //构建邀请客户条件结果
        MultiSearchContactResp multiSearchContactResp = null;
        MultiSearchContactReq multiSearchContactReq = null;
        if (NumberUtils.INTEGER_ONE.equals(reqDto.getType()) && NumberUtils.INTEGER_ONE.equals(reqDto.getEnableInviteCustomer())) {
            multiSearchContactReq = buildMultiSearchContactReq(reqDto, currentUserInfo);
            multiSearchContactResp = multiSelectService.multiSearchContact(multiSearchContactReq, true);
            // Inviting customers with an empty selection fails the whole add before any room is
            // created or any row is written.
            if (Objects.isNull(multiSearchContactResp) || CollectionUtils.isEmpty(multiSearchContactResp.getList())) {
                log.info("根据条件multiSearchContactReq:{}未查询到客户", multiSearchContactReq);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "所选客户人数为0");
            }
            // The request id from the search is carried into the group-send request, so both run
            // against the same customer result.
            multiSearchContactReq.setRequestId(multiSearchContactResp.getRequestId());
        }
        MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(currentUserInfo.getCorpId());
        checkMeetingSetting(meetingSetting);

        BaijiacloudCreateRoomResponse roomResponse = null;
        if (StringUtils.isNotBlank(reqDto.getRoomId())) {
            //将该已有直播间当做本次直播使用，先校验roomId存在性
            MeetingBjy meetingBjy = meetingBjyMapper.getBjyMeeting(reqDto.getRoomId(), currentUserInfo.getBizId(),
                    currentUserInfo.getCorpId());
            if (Objects.isNull(meetingBjy)) {
                log.info("add meeting 参数不合法，传进来的roomId 未查询到对应的百家云会议， roomId:{}", reqDto.getRoomId());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "创建会议失败，请稍后重试");
            }
            roomResponse = new BaijiacloudCreateRoomResponse();
            roomResponse.setRoomId(meetingBjy.getRoomId());
            roomResponse.setAdminCode(meetingBjy.getAdminCode());
            roomResponse.setTeacherCode(meetingBjy.getTeacherCode());
            roomResponse.setStudentCode(meetingBjy.getStudentCode());
            // Reusing an existing room marks that room record as overridden; the room codes are
            // copied rather than requested again from the cloud.
            meetingBjyMapper.updateOverride(reqDto.getRoomId(), currentUserInfo.getBizId(), currentUserInfo.getCorpId());
        } else {
            //调百家云创建直播
            AddOrEditLiveRequestDto addOrEditLiveRequestDto = buildAddOrEditLiveRequestDto(reqDto, meetingSetting);
            try {
                //创建房间
                roomResponse = baijiacloudApiService.createRoom(addOrEditLiveRequestDto);
            } catch (Exception e) {
                log.error("创建百家云会议发送异常:", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建会议失败，请稍后重试");
            }
        }
        // The meeting number is generated before the URL is built because the URL embeds it.
        String meetingNum = idGen.getNum();
        BuildMeetingUrlResDto buildMeetingUrlResDto = buildMeetingUrl(reqDto, meetingSetting, roomResponse,
                currentUserInfo.getBizId(), meetingNum);
        String originMeetingUrl = buildMeetingUrlResDto.getOriginMeetingUrl();
        String fullMeetingUrl = buildMeetingUrlResDto.getFullMeetingUrl();

        //保存到对应的表中
        Meeting meeting = buildMeeting(reqDto, currentUserInfo, roomResponse, fullMeetingUrl, meetingNum, originMeetingUrl);
        meetingMapper.insertSelective(meeting);
        //批量保存会议组织节点成员信息
        meetingShareMemberService.batchSaveOrganizations(bizId, userId, meeting.getId(), reqDto.getNodeIds());
        //批量保存会议组织成员信息
        meetingShareMemberService.batchSaveMembers(bizId, corpId, userId, meeting.getId(), shareMemberList);
        //保存到海报和素材的关联表中
        addSaveMaterial(reqDto, meeting);
        //保存会议到关键词的关联关系中
        keywordService.associateMeetingWithKeywords(meeting, reqDto.getKeywordGroups(),
                currentUserInfo.getBizId(), reqDto.getType(), YnEnum.YES.getValue());
       //自动创建群发任务
        if (NumberUtils.INTEGER_ONE.equals(reqDto.getType()) && NumberUtils.INTEGER_ONE.equals(reqDto.getEnableInviteCustomer())) {
            AddOrModReq addOrModReq = buildAddOrModReq(reqDto, meeting.getId(), multiSearchContactReq);
            // A failed auto group send is only logged; the meeting and later steps still commit,
            // with no relation row written.
            try {
                AddOrModResp addOrModResp = groupSendService.addOrModGroupSend(addOrModReq);
                log.info("创建群发成功,addOrModResp:{}", addOrModResp);
                MeetingGroupSendRelation meetingGroupSendRelation = buildMeetingGroupRelation(addOrModResp.getTaskNum(), meeting.getId(),
                        NumberUtils.INTEGER_ONE, currentUserInfo.getId(), currentUserInfo.getCorpId());
                //插入关联关系
                meetingGroupSendRelationMapper.insert(meetingGroupSendRelation);
            }catch (Exception e) {
                log.error("自动创建群发任务发生异常:", e);
            }
        }
        // Runs after the meeting insert because it needs meeting.getId() for the call task and the
        // group send.
        supportMeetingCommerceTask(currentUserInfo, reqDto, meeting, multiSearchContactResp);
        AddRemindReqDto addRemindReqDto = buildAddRemindReqDto(reqDto, currentUserInfo.getId(), currentUserInfo.getBizId(),
                currentUserInfo.getCorpId(), meeting.getId(), multiSearchContactResp, fullMeetingUrl);
        //添加提醒
        remindService.addRemind(addRemindReqDto);
        //创建日历和日程
        // 如果 调用日历接口那一段报错了，应该调用日程一段
        String calId = meetingMapper.selectByCorpIdAndCreateBy(currentUserInfo.getCorpId(), currentUserInfo.getId(), meeting.getId());
        String weworkUserId = userMapper.getWeworkUserIdByUserId(currentUserInfo.getId());
        List<String> weworkUserIds = shareMemberList.stream().map(ShareMemberDto::getWeworkUserId).collect(Collectors.toList());
        // Falls back to the first share member when the operator has no bound wework user;
        // shareMemberList was checked non-empty above, so get(0) cannot hit an empty list.
        if (StringUtils.isBlank(weworkUserId)) {
            weworkUserId = weworkUserIds.get(0);
        }
        try {
            if (StringUtils.isNotBlank(calId)) {
                log.info("历史日历id:{}", calId);
                // 获取日历详情 拿到calid 对应的organizer
                CalendarDetailReq calendarDetailReq = new CalendarDetailReq();
                calendarDetailReq.setCalIdList(Lists.newArrayList(calId));
                CalendarDetailResp calendarDetailResp = calendarClient.getCalendarDetail(currentUserInfo.getCorpId(), calendarDetailReq);
                log.info("calId:{},calendarDetailResp:{}", calId, calendarDetailResp);
                // The schedule must be created by the calendar's organizer, so the organizer
                // returned for the existing calId replaces the operator's own wework user id; this
                // throws if the detail list is empty, which is caught below.
                weworkUserId = calendarDetailResp.getCalendarList().get(0).getOrganizer();
            }else {
                log.info("重新生成日历,weworkUserId:{}", weworkUserId);
                calId = createCalendar(currentUserInfo, reqDto, weworkUserId);
            }
        } catch (Exception e) {
            log.error("生成日历和日程异常:", e);
            if (e instanceof WeworkException) {
                WeworkException weworkException = (WeworkException)e;
                Integer errorCode = weworkException.getErrorCode();
                if (needCreateCalendarCodes.contains(errorCode)) {
                    //重新生成日历
                    calId = createCalendar(currentUserInfo, reqDto, weworkUserId);
                }
            }
        }

        //创建日程
        String scheduleId = "";
        // A schedule failure is only logged; the meeting is kept without a schedule id.
        if (StringUtils.isNotBlank(calId)) {
            try {
                scheduleId = createSchedule(calId, reqDto, currentUserInfo, weworkUserId, weworkUserIds);
            } catch (Exception e) {
                log.error("生成日程发生异常:", e);
            }
        }
        //更新会议的calId和scheduleId
        if (!StringUtils.isBlank(calId) || !StringUtils.isBlank(scheduleId)) {
            meetingMapper.updateCalIdAndScheduleIdById(calId, scheduleId, meeting.getId());
        }
        // The last argument tells the two tag sets apart: 0 for subscribe tags, 1 for
        // join-live-room tags.
        batchInsertMeetingTag(reqDto.getSubscribeTags(), meeting, 0);
        batchInsertMeetingTag(reqDto.getJoinLiveRoomTags(), meeting, 1);

        batchInsertMeetingReportMembers(reqDto.getReportWeworkUserNums(), meeting, currentUserInfo);
        // Share info and cache are set only when live delivery is on; failures in either are
        // logged and do not roll back the meeting.
        if (YnEnum.YES.getValue().equals(reqDto.getLiveDeliverySwitch())) {
            try {
                setRoomShareInfo(meeting, meetingSetting);
            } catch (Exception e) {
                log.error("setRoomShareInfo error", e);
            }
            try {
                meetingCacheService.setMeetingCache(meeting);
            } catch (Exception e) {
                log.error("meetingCacheService,setMeetingCache error", e);
            }
        }
    }

    /**
     * Pushes the room's share title, text, image and meeting URL to the cloud using the corp's
     * partner credentials from the meeting setting.
     */
    private void setRoomShareInfo(Meeting meeting, MeetingSetting meetingSetting) {
        SetShareInfoDto dto = new SetShareInfoDto();
        dto.setPrivateDomain(meetingSetting.getDominSite());
        dto.setPartnerId(meetingSetting.getBjyId());
        dto.setPartnerKey(meetingSetting.getBjyKey());
        dto.setTitle(meeting.getTitle());
        dto.setContent("精彩直播中,各位小伙伴快快前来围观");
        dto.setImg("https://img.baijiayun.com/0baijiatools/6d2b3b13c8e29eb4bec11e8581cd94f4/mini_program_invite.jpg@400h_500w");
        dto.setUrl(meeting.getMeetingUrl());
        baijiacloudApiService.setShareInfo(dto, meeting.getRoomId());
    }


    /**
     * 处理触达的方式
     */
    public void supportMeetingCommerceTask(CurrentUserInfo userInfo, MeetingAddOrModReqDto reqDto,
                                            Meeting meeting, MultiSearchContactResp multiSearchContactResp) {
        // Relies on add() having set shareMemberList on the request before this call.
        List<String> weworkUserNums = reqDto.getShareMemberList().stream().map(ShareMemberDto::getWeworkUserNum)
                .collect(Collectors.toList());

        CallTask callTask = null;

        // On a freshly inserted meeting these deadline fields are normally empty, so this lookup
        // matters only when the meeting already carries a voice task.
        if (Objects.nonNull(meeting.getDeadlineVoisId())) {
            callTask = callTaskService.selectByTaskId(meeting.getDeadlineVoisId());
            if (Objects.nonNull(callTask) && Objects.nonNull(callTask.getPlanCompleteTime()) &&
                    DateUtil.isTimeBefor(new Date(), callTask.getPlanCompleteTime())) {
            }
        }

        if (StringUtils.isNotBlank(meeting.getDeadlineGpTaskNum())) {
            List<MessageGroupSendTask> sendTasks =
                    groupSendService.queryEntityByTaskNum(Lists.newArrayList(meeting.getDeadlineGpTaskNum()));
            for (MessageGroupSendTask sendTask : sendTasks) {
                if (DateUtil.isTimeBefor(new Date(), sendTask.getDeadline())) {
                }
            }
        }

        //构建一个contactIds
        List<String> contactIds = null;
        // With no searched customers the id list is empty, not null, so logging it is always
        // valid.
        if (Objects.isNull(multiSearchContactResp) || CollectionUtils.isEmpty(multiSearchContactResp.getList())) {
           contactIds = Lists.newArrayList();
        } else {
            contactIds = multiSearchContactResp.getList().stream().map(SelectedContact2WeworkUserDto::getContactId)
                    .collect(Collectors.toList());
        }

        Long voiceTaskId = null;
        if (YnEnum.YES.getValue().equals(reqDto.getVoiceNoticeDeadlineOn())) {
            log.info("语音通知客户,meetingId:{},groupUserNums:{}", meeting.getId(), weworkUserNums);
            try {
                // An existing voice task has its unused details removed before a new task is
                // created.
                if (Objects.nonNull(callTask)) {
                    callTaskService.deleteUnUsedTaskDetail(callTask);
                }
                // The call task request must be present when the voice switch is on; it is tied to
                // this meeting as a no-arrival notice with SMS turned off.
                CallTaskReqDto callTaskReq = reqDto.getCallTaskReq();
                callTaskReq.setFkId(meeting.getId());
                callTaskReq.setFkType(CallTaskFkTypeEnum.NO_ARRIVE_MEETING.getValue());
                callTaskReq.setSmsNotice(YnEnum.NO.getValue());
                callTaskReq.setType(CallTypeEnum.VOICE.getValue());

                voiceTaskId = callTaskService.createNewVoiceTask(reqDto.getCallTaskReq(), userInfo, Lists.newArrayList());
                log.info("[meeting add]未到客通知 语音群发，创建语音群发任务Id:{},meetingId:{}: createUser:{},bizId:{}",
                        voiceTaskId, meeting.getId(), userInfo.getId(), userInfo.getBizId());
            } catch (Exception e) {
                log.error("[meeting add]未到客通知 语音群发创建失败，", e);
            }
        }

        String groupSendTaskNum = null;
        if (YnEnum.YES.getValue().equals(reqDto.getGroupSendDeadlineOn())) {
            log.info("语音通知客户info:{},meetingId:{},groupUserNums:{}",JSON.toJSONString(contactIds),
                    meeting.getId(), weworkUserNums);

            MultiSearchContactReq multiSearchContactReq =
                    buildMultiSearchContactReq(reqDto.getWeworkUserNums(), reqDto.getNodeIds(), LoginUtils.getCurrentUser());
            // The contact search is rebuilt from the share members and nodes, reusing the earlier
            // request id only when the invite search found customers.
            multiSearchContactReq.setSelectContactType(0);
            if (Objects.nonNull(multiSearchContactResp) && CollectionUtils.isNotEmpty(multiSearchContactResp.getList())) {
                multiSearchContactReq.setRequestId(multiSearchContactResp.getRequestId());
            }
            reqDto.getMeetingGroupSendReq().setDeadlineTime(reqDto.getEndTime());
            // The deadline equals the meeting end time, and the only reminder date is the
            // configured send time.
            reqDto.getMeetingGroupSendReq().setRemindDates(Lists.newArrayList(reqDto.getMeetingGroupSendReq().getSendTime()));

            AddOrModReq addOrModReq = buildMeetingCommerceGroupParam(reqDto, meeting.getId(), multiSearchContactReq);
            // Passing the existing task number makes addOrModGroupSend edit that task; when it is
            // null a new one is created. Unlike the voice task, a failure here is not caught and
            // rolls back the meeting.
            addOrModReq.setTaskNum(meeting.getDeadlineGpTaskNum());
            log.info("[meeting add]创建（编辑直播间）超时未到达群发参数为：{}",JSON.toJSONString(addOrModReq));
            AddOrModResp addOrModResp = groupSendService.addOrModGroupSend(addOrModReq);
            log.info("[meeting add]创建（编辑直播间）超时未到达群发响应结果为:{}", addOrModResp);

            groupSendTaskNum = addOrModResp.getTaskNum();
        }
        // The in-memory meeting is updated even when both ids are null, while the database row is
        // updated only when at least one id exists.
        meeting.setDeadlineVoisId(voiceTaskId);
        meeting.setDeadlineGpTaskNum(groupSendTaskNum);
        if (Objects.nonNull(voiceTaskId) || Objects.nonNull(groupSendTaskNum)) {
            Meeting update = new Meeting();
            update.setId(meeting.getId());
            update.setDeadlineVoisId(voiceTaskId);
            update.setDeadlineGpTaskNum(groupSendTaskNum);
            update.setInviteInfoType(reqDto.getInviteInfoType());
            meetingMapper.updateByPrimaryKeySelective(update);
        }
    }
}
