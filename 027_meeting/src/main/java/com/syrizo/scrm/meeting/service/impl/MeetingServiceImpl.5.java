package com.syrizo.scrm.meeting.service.impl;
import cn.mirevo.wework.sdk.api.CalendarClient;
import cn.mirevo.wework.sdk.api.req.CalendarDetailReq;
import cn.mirevo.wework.sdk.entity.calendar.CalendarDetailResp;
import cn.mirevo.wework.sdk.exception.WeworkException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.MeetingCountType;
import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.meeting.dto.QueryJoinMeetingParam;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjyStudentInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.entity.MeetingTag;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyStudentInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGroupSendRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingTagMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.dal.weworkTag.dto.WeworkTagParams;
import com.syrizo.scrm.groupsend.dto.request.EditTaskStatusReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.meeting.dto.ShareMemberDto;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingDetailRespDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudBaseReqDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingAddOrModReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingCancelReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingDetailReqDto;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingKeywordService;
import com.syrizo.scrm.meeting.service.MeetingService;
import com.syrizo.scrm.meeting.service.MeetingShareMemberService;
import com.syrizo.scrm.remind.dto.req.DisableRemindReqDto;
import com.syrizo.scrm.remind.service.RemindService;
import java.util.Collections;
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
    private MeetingTagMapper meetingTagMapper;
    @Autowired
    private MeetingBjyMapper meetingBjyMapper;
    @Autowired
    private MeetingBjyStudentInfoMapper studentInfoMapper;
    @Autowired
    private MeetingKeywordService keywordService;

    /**
     * WeWork error codes on the calendar-detail call that cause mod to create a fresh calendar
     * instead of failing.
     */
    private static final List<Integer> needCreateCalendarCodes = Lists.newArrayList(90457, 90459, 90461, 90466);

    /**
     * Builds one MeetingTag row per tag in every group, all sharing one timestamp and the current
     * user's biz, corp and creator fields; an empty or null group list inserts nothing.
     */
    void batchInsertMeetingTag(List<TagGroupParams> tagGroups, Meeting meeting, int type) {
        if (CollectionUtils.isNotEmpty(tagGroups)) {
            CurrentUserInfo user = LoginUtils.getCurrentUser();
            List<MeetingTag> mts = Lists.newArrayList();
            MeetingTag mt = null;
            Date now = new Date();
            for (TagGroupParams group : tagGroups) {
                // A group whose tag list is null would throw here; a group with an empty list
                // contributes no rows.
                for (WeworkTagParams tag : group.getWeworkTags()) {
                    mt = new MeetingTag();
                    mt.setBizId(user.getBizId());
                    mt.setCorpId(user.getCorpId());
                    mt.setCreateBy(user.getWeworkUserNum());
                    mt.setCreateByName(user.getName());
                    mt.setCreateTime(now);
                    mt.setUpdateTime(now);
                    mt.setMeetingId(meeting.getNum());
                    mt.setNum(idGen.getNum());
                    mt.setTagGroupId(group.getGroupId());
                    mt.setTagGroupName(group.getGroupName());
                    mt.setTagId(tag.getId());
                    mt.setTagName(tag.getName());
                    mt.setType(type);
                    mts.add(mt);
                }
            }
            // A non-empty group list whose groups all have no tags still reaches batchInsert with
            // an empty list.
            meetingTagMapper.batchInsert(mts);
        }
    }

    /**
     * Replaces all tags of the given type for the meeting: delete first, then insert, so passing
     * an empty list clears them.
     */
    void modMeetingTags(List<TagGroupParams> tagGroups, Meeting meeting, int type) {
        meetingTagMapper.deleteByMeetingIdAndType(meeting.getNum(), type);
        batchInsertMeetingTag(tagGroups, meeting, type);
    }

    @Override
    public void cancelMeeting(MeetingCancelReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("cancelMeeting,params:{}, operatorId:{}, corpId:{}",
                reqDto, currentUserInfo.getId(), currentUserInfo.getCorpId());
        reqDto.validateParams();
        Meeting meeting = meetingMapper.selectByPrimaryKey(reqDto.getId());
        checkIsCanCancel(meeting, reqDto);
        MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(currentUserInfo.getCorpId());
        checkMeetingSetting(meetingSetting);

        BaijiacloudBaseReqDto baijiacloudBaseReqDto = new BaijiacloudBaseReqDto();
        baijiacloudBaseReqDto.setPartnerId(meetingSetting.getBjyId());
        baijiacloudBaseReqDto.setPartnerKey(meetingSetting.getBjyKey());
        baijiacloudBaseReqDto.setPrivateDomain(meetingSetting.getDominSite());

        // The remote room is deleted first; if it fails, nothing local is touched and the caller
        // gets a retry message.
        try {
            log.info("\u5f00\u59cb\u5220\u9664\u767e\u5bb6\u4e91\u4f1a\u8bae,params:{}", baijiacloudBaseReqDto);
            baijiacloudApiService.delRoom(baijiacloudBaseReqDto, meeting.getRoomId());
        } catch (Exception ex) {
            log.error("\u5220\u9664\u767e\u5bb6\u4e91\u4f1a\u8bae\u53d1\u751f\u5f02\u5e38:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                    "\u53d6\u6d88\u4f1a\u8bae\u5931\u8d25,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }

        // external meetings: stop every related group-send task
        if (MeetingType.EXTERNAL_MEETING.getValue() == meeting.getType().intValue() &&
            StringUtils.isNotBlank(meeting.getGroupSendNum())) {
            Set<String> groupSendNums = meetingGroupSendRelationMapper.selectGroupSendNumsByMeetingId(meeting.getId());
            EditTaskStatusReq editTaskStatusReq = new EditTaskStatusReq();
            editTaskStatusReq.setFkTaskId(meeting.getId());
            editTaskStatusReq.setFkType(NumberUtils.INTEGER_ONE);
            editTaskStatusReq.setTaskStatus(NumberUtils.INTEGER_ZERO);
            // Each group-send task is stopped independently; a failure is only logged so the rest
            // of the cancellation still proceeds, and the same request object is reused with only
            // the task number changed.
            for (String groupSendNum : groupSendNums) {
                try {
                    editTaskStatusReq.setTaskNum(groupSendNum);
                    log.info("\u5f00\u59cb\u53d6\u6d88\u7fa4\u53d1\u4efb\u52a1,params:{}", editTaskStatusReq);
                    groupSendService.editTaskStatus(editTaskStatusReq);
                } catch (Exception ex) {
                    log.error("\u53d6\u6d88\u7fa4\u53d1\u4efb\u52a1\u5f02\u5e38:", ex);
                }
            }
        }

        DisableRemindReqDto disableRemindReqDto = new DisableRemindReqDto(meeting.getId(), NumberUtils.INTEGER_ONE);
        remindService.disableRemind(disableRemindReqDto);
        delSchedule(meeting.getScheduleId(), currentUserInfo.getCorpId());
        // Status is set to CANCELED last, after reminders and the schedule are removed.
        meetingMapper.updateStatusById(MeetingStatus.CANCELED.getValue(), meeting.getId(), currentUserInfo.getId());
    }

    @Override
    public void mod(MeetingAddOrModReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        log.info("mod params:{}, operatorId:{}, corpId:{}", reqDto, currentUserInfo.getId(),
                currentUserInfo.getCorpId());
        reqDto.validateModParams();
        // The type is forced to 1 regardless of the request, so the external-meeting branches
        // below depend on how MeetingType maps that value.
        reqDto.setType(1);
        List<ShareMemberDto> shareMemberList = meetingShareMemberService
                .getShareMembers(bizId, corpId, reqDto.getWeworkUserNums(), reqDto.getNodeIds());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(shareMemberList),
                "\u5171\u4eab\u6210\u5458\u4e0d\u80fd\u4e3a\u7a7a");
        reqDto.setShareMemberList(shareMemberList);
        Meeting meeting = meetingMapper.selectByPrimaryKey(reqDto.getId());
        checkIsCanMod(meeting, reqDto);
        MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(currentUserInfo.getCorpId());
        checkMeetingSetting(meetingSetting);

        // Takes the first MEETING-type message as the template; throws IndexOutOfBoundsException
        // if the content list has none, and any later MEETING entries are overwritten with the
        // same filled-in text.
        String meetingInfo = reqDto.getContentList().stream().
                filter(uniformMsgDto -> uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())).
                collect(Collectors.toList()).get(0).getContent();
        String fullMeetingUrl = meeting.getMeetingUrl();
        // Placeholders are substituted in order on one string; meeting URL and student code come
        // from the stored meeting, not the request, so they stay fixed across edits.
        String resultStr = meetingInfo.replace("${nickname}", "{\u6210\u5458\u6635\u79f0}");
        resultStr = resultStr.replace("${meetingUrl}", fullMeetingUrl);
        resultStr = resultStr.replace("${roomId}", meeting.getStudentCode());
        // effectively final copy for use inside the lambda
        String finalResultStr = resultStr;
        reqDto.getContentList().forEach(uniformMsgDto -> {
            if (uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())) {
                uniformMsgDto.setContent(finalResultStr);
            }
        });
        keywordService.associateMeetingWithKeywords(meeting, reqDto.getKeywordGroups(),
                currentUserInfo.getBizId(), reqDto.getType(), YnEnum.NO.getValue());
        MultiSearchContactResp multiSearchContactResp = null;
        MultiSearchContactReq multiSearchContactReq = null;
        // Customers are searched only for external meetings with inviting enabled; an empty result
        // aborts the edit before any group-send, remind or calendar change is made.
        if (MeetingType.EXTERNAL_MEETING.getValue() == reqDto.getType().intValue() &&
                NumberUtils.INTEGER_ONE.equals(reqDto.getEnableInviteCustomer())) {
            multiSearchContactReq = buildMultiSearchContactReq(reqDto, currentUserInfo);
            multiSearchContactResp = multiSelectService.multiSearchContact(multiSearchContactReq, true);
            if (Objects.isNull(multiSearchContactResp) || CollectionUtils.isEmpty(multiSearchContactResp.getList())) {
                log.info("\u6839\u636e\u6761\u4ef6multiSearchContactReq:{}\u672a\u67e5\u8be2\u5230\u5ba2\u6237",
                        multiSearchContactReq);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                        "\u6240\u9009\u5ba2\u6237\u4eba\u6570\u4e3a0");
            }
            // The search request id is carried on the request so group-send can reuse the same
            // selected customer set.
            multiSearchContactReq.setRequestId(multiSearchContactResp.getRequestId());
        }
        // The search response may be null here when inviting is disabled or the meeting is
        // internal.
        supportMeetingCommerceTask(currentUserInfo, reqDto, meeting, multiSearchContactResp);
        if (MeetingType.EXTERNAL_MEETING.getValue() == reqDto.getType().intValue()) {
            try {
                handleGroupSend(reqDto, meeting, currentUserInfo, multiSearchContactReq);
            } catch (Exception ex) {
                log.error("\u7f16\u8f91\u4f1a\u8bae\u5904\u7406\u7fa4\u53d1\u4efb\u52a1\u5f02\u5e38:", ex);
                if (ex instanceof BusinessException) {
                    BusinessException businessException = (BusinessException)ex;
                    // Only this one BusinessException message is swallowed, matched by exact text;
                    // any other BusinessException is rethrown and any other exception becomes a
                    // generic business error, so changing the wording on the group-send side
                    // silently turns this case into a failure.
                    if ("\u4efb\u52a1\u5df2\u7ecf\u53d1\u9001\u6210\u529f\u4e0d\u53ef\u66f4\u65b0".equals(businessException.getMessage())) {
                        // a task that was already sent cannot be updated; ignore it
                    } else {
                        throw ex;
                    }
                } else {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                            "\u7f16\u8f91\u4f1a\u8bae\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                }
            }
        }
        handleRemind(reqDto, meeting.getId(), currentUserInfo.getId(), currentUserInfo.getBizId(),
                currentUserInfo.getCorpId(), multiSearchContactResp, fullMeetingUrl);

        // The old schedule is deleted before a new one is created, so if schedule creation later
        // fails or calId is blank the meeting is left with an empty scheduleId rather than a stale
        // one.
        delSchedule(meeting.getScheduleId(), currentUserInfo.getCorpId());
        String calId = meeting.getCalId();
        String weworkUserId = userMapper.getWeworkUserIdByUserId(currentUserInfo.getId());
        List<String> weworkUserIds = shareMemberList.stream().map(ShareMemberDto::getWeworkUserId).
                collect(Collectors.toList());
        // Falls back to the first share member when the operator has no WeWork user id;
        // shareMemberList was checked non-empty above, so get(0) has an element.
        if (StringUtils.isBlank(weworkUserId)) {
            weworkUserId = weworkUserIds.get(0);
        }
        try {
            // use the calendar's organizer; recreate the calendar if WeWork reports it as unusable
            CalendarDetailReq calendarDetailReq = new CalendarDetailReq();
            calendarDetailReq.setCalIdList(Lists.newArrayList(calId));
            CalendarDetailResp calendarDetailResp = calendarClient.getCalendarDetail(currentUserInfo.getCorpId(),
                    calendarDetailReq);
            // Assumes the detail response holds at least one calendar; an empty list throws inside
            // the try and lands in the catch, where a non-WeWork exception leaves calId unchanged.
            weworkUserId = calendarDetailResp.getCalendarList().get(0).getOrganizer();
        } catch (Exception ex) {
            log.error("\u751f\u6210\u65e5\u5386\u548c\u65e5\u7a0b\u5f02\u5e38:", ex);
            if (ex instanceof WeworkException) {
                Integer errorCode = ((WeworkException) ex).getErrorCode();
                // Only the WeWork error codes listed in needCreateCalendarCodes trigger a new
                // calendar; any other failure keeps the old calId and the weworkUserId chosen
                // above, and the schedule is still recreated against that calId.
                if (needCreateCalendarCodes.contains(errorCode)) {
                    calId = createCalendar(currentUserInfo, reqDto, weworkUserId);
                }
            }
        }
        meeting.setCalId(calId);
        String scheduleId = StringUtils.EMPTY;
        if (StringUtils.isNotBlank(calId)) {
            scheduleId = createSchedule(calId, reqDto, currentUserInfo, weworkUserId, weworkUserIds);
        }
        meeting.setScheduleId(scheduleId);
        updateMeetingInfo(reqDto, meeting, currentUserInfo, fullMeetingUrl);
        addSaveMaterial(reqDto, meeting);
        // Type 0 holds subscribe tags and type 1 join-live-room tags, matching the filters in
        // getAndSetMeetingGroupTag.
        modMeetingTags(reqDto.getSubscribeTags(), meeting, 0);
        modMeetingTags(reqDto.getJoinLiveRoomTags(), meeting, 1);
        modMeetingReportMembers(reqDto.getReportWeworkUserNums(), meeting, currentUserInfo);
    }

    @Override
    public MeetingDetailRespDto detail(MeetingDetailReqDto dto) {
        log.info("detail: meetingDetailReqDto:{}", dto);
        CurrentUserInfo userInfo = baseValidate();
        log.info("detail: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());
        dto.validate();
        Meeting meeting = meetingMapper.queryById(userInfo.getBizId(), userInfo.getCorpId(), dto.getMeetingId());
        if (Objects.isNull(meeting)) {
            log.info("detail, \u67e5\u8be2\u4e0d\u5230\u4f1a\u8bae:{}", dto.getMeetingId());
            // A meeting outside the caller's biz and corp is treated as not found and yields null
            // rather than an error.
            return null;
        }
        List<String> roomIds = Lists.newArrayList();
        roomIds.add(meeting.getRoomId());
        Map<String, Integer> roomIdPrivateMap = null;
        // roomIds always holds one element here, so the private-room lookup always runs, even when
        // the room id is null.
        if (CollectionUtils.isNotEmpty(roomIds)) {
            roomIdPrivateMap = meetingBjyMapper.queryRoomPrivate(roomIds, userInfo.getBizId(), userInfo.getCorpId());
        }

        List<MeetingBjyStudentInfo> infoList = studentInfoMapper.queryStudentList(meeting.getRoomId(), userInfo.getBizId());
        log.info("detail: size: {}, roomId: {}, bizId: {}", infoList.size(), meeting.getRoomId(), userInfo.getBizId());
        return buildMeetingDetailRespDto(userInfo, meeting, roomIdPrivateMap, infoList);
    }

    void getAndSetMeetingGroupTag(MeetingDetailRespDto dto, String meetingId) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        List<MeetingTag> mts = meetingTagMapper.queryByMeetingId(meetingId, user.getBizId(), user.getCorpId());
        if (CollectionUtils.isNotEmpty(mts)) {
            // type 0: subscribe tags
            List<MeetingTag> subscribeList = mts.stream()
                .filter(p -> p.getType() == NumberUtils.INTEGER_ZERO.intValue()).collect(Collectors.toList());
            dto.setSubscribeTags(MeetingTag.convertPOToDto(subscribeList));
            // type 1: join-live-room tags
            List<MeetingTag> joinLiveRoomList = mts.stream()
                .filter(p -> p.getType() == NumberUtils.INTEGER_ONE.intValue()).collect(Collectors.toList());
            dto.setJoinLiveRoomTags(MeetingTag.convertPOToDto(joinLiveRoomList));
        }
    }

    @Override
    public List<JoinMeetingRespDto> joinMeetingDetail(JoinMeetingReqDto dto) {
        log.info("joinMeetingDetail: dto:{}", dto);
        CurrentUserInfo userInfo = baseValidate();
        log.info("joinMeetingDetail: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(),
                userInfo.getCorpId(), userInfo.getId());
        dto.validate();
        Integer queryType = getQueryType(dto);
        if (Objects.isNull(queryType)) {
            log.info("joinMeetingDetail: \u67e5\u8be2\u7c7b\u578b\u9519\u8bef:{}", dto);
            return Collections.emptyList();
        }
        // Not-joined counts carry no channel data, so a source filter on that type always gives an
        // empty list.
        if (queryType == MeetingCountType.UNJOIN_MEETING.getValue() && StringUtils.isNotBlank(dto.getSource())) {
            log.info("joinMeetingDetail: \u672a\u5165\u4f1a\u4e0b\u641c\u7d22\u6e20\u9053\u6570\u636e\u4e3a\u7a7a");
            return Collections.emptyList();
        }
        Meeting meeting = meetingMapper.queryById(userInfo.getBizId(), userInfo.getCorpId(), dto.getMeetingId());
        if (Objects.isNull(meeting)) {
            log.info("joinMeetingDetail: \u67e5\u4e0d\u5230\u8be5\u4f1a\u8bae, meetingId:{}", dto.getMeetingId());
            // Unlike the type-check returns above, a missing meeting returns null, not an empty
            // list.
            return null;
        }
        QueryJoinMeetingParam param = dto.convertToParam(userInfo.getBizId(), userInfo.getCorpId());
        log.info("joinMeetingDetail: param:{}", param);
        List<JoinMeetingRespDto> respDtos = Lists.newArrayList();
        // Types other than external and internal fall through and return an empty list.
        if (MeetingType.EXTERNAL_MEETING.getValue() == meeting.getType().intValue()) {
            respDtos = handleExternalMeetingDetail(userInfo, dto, meeting, queryType, param);
        } else if (MeetingType.INTERNAL_MEETING.getValue() == meeting.getType().intValue()) {
            respDtos = handleInternalMeetingDetail(userInfo, dto, meeting, queryType, param);
        }
        return respDtos;
    }
}
