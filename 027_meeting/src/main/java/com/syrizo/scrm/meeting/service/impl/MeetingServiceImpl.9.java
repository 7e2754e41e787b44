package com.syrizo.scrm.meeting.service.impl;
import cn.mirevo.wework.sdk.api.CalendarClient;
import cn.mirevo.wework.sdk.api.req.AddCalendarReq;
import cn.mirevo.wework.sdk.api.req.QyCalendar;
import cn.mirevo.wework.sdk.entity.calendar.CalendarAddResp;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JsonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendSource;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.enums.meeting.MeetingLiveDeliveryAuthMode;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjyStudentInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyStudentInfoMapper;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.meeting.dto.BuildMeetingUrlResDto;
import com.syrizo.scrm.meeting.dto.ShareMemberDto;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudCreateRoomResponse;
import com.syrizo.scrm.meeting.dto.request.AddOrEditLiveRequestDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudBaseReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingAddOrModReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingGroupSendReq;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingService;
import com.syrizo.scrm.remind.dto.req.AddRemindReqDto;
import com.syrizo.scrm.remind.dto.req.RemindDetailReqDto;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.vip.dto.enums.SystemParamName;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MeetingServiceImpl implements MeetingService {
    private static final Logger log = LoggerFactory.getLogger(MeetingServiceImpl.class);

    @Autowired
    private BaijiacloudApiService baijiacloudApiService;

    @Autowired
    private CalendarClient calendarClient;

    @Value("${baijiacloud.quickenter.url}")
    private String quickEnterUrl;

    @Value("${baijiacloud.private.meeting.url}")
    private String privateEnterUrl;

    @Value("${scrm.meeting.commonDomainSiteUrl}")
    private String commonDomainSiteUrl;

    @Autowired
    private MeetingBjyStudentInfoMapper studentInfoMapper;

    @Resource
    private SettingService settingService;

    @Resource
    private MeetingUrlCommonService meetingUrlCommonService;


    private AddOrEditLiveRequestDto buildAddOrEditLiveRequestDto(MeetingAddOrModReqDto reqDto, MeetingSetting meetingSetting) {
        AddOrEditLiveRequestDto addOrEditLiveRequestDto = new AddOrEditLiveRequestDto();
        addOrEditLiveRequestDto.setName(reqDto.getTitle());
        addOrEditLiveRequestDto.setPrivateDomain(meetingSetting.getDominSite());
        addOrEditLiveRequestDto.setPartnerId(meetingSetting.getBjyId());
        addOrEditLiveRequestDto.setPartnerKey(meetingSetting.getBjyKey());
        addOrEditLiveRequestDto.setStartTime(reqDto.getStartTime().getTime());
        addOrEditLiveRequestDto.setEndTime(reqDto.getEndTime().getTime());
        addOrEditLiveRequestDto.setType(NumberUtils.INTEGER_TWO);
        addOrEditLiveRequestDto.setIsPushLive(reqDto.getIsPushLive());
        // Any templateType other than 1, including null, selects "triple".
        String templateName = "triple";
        if (reqDto.getTemplateType() != null) {
            templateName = reqDto.getTemplateType().intValue() == 1 ? "video" : "triple";
        }
        addOrEditLiveRequestDto.setTemplateName(templateName);
        // Room type is fixed at 2 and capacity at 0 for every room created here.
        addOrEditLiveRequestDto.setCapacity(NumberUtils.INTEGER_ZERO);

        // Maps the request's isPrivate (1, 2, other) to the room API values 6, 3 and 0; a null
        // isPrivate throws NullPointerException on unboxing.
        if (reqDto.getIsPrivate().intValue() == 1) {
            addOrEditLiveRequestDto.setIsPrivate(6);
        } else if (reqDto.getIsPrivate().intValue() == 2) {
            addOrEditLiveRequestDto.setIsPrivate(3);
        } else {
            addOrEditLiveRequestDto.setIsPrivate(0);
        }

        if (Objects.isNull(reqDto.getLiveDeliveryTemplate())) {
            addOrEditLiveRequestDto.setLiveSellTemplate(0);
        } else {
            addOrEditLiveRequestDto.setLiveSellTemplate(reqDto.getLiveDeliveryTemplate());
        }

        return addOrEditLiveRequestDto;
    }


    private Meeting buildMeeting(MeetingAddOrModReqDto reqDto,
                                 CurrentUserInfo currentUserInfo,
                                 BaijiacloudCreateRoomResponse roomResponse,
                                 String fullMeetingUrl,
                                 String meetingNum,
                                 String originMeetingUrl) {
        Meeting meeting = new Meeting();
        meeting.setTitle(reqDto.getTitle());
        meeting.setType(reqDto.getType());
        meeting.setStartTime(reqDto.getStartTime());
        meeting.setEndTime(reqDto.getEndTime());
        if (Objects.isNull(reqDto.getEnableInviteCustomer())) {
            meeting.setEnableInviteCustomer(NumberUtils.INTEGER_ZERO);
        } else {
            meeting.setEnableInviteCustomer(reqDto.getEnableInviteCustomer());
        }
        meeting.setInviteContent(JsonUtil.toStr(reqDto.getContentList()));
        meeting.setReportType(reqDto.getReportType());
        // Params is serialized after buildMeeting is entered but before the MEETING content is
        // rewritten below, so it still holds the raw placeholders.
        meeting.setParams(JsonUtil.toStr(reqDto));
        meeting.setBizId(currentUserInfo.getBizId());
        meeting.setCorpId(currentUserInfo.getCorpId());
        meeting.setCreateBy(currentUserInfo.getId());
        meeting.setCreateTime(new Date());
        meeting.setUpdateBy(currentUserInfo.getId());
        meeting.setUpdateTime(new Date());
        meeting.setIsDeleted(NumberUtils.INTEGER_ZERO);
        meeting.setStatus(NumberUtils.INTEGER_ZERO);
        meeting.setRoomId(roomResponse.getRoomId());
        meeting.setStudentCode(roomResponse.getStudentCode());
        meeting.setTeacherCode(roomResponse.getTeacherCode());
        meeting.setAdminCode(roomResponse.getAdminCode());
        meeting.setReportIsSend(NumberUtils.INTEGER_ZERO);
        meeting.setNum(meetingNum);
        meeting.setIsPushLive(reqDto.getIsPushLive());
        meeting.setTemplateType(reqDto.getTemplateType());
        meeting.setMeetingUrl(fullMeetingUrl);
        meeting.setOriginMeetingUrl(originMeetingUrl);
        meeting.setInviteInfoType(reqDto.getInviteInfoType());

        // Takes the first MEETING-type entry of contentList; with no such entry get(0) throws
        // IndexOutOfBoundsException, so callers must include one.
        String meetingInfo = reqDto.getContentList().stream().filter(uniformMsgDto -> uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())).collect(Collectors.toList()).get(0).getContent();
        // The ${nickname} placeholder is kept as a readable marker for the member nickname, while
        // ${meetingUrl} and ${roomId} are resolved now; note ${roomId} is filled with the student
        // code, not the room id.
        String resultStr = meetingInfo.replace("${nickname}", "{成员昵称}");
        resultStr = resultStr.replace("${meetingUrl}", fullMeetingUrl);
        resultStr = resultStr.replace("${roomId}", roomResponse.getStudentCode());
        String finalResultStr = resultStr;
        // Writes the filled-in text back into every MEETING entry of the request, so content later
        // passed on from this request (such as the group-send contentList) already carries the
        // real URL and student code instead of placeholders.
        reqDto.getContentList().forEach(uniformMsgDto -> {
            if (uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())) {
                uniformMsgDto.setContent(finalResultStr);
            }
        });
        meeting.setMeetingInfo(resultStr);
        meeting.setRemindContent(reqDto.getRemind());
        if (meeting.getStartTime() != null && meeting.getEndTime() != null) {
            long end = meeting.getEndTime().getTime();
            long start = meeting.getStartTime().getTime();
            // Duration is in seconds and truncates toward zero, e.g. 10:00 to 11:30 gives
            // 5,400,000 ms / 1000 = 5400; an end before start yields a negative value, and spans
            // over about 68 years overflow the int cast.
            int duration = (int) ((end - start) / 1000);
            meeting.setDuration(duration);
        } else {
            meeting.setDuration(0);
        }

        meeting.setLiveDeliverySwitch(reqDto.getLiveDeliverySwitch());
        meeting.setLiveDeliveryTemplate(reqDto.getLiveDeliveryTemplate());
        meeting.setIsPrivate(reqDto.getIsPrivate());
        meeting.setKeywordNotifySwitch(reqDto.getKeywordsNotifySwitch());
        meeting.setKeywordNotifyTemplate(reqDto.getKeywordsNotifyTemplete());
        meeting.setDeadlineGpTaskSwitch(reqDto.getGroupSendDeadlineOn());
        meeting.setDeadlineVoisSwitch(reqDto.getVoiceNoticeDeadlineOn());

        if (Objects.nonNull(reqDto.getOrderSmsTemplate())) {
            meeting.setOrderSmsSign(reqDto.getOrderSmsTemplate().getSignatureId());
            meeting.setOrderSmsTemplate(reqDto.getOrderSmsTemplate().getContent());
        }

        // The auth mode is stored only when live sale is switched on; otherwise the field stays
        // null.
        if (NumberUtils.INTEGER_ONE.equals(reqDto.getLiveDeliverySwitch())) {
            Integer authMode = settingService.getIntegerOrDefault(meeting.getBizId(),
                    SystemParamName.MEETING_LIVE_DELIVERY_AUTH_MODE.getKey(), MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT.getValue());
            meeting.setLiveDeliveryAuthMode(authMode);
        }
        return meeting;
    }

    private AddOrModReq buildAddOrModReq(MeetingAddOrModReqDto params, Long meetingId, MultiSearchContactReq multiSearchContactReq) {
        AddOrModReq addOrModReq = new AddOrModReq();
        // The remind set to null here is overwritten below by params.getRemind(), so the request's
        // value is what is sent.
        addOrModReq.setRemind(null);
        addOrModReq.setContentList(params.getContentList());
        addOrModReq.setDeadlineTime(params.getEndTime());
        addOrModReq.setFkType(NumberUtils.INTEGER_ONE);
        addOrModReq.setFkTaskId(meetingId);
        addOrModReq.setGroupsendContact(multiSearchContactReq);
        addOrModReq.setQueryType(NumberUtils.INTEGER_ONE);
        addOrModReq.setTaskName(params.getTitle());
        addOrModReq.setSendType(NumberUtils.INTEGER_ZERO);
        // The group send is scheduled one minute after the request is built rather than
        // immediately.
        addOrModReq.setSendTime(DateUtils.addMinutes(new Date(), 1));
        addOrModReq.setSource(GroupSendSource.MEETING_SERVICE.getType());
        addOrModReq.setRemind(params.getRemind());
        addOrModReq.setRemindType(params.getRemindType());
        addOrModReq.setRemindDates(params.getRemindDates());
        addOrModReq.setTaskType(GroupSendTaskType.SIDEBAR.getValue());
        return addOrModReq;
    }

    private AddOrModReq buildMeetingCommerceGroupParam(MeetingAddOrModReqDto param, Long meetingId, MultiSearchContactReq multiSearchContactReq) {
        MeetingGroupSendReq meetingGroupSendReq = param.getMeetingGroupSendReq();
        AddOrModReq addOrModReq = new AddOrModReq();
        addOrModReq.setContentList(meetingGroupSendReq.getContentList());
        addOrModReq.setDeadlineTime(meetingGroupSendReq.getDeadlineTime());
        addOrModReq.setFkType(GroupSendFkType.UN_ARRIVE_MEETING.getType());
        addOrModReq.setFkTaskId(meetingId);
        addOrModReq.setGroupsendContact(multiSearchContactReq);
        addOrModReq.setQueryType(NumberUtils.INTEGER_ONE);
        // The suffix marks this task as the no-show follow-up so it can be told apart from the
        // main meeting group send in task lists.
        addOrModReq.setTaskName(param.getTitle() + "（未到客群发）");
        addOrModReq.setSendType(NumberUtils.INTEGER_ZERO);
        addOrModReq.setSendTime(meetingGroupSendReq.getSendTime());
        addOrModReq.setSource(GroupSendSource.MEETING_SERVICE.getType());
        addOrModReq.setRemind(meetingGroupSendReq.getRemind());
        // Remind type is fixed at 1 here, unlike the main group send, which copies the request's
        // remind type.
        addOrModReq.setRemindType(NumberUtils.INTEGER_ONE);
        addOrModReq.setRemindDates(meetingGroupSendReq.getRemindDates());
        addOrModReq.setTaskType(GroupSendTaskType.SIDEBAR.getValue());
        // This follow-up task must not change the task's status when it is saved.
        addOrModReq.setNotUpdateTaskStatus(true);
        addOrModReq.setEnableInviteCustomer(param.getEnableInviteCustomer());
        return addOrModReq;
    }


    private AddRemindReqDto buildAddRemindReqDto(MeetingAddOrModReqDto params, Long userId, Long bizId, String corpId, Long meetingId, MultiSearchContactResp multiSearchContactResp, String fullMeetingUrl) {
        AddRemindReqDto addRemindReqDto = new AddRemindReqDto();
        addRemindReqDto.setOperatorId(userId);
        addRemindReqDto.setBizId(bizId);
        addRemindReqDto.setCorpId(corpId);
        addRemindReqDto.setBizType(NumberUtils.INTEGER_ONE);
        addRemindReqDto.setRemindType(params.getRemindType());
        String remind = params.getRemind();
        // For internal meetings the URL is appended after a "##" separator; a null remind becomes
        // the literal "null##" followed by the URL.
        if (MeetingType.INTERNAL_MEETING.getValue() == params.getType().intValue()) {
            remind += ("##" + fullMeetingUrl);
        }
        addRemindReqDto.setContent(remind);

        addRemindReqDto.setFkId(meetingId);
        addRemindReqDto.setFkCreateBy(userId);
        addRemindReqDto.setMeetingType(params.getType());

        List<RemindDetailReqDto> remindDetailReqDtos = Lists.newArrayList();
        addRemindReqDto.setRemindDetailReqDtos(remindDetailReqDtos);

        List<Date> remindDates = params.getRemindDates();
        Map<String, List<SelectedContact2WeworkUserDto>> weworkUserNum2ContactNameMap = Maps.newHashMap();
        // 会议,客户邀约才能关联客户昵称

        if (NumberUtils.INTEGER_ONE.equals(params.getType()) && NumberUtils.INTEGER_ONE.equals(params.getEnableInviteCustomer())) {
            // Grouping by wework number keeps every contact for a member; only the first contact
            // per member is used below.
            weworkUserNum2ContactNameMap = multiSearchContactResp.getList().stream().collect(Collectors.groupingBy(SelectedContact2WeworkUserDto::getWeworkNum));
        }


        // One reminder detail is created for every date and member pair, e.g. 2 dates and 3
        // members give 6 entries; an empty date list gives none, and a null date list throws.
        for (Date date : remindDates) {
            // The member list does not depend on the date, so it yields the same numbers on every
            // pass.
            List<String> weworkUserNums = params.getShareMemberList().stream().map(ShareMemberDto::getWeworkUserNum).collect(Collectors.toList());
            for (String weworkUserNum : weworkUserNums) {
                String contactId = null;
                if (NumberUtils.INTEGER_ONE.equals(params.getType()) && NumberUtils.INTEGER_ONE.equals(params.getEnableInviteCustomer()) && MapUtils.isNotEmpty(weworkUserNum2ContactNameMap)) {
                    if (weworkUserNum2ContactNameMap.containsKey(weworkUserNum)) {
                        contactId = weworkUserNum2ContactNameMap.get(weworkUserNum).get(0).getContactId();
                    }
                }
                RemindDetailReqDto remindDetailReqDto = new RemindDetailReqDto(weworkUserNum, date, contactId, NumberUtils.INTEGER_ONE);
                remindDetailReqDtos.add(remindDetailReqDto);
            }
        }

        return addRemindReqDto;
    }


    /**
     * 获取web端进入房间的地址
     */
    private String getMeetingUrl(String privateDomain, String studentCode) {
        // The trailing slash is added so the domain and path join with exactly one separator; a
        // null domain throws.
        if (!privateDomain.endsWith("/")) {
            privateDomain += "/";
        }
        // ${customstr} is left as a literal placeholder at the end of the URL and is not filled in
        // here.
        return privateDomain + quickEnterUrl + "?code=" + studentCode + "${customstr}";
    }

    /**
     * 获取专属房间的web端进入房间的地址
     */
    private String getPrivateMeeingUrl(String privateDomain, String roomId) {
        if (!privateDomain.endsWith("/")) {
            privateDomain += "/";
        }
        return privateDomain + privateEnterUrl + "?room_id=" + roomId + "${customstr}";
    }

    private BuildMeetingUrlResDto buildMeetingUrl(MeetingAddOrModReqDto reqDto, MeetingSetting meetingSetting, BaijiacloudCreateRoomResponse roomResponse, Long bizId, String meetingNum) {
        BuildMeetingUrlResDto res = new BuildMeetingUrlResDto();
        String fullMeetingUrl = "";
        // The mode values are 0 public, 1 exclusive, 2 invite-only; any other value falls back to
        // the public URL; a null isPrivate throws.
        if (reqDto.getIsPrivate().intValue() == 0) {
            //公开
            fullMeetingUrl = this.getMeetingUrl(meetingSetting.getDominSite(), roomResponse.getStudentCode());
        } else if (reqDto.getIsPrivate().intValue() == 1) {
            //专属
            fullMeetingUrl = this.getPrivateMeeingUrl(meetingSetting.getDominSite(), roomResponse.getRoomId());
        } else if (reqDto.getIsPrivate().intValue() == 2) {
            //邀请制
            List<String> studentUserIds = reqDto.getStudentUserIds();
            BaijiacloudBaseReqDto baseReqDto = new BaijiacloudBaseReqDto();
            baseReqDto.setPartnerId(meetingSetting.getBjyId());
            baseReqDto.setPartnerKey(meetingSetting.getBjyKey());
            baseReqDto.setPrivateDomain(meetingSetting.getDominSite());
            // When the request names no students, the ones already stored locally for this room
            // are bound instead; if there are none too, binding is skipped and only the URL is
            // built.
            if (CollectionUtils.isEmpty(studentUserIds)) {
                //查询本地的学员
                List<MeetingBjyStudentInfo> studentInfoList = studentInfoMapper.queryStudentList(roomResponse.getRoomId(), bizId);
                if (CollectionUtils.isNotEmpty(studentInfoList)) {
                    studentUserIds = studentInfoList.stream().map(MeetingBjyStudentInfo::getBjyUserId).collect(Collectors.toList());
                } else {
                    log.info("add meeting get studentInfoList is empty, roomId: {}", roomResponse.getRoomId());
                }
            }
            log.info("add meeting studentUserIds: {}", studentUserIds);
            if (CollectionUtils.isNotEmpty(studentUserIds)) {
                try {
                    baijiacloudApiService.classBindStudentBatch(baseReqDto, roomResponse.getRoomId(), studentUserIds);
                    log.info("add meeting classBindStudentBatch success");
                } catch (Exception ex) {
                    log.error("学员与会议绑定异常:", ex);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员与会议绑定异常");
                }
            }
            fullMeetingUrl = this.getPrivateMeeingUrl(meetingSetting.getDominSite(), roomResponse.getRoomId());
        } else {
            fullMeetingUrl = this.getMeetingUrl(meetingSetting.getDominSite(), roomResponse.getStudentCode());
        }
        res.setOriginMeetingUrl(fullMeetingUrl);
        //开启直播售卖时,originMeetingUrl换成公共域名,fullMeetingUrl重新构建为授权地址
        if (YnEnum.YES.getValue().equals(reqDto.getLiveDeliverySwitch())) {
            // Only in the live-sale branch does originMeetingUrl differ from the room URL: the
            // private domain is swapped for the common domain by plain text replacement, so a
            // domain that does not appear verbatim in the URL leaves it unchanged.
            String originMeetingUrl = fullMeetingUrl.replace(meetingSetting.getDominSite(), commonDomainSiteUrl);
            res.setOriginMeetingUrl(originMeetingUrl);

            Integer authMode = settingService.getIntegerOrDefault(bizId, SystemParamName.MEETING_LIVE_DELIVERY_AUTH_MODE.getKey(), MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT.getValue());
            // The auth URL wraps the already built room URL, so fullMeetingUrl must be computed
            // before this call; the auth mode falls back to the official-account mode when the
            // business has no setting.
            fullMeetingUrl = meetingUrlCommonService.getMeetingAuthUrl(bizId, null, meetingNum, null, false, roomResponse.getRoomId(), fullMeetingUrl, authMode);
        } else {
            // Without live sale, fullMeetingUrl is rebuilt as the public student-code URL whatever
            // isPrivate was, so for isPrivate 1 or 2 it no longer matches originMeetingUrl, which
            // keeps the room_id form.
            fullMeetingUrl = this.getMeetingUrl(meetingSetting.getDominSite(), roomResponse.getStudentCode());
        }
        res.setFullMeetingUrl(fullMeetingUrl);
        return res;
    }

    /**
     * 创建日历
     */
    private String createCalendar(CurrentUserInfo currentUserInfo, MeetingAddOrModReqDto reqDto, String weworkUserId) {
        AddCalendarReq addCalendarReq = new AddCalendarReq();
        QyCalendar qyCalendar = new QyCalendar();
        // The calendar is organized by the given wework user and is neither read-only nor made the
        // default.
        qyCalendar.setOrganizer(weworkUserId);
        qyCalendar.setReadonly(NumberUtils.INTEGER_ZERO);
        qyCalendar.setSetAsDefault(NumberUtils.INTEGER_ZERO);
        qyCalendar.setSummary("百家云日历");
        qyCalendar.setColor("#FF3030");
        qyCalendar.setDescription(reqDto.getTitle());
        addCalendarReq.setCalendar(qyCalendar);
        try {
            CalendarAddResp calendarAddResp = calendarClient.addCalendar(currentUserInfo.getCorpId(), addCalendarReq);
            return calendarAddResp.getCalId();
        } catch (Exception ex) {
            log.info("参数:{}创建日历异常:", addCalendarReq, ex);
            return "";
        }
    }
}
