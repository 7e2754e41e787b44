package com.syrizo.scrm.meeting.service.impl;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.MeetingCountType;
import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.meeting.dto.QueryJoinMeetingParam;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.remind.entity.QyRemind;
import com.syrizo.scrm.dal.remind.mapper.QyRemindDetailMapper;
import com.syrizo.scrm.dal.remind.mapper.QyRemindMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.meeting.dto.reponse.GetRoomPlaybackTokenResponse;
import com.syrizo.scrm.meeting.dto.reponse.InvitedCustomerRespDto;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingDetailByMemberRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingAssociateRespDto;
import com.syrizo.scrm.meeting.dto.reponse.PlaybackUrlRespDto;
import com.syrizo.scrm.meeting.dto.request.AssociateMeetingReqDto;
import com.syrizo.scrm.meeting.dto.request.GetRoomPlaybackTokenRequest;
import com.syrizo.scrm.meeting.dto.request.InvitedCustomerReqDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingDetailByMemberReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingAddOrModReqDto;
import com.syrizo.scrm.meeting.dto.request.PlaybackUrlReqDto;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingService;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MeetingServiceImpl implements MeetingService {
    private static final Logger log = LoggerFactory.getLogger(MeetingServiceImpl.class);
    @Autowired
    private MeetingMapper meetingMapper;
    @Autowired
    private MeetingSendDetailMapper meetingSendDetailMapper;
    @Autowired
    private MeetingJoinQuitLogMapper meetingJoinQuitLogMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private MeetingSettingMapper meetingSettingMapper;
    @Autowired
    private BaijiacloudApiService baijiacloudApiService;
    @Value("${baijiacloud.web.playback.url}")
    private String webPlaybackUrl;
    @Autowired
    private QyRemindDetailMapper remindDetailMapper;
    @Autowired
    private QyRemindMapper remindMapper;
    @Resource
    private MeetingUrlCommonService meetingUrlCommonService;
    @Resource
    private MeetingCacheService meetingCacheService;

    /**
     * 会议关联查询
     */
    @Override
    public List<MeetingAssociateRespDto> associateMeetingList(AssociateMeetingReqDto reqDto) {
        CurrentUserInfo userInfo = baseValidate();
        log.info("associateMeetingList: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());
        //查询当前客服创建的会议列表
        //分页处理
        Integer offset = null;
        Integer limit = null;
        if (Objects.nonNull(reqDto) && Objects.nonNull(reqDto.getPageDto())) {
            limit = reqDto.getPageDto().getPageSize();
            // Offset is derived from the 1-based page number. For example, pageNum 3 and pageSize
            // 20 give offset 40 and limit 20. When there is no request or no pageDto, both stay
            // null and are passed to the mapper as null.
            offset = (reqDto.getPageDto().getPageNum() - 1) * reqDto.getPageDto().getPageSize();
        }
        // 权限控制
        Set<Long> userIds = getAuthorizedCreateIdForMeeting(userInfo);
        log.info("associateMeetingList userIds: {}", userIds);
        List<Meeting> meetings = meetingMapper.queryMeetingsByParams(userInfo.getCorpId(),
                Objects.nonNull(reqDto) ? reqDto.getTitle() : null, offset, limit,  userIds);
        // This returns before the count query, so on an empty page the pageDto keeps whatever
        // count it had and is not set to zero.
        if (CollectionUtils.isEmpty(meetings)) {
            log.info("associateMeetingList: meetings is null，reqDto：{}", reqDto);
            return Collections.emptyList();
        }
        // 设置page相关属性
        if (Objects.nonNull(reqDto) && Objects.nonNull(reqDto.getPageDto())) {
            // The count uses the same corpId, title and userIds as the list query, so the total
            // matches the filter of the page just read.
            int count = meetingMapper.getCountByAssociateParam(userInfo.getCorpId(), reqDto.getTitle(), userIds);
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(meetings.size());
        }
        List<MeetingAssociateRespDto> respDtos = Lists.newArrayList();
        for (Meeting meeting : meetings) {
            MeetingAssociateRespDto respDto = new MeetingAssociateRespDto();
            respDto.setMeetingId(meeting.getId());
            respDto.setMeetingTitle(meeting.getTitle());
            respDto.setInviteInfo(meeting.getInviteContent());
            respDto.setStartTime(meeting.getStartTime());
            respDto.setEndTime(meeting.getEndTime());
            respDto.setMeetingInfo(meeting.getMeetingInfo());
            respDto.setRemindContent(meeting.getRemindContent());
            respDto.setInviteInfoType(meeting.getInviteInfoType());
            log.info("associateMeetingList : meetingId: {}, inviteInfo: {}, title: {}", meeting.getId(), meeting.getInviteContent(), meeting.getTitle());
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * 查询已邀请客户
     */
    @Override
    public List<InvitedCustomerRespDto> invitedCustomerDetail(InvitedCustomerReqDto reqDto) {
        log.info("invitedCustomerDetail: reqDto:{}", reqDto);
        CurrentUserInfo userInfo = baseValidate();
        log.info("invitedCustomerDetail: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());
        reqDto.validate();
        Integer offset = null;
        Integer limit = null;
        if (Objects.nonNull(reqDto.getPageDto())) {
            offset = (reqDto.getPageDto().getPageNum() - 1) * reqDto.getPageDto().getPageSize();
            limit = reqDto.getPageDto().getPageSize();
        }
        //根据条件查询已邀请的客户信息
        List<MeetingSendDetail> meetingSendDetails = meetingSendDetailMapper.queryInvitedCustomer(userInfo.getBizId(),
                userInfo.getCorpId(), reqDto.getMeetingId(), offset, limit);
        if (CollectionUtils.isEmpty(meetingSendDetails)) {
            log.info("invitedCustomerDetail: 无法查询到已邀请客户:{}", reqDto);
            return Collections.emptyList();
        }
        // 设置page相关属性
        if (Objects.nonNull(reqDto.getPageDto())) {
            int count = meetingSendDetailMapper.getInvitedCustomerCount(userInfo.getBizId(), userInfo.getCorpId(), reqDto.getMeetingId());
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(meetingSendDetails.size());
        }
        //以下操作翻译id为真实姓名
        Set<String> contactIds = meetingSendDetails.stream().map(MeetingSendDetail::getContactId).filter(Objects::nonNull).collect(Collectors.toSet());
        List<WeworkContact> contactList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(contactIds)) {
            contactList = weworkContactMapper.queryWeworkContactList(userInfo.getCorpId(), contactIds);
        }
        // When two rows share a key, the later one wins, so duplicates do not make toMap throw.
        Map<String, WeworkContact> weworkContactMap = contactList.stream().collect(Collectors.toMap(WeworkContact::getContactId, a -> a, (k, v) -> v));
        Set<String> userNums = meetingSendDetails.stream().map(MeetingSendDetail::getWeworkUserNum).filter(Objects::nonNull).collect(Collectors.toSet());
        List<WeworkUser> weworkUsers = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(userNums)) {
            weworkUsers = weworkUserMapper.queryWeworkUsersByNums(userInfo.getCorpId(), userNums);
        }
        Map<String, WeworkUser> weworkUserMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getNum, a -> a, (k, v) -> v));
        Map<String, String> weworkUserNum2IdMap = getWeworkUserNum2IdMap(userNums);
        Map<String, WeworkContactRelation> weworkContactRelationMap = getWeworkContactRelation(userInfo.getCorpId(), contactIds, weworkUserNum2IdMap);
        List<InvitedCustomerRespDto> respDtos = Lists.newArrayList();
        for (MeetingSendDetail detail : meetingSendDetails) {
            WeworkContact weworkContact = weworkContactMap.get(detail.getContactId());
            WeworkUser weworkUser = weworkUserMap.get(detail.getWeworkUserNum());
            // A send detail is dropped when its contact or its member cannot be found. The
            // returned list can therefore be shorter than the curPageCount set above.
            if (Objects.nonNull(weworkContact) && Objects.nonNull(weworkUser)) {
                InvitedCustomerRespDto respDto = InvitedCustomerRespDto.build(detail, weworkContact, weworkUser, weworkUserNum2IdMap,
                    weworkContactRelationMap);
                respDtos.add(respDto);
            }
        }
        return respDtos;
    }

    @Override
    public JoinMeetingDetailByMemberRespDto joinMeetingDetailByMember(JoinMeetingDetailByMemberReqDto reqDto) {
        log.info("joinMeetingDetailByMember: reqDto:{}", reqDto);
        CurrentUserInfo userInfo = baseValidate();
        log.info("joinMeetingDetailByMember: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());
        reqDto.validate();
        Meeting m = meetingMapper.queryById(userInfo.getBizId(), userInfo.getCorpId(), reqDto.getMeetingId());
        if (Objects.isNull(m)) {
            log.info("joinMeetingDetailByMember: 查不到该会议, meetingId:{}", reqDto.getMeetingId());
            return null;
        }
        QueryJoinMeetingParam param = reqDto.convertToParam(userInfo.getBizId(), userInfo.getCorpId());
        Integer predictNum = null;
        Integer realNum = null;
        Integer unJoinNum = null;
        // If the meeting is neither external nor internal, all three counts stay null in the
        // response.
        if (MeetingType.EXTERNAL_MEETING.getValue() == m.getType()) {
            //外部会议
            //预计提醒人数
            param.setType(MeetingCountType.PREDICT_REMIND_NUM.getValue());
            predictNum = meetingSendDetailMapper.getRemindNumByType(param);
            //实际提醒人数
            param.setType(MeetingCountType.REAL_REMIND_NUM.getValue());
            realNum = meetingSendDetailMapper.getRemindNumByType(param);
            //未入会人数
            param.setType(MeetingCountType.UNJOIN_MEETING.getValue());
            unJoinNum = meetingSendDetailMapper.getRemindNumByType(param);
        } else if (MeetingType.INTERNAL_MEETING.getValue() == m.getType()) {
            //内部会议
            QyRemind remind = remindMapper.getRemind(m.getId());
            // An internal meeting without a remind record returns null rather than an empty
            // result.
            if (Objects.isNull(remind)) {
                log.info("joinMeetingDetail remind is null");
                return null;
            }
            //预计提醒人数
            param.setRemindId(remind.getId());
            // A null isSend is used for the expected count and 1 for the actual count. The
            // un-joined count below still runs with isSend set to 1.
            param.setIsSend(null);
            predictNum = remindDetailMapper.getRemindMemberCount(param);
            //实际提醒人数
            param.setIsSend(1);
            realNum = remindDetailMapper.getRemindMemberCount(param);
            //未入会人数
            unJoinNum = remindDetailMapper.getUnJoinMemberCount(param);
        }
        List<Long> meetingIds = Lists.newArrayList();
        meetingIds.add(reqDto.getMeetingId());
        //入会次数
        Map<Long, Integer> joinNumMap = meetingJoinQuitLogMapper.queryMeetingAndJoinCount(meetingIds, reqDto.getWeworkUserNum(), userInfo.getBizId());
        // This is null when the member has no join log for this meeting.
        Integer joinNum = joinNumMap.get(reqDto.getMeetingId());
        JoinMeetingDetailByMemberRespDto respDto = new JoinMeetingDetailByMemberRespDto();
        respDto.setPredictRemindNum(predictNum);
        respDto.setRealRemindNum(realNum);
        respDto.setJoinMeetingNum(joinNum);
        respDto.setUnJoinMeetingNum(unJoinNum);
        return respDto;
    }

    @Override
    public PlaybackUrlRespDto getPlaybackUrl(PlaybackUrlReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("getPlaybackUrl,params:{}, corpId:{}, operatorId:{}", reqDto, currentUserInfo.getCorpId(), currentUserInfo.getId());
        reqDto.validateParams();
        //查询会议信息
        Meeting meeting = meetingMapper.queryById(currentUserInfo.getBizId(), currentUserInfo.getCorpId(), reqDto.getId());
        if (Objects.isNull(meeting)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "会议不存在");
        }
        // Only meetings in the MEETING or FINISHED status may get a playback address. Every other
        // status is rejected as a parameter error.
        if (!(MeetingStatus.MEETING.getValue() == meeting.getStatus() || MeetingStatus.FINISHED.getValue() == meeting.getStatus())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "只有处于进行中或已结束状态的会议才能复制回放地址");
        }
        PlaybackUrlRespDto playbackUrlRespDto = null;
        // A stored playback URL is reused, so no new token is requested from the API.
        if (StringUtils.isNotBlank(meeting.getPlaybackUrl())) {
            playbackUrlRespDto = new PlaybackUrlRespDto();
            playbackUrlRespDto.setPlaybackUrl(meeting.getPlaybackUrl());
            // With live delivery switched on (value 1), the caller gets the auth URL built by
            // meetingUrlCommonService instead of the raw playback URL.
            if(meeting.getLiveDeliverySwitch() == 1 && StringUtils.isNotBlank(meeting.getPlaybackUrl())) {
                playbackUrlRespDto.setPlaybackUrl(meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(), null, true, meeting.getRoomId(), meeting.getMeetingUrl(), meeting.getLiveDeliveryAuthMode()));
            }
            return playbackUrlRespDto;
        }
        //二次校验是否配置百家云会议信息
        MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(currentUserInfo.getCorpId());
        // The corp's settings must have a domain, partner id and key before the API call.
        // Otherwise an IllegalArgumentException is thrown.
        checkMeetingSetting(meetingSetting);
        //调用百家云API获取回放地址
        GetRoomPlaybackTokenRequest getRoomPlaybackTokenRequest = new GetRoomPlaybackTokenRequest();
        getRoomPlaybackTokenRequest.setPartnerId(meetingSetting.getBjyId());
        getRoomPlaybackTokenRequest.setPartnerKey(meetingSetting.getBjyKey());
        getRoomPlaybackTokenRequest.setPrivateDomain(meetingSetting.getDominSite());
        getRoomPlaybackTokenRequest.setRoomId(meeting.getRoomId());
        // The token request is sent with expiresIn set to zero.
        getRoomPlaybackTokenRequest.setExpiresIn(NumberUtils.INTEGER_ZERO);
        String token = null;
        try {
            GetRoomPlaybackTokenResponse getRoomPlaybackTokenResponse = baijiacloudApiService.getRoomPlaybackToken(getRoomPlaybackTokenRequest);
            token = getRoomPlaybackTokenResponse.getToken();
        } catch (Exception e) {
            log.error("获取回放地址发生异常:", e);
            // Any failure of the token call is logged and turns into a null result instead of an
            // error for the caller.
            return null;
        }
        if(StringUtils.isBlank(token)){
            return null;
        }
        String privateDomain = meetingSetting.getDominSite();
        // This makes sure exactly one slash joins the domain and the path. For example, domain
        // "a.example", path "p" and room 123 give "a.example/p?classid=123&token=<token>".
        if (!privateDomain.endsWith("/")) {
            privateDomain += "/";
        }
        String playbackUrl = privateDomain + webPlaybackUrl + "?classid=" + meeting.getRoomId() + "&token=" + token;
        playbackUrlRespDto = new PlaybackUrlRespDto();
        playbackUrlRespDto.setPlaybackUrl(playbackUrl);
        //缓存下来
        if(meeting.getLiveDeliverySwitch().equals(NumberUtils.INTEGER_ONE)){
            meeting.setPlaybackUrl(playbackUrl);
            meetingCacheService.setMeetingCache(meeting);
        }
        // Storing the URL lets later calls take the early return above without fetching a new
        // token.
        meetingMapper.updatePlaybackUrlByMeetingId(playbackUrl, meeting.getId());
        if(meeting.getLiveDeliverySwitch() == 1 && StringUtils.isNotBlank(playbackUrl)) {
            playbackUrlRespDto.setPlaybackUrl(meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(), null, true, meeting.getRoomId(), meeting.getMeetingUrl(), meeting.getLiveDeliveryAuthMode()));
        }
        return playbackUrlRespDto;
    }

    /**
     * This returns the logged-in user. It throws IllegalArgumentException when the user, its bizId
     * or a non-blank corpId is missing.
     */
    private CurrentUserInfo baseValidate() {
        // 获取当前登陆用户信息
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");

        return currentUserInfo;
    }

    /**
     * This fills in the reqDto's own select params object and returns it, so the request is
     * changed in place. requestId, query and pageDto are cleared, and the scope is set to the
     * current corp, biz and operator.
     */
    private MultiSearchContactReq buildMultiSearchContactReq(MeetingAddOrModReqDto reqDto, CurrentUserInfo currentUserInfo) {
        MultiSearchContactReq multiSearchContactReq = reqDto.getSelectParams();
        multiSearchContactReq.setWeworkUserNums(reqDto.getWeworkUserNums());
        multiSearchContactReq.setNodeIds(reqDto.getNodeIds());
        multiSearchContactReq.setCorpId(currentUserInfo.getCorpId());
        multiSearchContactReq.setBizId(currentUserInfo.getBizId());
        multiSearchContactReq.setRequestId(null);
        multiSearchContactReq.setQuery(null);
        multiSearchContactReq.setPageDto(null);
        multiSearchContactReq.setOperatorId(currentUserInfo.getId());

        return multiSearchContactReq;
    }

    private MultiSearchContactReq buildMultiSearchContactReq(List<String> weworkUserNums, List<Long> nodeIds, CurrentUserInfo currentUserInfo) {
        MultiSearchContactReq multiSearchContactReq = new MultiSearchContactReq();
        // This builds a fresh search with sex fixed to 3, scoped to the given members, nodes and
        // the current corp, biz and operator, with no query and no paging.
        multiSearchContactReq.setSex(3);
        multiSearchContactReq.setWeworkUserNums(weworkUserNums);
        multiSearchContactReq.setNodeIds(nodeIds);
        multiSearchContactReq.setCorpId(currentUserInfo.getCorpId());
        multiSearchContactReq.setBizId(currentUserInfo.getBizId());
        multiSearchContactReq.setRequestId(null);
        multiSearchContactReq.setQuery(null);
        multiSearchContactReq.setPageDto(null);
        multiSearchContactReq.setOperatorId(currentUserInfo.getId());

        return multiSearchContactReq;
    }

    /**
     * All four checks must pass before the settings are used to build the API request.
     */
    private void checkMeetingSetting(MeetingSetting meetingSetting) {
        Preconditions.checkArgument(Objects.nonNull(meetingSetting), "未设置百家云会议配置信息");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getDominSite()), "专属域名为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getBjyId()), "开发者Partner_ID为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getBjyKey()), "开发者Partner_Key为空");
    }
}
