package com.syrizo.scrm.meeting.service.impl;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.wework.sdk.api.CalendarClient;
import cn.mirevo.wework.sdk.api.ScheduleClient;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.call.service.CallTaskService;
import com.syrizo.scrm.common.dto.BDataValueDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.MeetingCountType;
import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.meeting.dto.QueryMeetingListParam;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyStudentInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerParamEncryRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsClickLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGroupSendRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingReportMembersMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingRoomChatDetailMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingShareMembersMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingTagMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.remind.mapper.QyRemindDetailMapper;
import com.syrizo.scrm.dal.remind.mapper.QyRemindMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.GroupSendTaskService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.material.service.MaterialManagerService;
import com.syrizo.scrm.meeting.dto.reponse.MeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingStatisticsVo;
import com.syrizo.scrm.meeting.dto.request.MeetingListReqDto;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingKeywordService;
import com.syrizo.scrm.meeting.service.MeetingService;
import com.syrizo.scrm.meeting.service.MeetingShareMemberService;
import com.syrizo.scrm.meeting.service.MeetingStatisticService;
import com.syrizo.scrm.order.service.GoodsOrderEsService;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingCusParamEncryRelService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.wework.contact.service.ContactOpService;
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
    private MeetingShareMembersMapper meetingShareMembersMapper;
    @Autowired
    private MeetingJoinQuitLogMapper meetingJoinQuitLogMapper;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private MeetingShareMemberService meetingShareMemberService;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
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
    private ScheduleClient scheduleClient;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Autowired
    private MeetingGroupSendRelationMapper meetingGroupSendRelationMapper;
    @Value("${baijiacloud.quickenter.url}")
    private String quickEnterUrl;
    @Value("${baijiacloud.web.playback.url}")
    private String webPlaybackUrl;
    @Value("${baijiacloud.private.meeting.url}")
    private String privateEnterUrl;
    @Value("${scrm.meeting.commonDomainSiteUrl}")
    private String commonDomainSiteUrl;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;
    @Autowired
    private MarketingPlanMapper marketingPlanMapper;
    @Autowired
    private CustomerStageMapper customerStageMapper;
    @Autowired
    private WeworkTagMapper weworkTagMapper;
    @Autowired
    private GroupSendTaskService groupSendTaskService;
    @Autowired
    private MeetingTagMapper meetingTagMapper;
    @Autowired
    private MaterialManagerService materialManagerService;
    @Autowired
    private MeetingReportMembersMapper meetingReportMembersMapper;
    @Autowired
    private ParamEncryMapper paramEncryMapper;
    @Autowired
    private ContactOpService contactOpService;
    @Autowired
    private ChannelMapper channelMapper;
    @Autowired
    private QyRemindDetailMapper remindDetailMapper;
    @Autowired
    private QyRemindMapper remindMapper;
    @Autowired
    private MeetingRoomChatDetailMapper meetingRoomChatDetailMapper;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private MeetingBjyMapper meetingBjyMapper;
    @Autowired
    private MeetingBjyStudentInfoMapper studentInfoMapper;
    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;
    @Autowired
    private MeetingKeywordService keywordService;
    @Autowired
    private CallTaskService callTaskService;
    @Resource
    private MeetingCusParamEncryRelService meetingCusParamEncryRelService;

    @Resource
    private MeetingStatisticService meetingStatisticService;
    @Resource
    private GoodsOrderEsService goodsOrderEsService;
    @Resource
    private SettingService settingService;
    @Resource
    private MeetingUrlCommonService meetingUrlCommonService;
    @Resource
    private MeetingCacheService meetingCacheService;
    @Resource
    private CcCustomerDetailService customerDetailService;
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;
    @Resource
    private MeetingGoodsClickLogMapper meetingGoodsClickLogMapper;
    @Resource
    private CcCustomerEventService ccCustomerEventService;
    @Resource
    private ShopSpuMapper shopSpuMapper;
    @Resource
    private MeetingCustomerParamEncryRelationMapper meetingCustomerParamEncryRelationMapper;

    private static final List<Integer> needCreateCalendarCodes = Lists.newArrayList(90457, 90459, 90461, 90466);

    /**
     * Option list for external meetings of the current biz, matched by query. Each option uses the
     * title as label and num as value.
     */
    public List<BDataValueDto> getBDataOption(String query, PageDto pageDto) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("query meeting list, bizId={}, userId={}, query={}, pageDto={}", bizId, userId, query, pageDto);
        // Only bizId is checked here, since the queries are scoped by biz.
        Preconditions.checkArgument(bizId != null, "用户未登录");

        List<BDataValueDto> result = Lists.newArrayList();

        List<Meeting> list = meetingMapper.queryBDataOption(bizId, query,  MeetingType.EXTERNAL_MEETING.getValue(),pageDto);
        // Paging is optional. With a null pageDto the mapper receives null, and no total is
        // counted or written back.
        if (pageDto != null) {
            int count = meetingMapper.queryBDataOptionCount(bizId, query, MeetingType.EXTERNAL_MEETING.getValue());
            pageDto.setCount(count);
            pageDto.setCurPageCount(list.size());
        }

        if (CollectionUtils.isNotEmpty(list)) {
            for (Meeting it : list) {
                BDataValueDto dto = new BDataValueDto();
                dto.setLabel(it.getTitle());
                dto.setValue(it.getNum());
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Resolves a comma-separated list of meeting nums back to label/value options for the current
     * biz.
     */
    public List<BDataValueDto> getBDataValues(String values) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("query meeting list, bizId={}, userId={}, values={}", bizId, userId, values);
        // Only userId is checked, yet the lookup below is scoped by bizId.
        Preconditions.checkArgument(userId != null, "用户未登录");

        List<BDataValueDto> result = Lists.newArrayList();

        String[] args = StringUtils.split(values, ",");
        Set<String> nums = Sets.newHashSet();
        // Blank pieces are dropped and the rest are trimmed. The set removes duplicates, so "a,
        // a," yields one num.
        for (String it : args) {
            if (StringUtils.isNotBlank(it)) {
                nums.add(it.trim());
            }
        }
        List<Meeting> list = meetingMapper.selectByNums(bizId, nums);
        if (CollectionUtils.isNotEmpty(list)) {
            for (Meeting it : list) {
                BDataValueDto dto = new BDataValueDto();
                dto.setLabel(it.getTitle());
                dto.setValue(it.getNum());
                result.add(dto);
            }
        }
        return  result;
    }

    @Override
    public List<MeetingRespDto> list(MeetingListReqDto reqDto) {
        log.info("list: reqDto: {}", reqDto);
        CurrentUserInfo userInfo = baseValidate();
        log.info("list: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());
        // The request is validated only after the login check.
        reqDto.validate();
        Set<Long> updateIds = null;
        // 查找更新人
        boolean noRecordByUpdate = false;
        if (StringUtils.isNotBlank(reqDto.getUpdateName())) {
            updateIds = userMapper.queryIdsByName(userInfo.getBizId(), userInfo.getCorpId(), reqDto.getUpdateName());
            log.info("list: updateIds:{}", updateIds);
            if (CollectionUtils.isEmpty(updateIds)) {
                // 虽然没有查询到，继续执行自己的代码
                noRecordByUpdate = true;
            }
        }

        // 查找创建人
        Set<Long> createIds = getAuthorizedCreateIdForMeeting(userInfo);

        // 查找对应的会议id
        QueryMeetingListParam param = reqDto.convertToParams(userInfo.getBizId(), userInfo.getCorpId(), updateIds, createIds);
        log.info("list: param:{}", param);
        // The check comes after the params are built, so the creator lookup still runs. An
        // update-name filter that matches no user means no meeting can match, so an empty list is
        // returned without querying meetings.
        if (noRecordByUpdate) {
            log.info("list: 更新人无法查询到列表: {}", reqDto.getUpdateName());
            return Collections.emptyList();
        }
        List<Meeting> meetings ;
        if (StringUtils.isNotBlank(reqDto.getWeworkContactId())) {
            // 客户行为：客户详情点进会议管理
            // 参数配置
            param.setType(MeetingType.EXTERNAL_MEETING.getValue());
            // 即将开始和进行中
            param.setStatusList(Sets.newHashSet(MeetingStatus.UN_START.getValue(), MeetingStatus.MEETING.getValue()));
            // 查询发送给该客户的会议id
            List<Long> meetingIds = meetingSendDetailMapper.querySendDetailListByParams(null, userInfo.getWeworkUserNum(), reqDto.getWeworkContactId(), "-1",
                    reqDto.getSendStatus(), reqDto.getPageDto().getOffset(), reqDto.getPageDto().getPageSize());
            // Customer-detail entry: paging is applied to the send-detail query, not to the
            // meeting query. If no meeting was sent to this contact under the given send status,
            // an empty list is returned before any meeting lookup.
            if (!CollectionUtils.isNotEmpty(meetingIds)) {
                return Lists.newArrayList();
            }
            // 查询总条数
            int count = meetingSendDetailMapper.querySendDetailCountByParams(null, userInfo.getWeworkUserNum(), reqDto.getWeworkContactId(), "-1", reqDto.getSendStatus());
            // Meetings are loaded only by the paged ids plus the title, bizId and corpId. The type
            // and status settings placed on param above do not take part in this branch's query.
            meetings = meetingMapper.queryByIds(reqDto.getTitle(), userInfo.getBizId(), userInfo.getCorpId(), meetingIds);
            if (Objects.nonNull(reqDto.getPageDto())) {
                reqDto.getPageDto().setCount(count);
                reqDto.getPageDto().setCurPageCount(meetings.size());
            }
        } else {
            // 查找对应的数据： 满足条件
            meetings = meetingMapper.queryByCondition(param);
            // With no match, the method returns before the page count is filled in, so pageDto
            // keeps whatever count it came with.
            if (CollectionUtils.isEmpty(meetings)) {
                log.info("list: 无法查找到会议列表，条件：{}", reqDto);
                return Collections.emptyList();
            }

            // The count query reuses the same param as the page query, so the total and the page
            // agree on filters.
            if (Objects.nonNull(reqDto.getPageDto())) {
                int count = meetingMapper.getCountByCondition(param);
                reqDto.getPageDto().setCount(count);
                reqDto.getPageDto().setCurPageCount(meetings.size());
            }
        }

        // Meeting ids are collected once and reused as the key for every statistics query below.
        Set<Long> meetingIds = meetings.stream().map(Meeting::getId).collect(Collectors.toSet());
        log.info("list : meetingIds: {}", meetingIds);

        // 更新人名称
        Set<Long> userIds = meetings.stream().map(Meeting::getUpdateBy).collect(Collectors.toSet());
        Map<Long, String> userId2NameMap = userMapper.selectUserIdAndNameByIds(userInfo.getBizId(), userInfo.getCorpId(), userIds);



        // 查询房间类型和学员人数
		Set<String> roomIds = meetings.stream().map(Meeting::getRoomId).collect(Collectors.toSet());
		Map<String, Integer> roomIdPrivateMap = null;
		Map<String, Integer> roomStudentCount = null;
		// Room lookups are skipped when no meeting has room ids. The maps then stay null and the
		// defaults in the loop apply.
		if (CollectionUtils.isNotEmpty(roomIds)) {
			roomIdPrivateMap = meetingBjyMapper.queryRoomPrivate(roomIds, userInfo.getBizId(), userInfo.getCorpId());
			roomStudentCount = studentInfoMapper.queryCount(roomIds, userInfo.getBizId());
			log.info("list roomStudentCount : {}, bizId: {}", roomStudentCount, userInfo.getBizId());
		}
        List<MeetingRespDto> respDtos = Lists.newArrayList();
        for (Meeting meeting : meetings) {
            String updateName = userId2NameMap.get(meeting.getUpdateBy());
            // 0 is the default when the room has no private flag recorded.
            Integer isPrivate = 0;

            if (roomIdPrivateMap != null) {
                Integer getPrivate = roomIdPrivateMap.get(meeting.getRoomId());
                if (getPrivate != null) {
                    isPrivate = getPrivate;
                }
            }

            // The count starts at 0 but is replaced by whatever the map holds for the room,
            // including null when the room has no student entry.
            Integer count = 0;
            if (roomStudentCount != null) {
                count = roomStudentCount.get(meeting.getRoomId());
            }
            MeetingRespDto respDto = MeetingRespDto.buildDto(meeting, userInfo.getId(), updateName, isPrivate);
            respDto.setStudentCount(count);
            // When live delivery is on and a playback URL exists, the plain playback URL from
            // buildDto is replaced by an authorised URL. It is built from the meeting's own bizId,
            // num, roomId, meeting URL and auth mode.
            if (meeting.getLiveDeliverySwitch() == 1 && StringUtils.isNotBlank(respDto.getPlaybackUrl())) {
                respDto.setPlaybackUrl(meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(), null, true, meeting.getRoomId(), meeting.getMeetingUrl(), meeting.getLiveDeliveryAuthMode()));
            }
            respDtos.add(respDto);
        }

        // Join, reminder and unjoin statistics are only computed for the plain list view. The
        // customer-detail view fills send status instead.
        if (StringUtils.isBlank(reqDto.getWeworkContactId())) {
            // 查询参会人数
            Map<Long, Integer> joinCountMap = meetingJoinQuitLogMapper.queryMeetingAndJoinCount(meetingIds, null, userInfo.getBizId());

            // 预计发送人数和实际发送人数
            Map<Long, Integer> predictNumMap = meetingSendDetailMapper.getRemindNumByIds(userInfo.getBizId(),
                    userInfo.getCorpId(), MeetingCountType.PREDICT_REMIND_NUM.getValue(), meetingIds);
            Map<Long, Integer> realNumMap = meetingSendDetailMapper.getRemindNumByIds(userInfo.getBizId(),
                    userInfo.getCorpId(), MeetingCountType.REAL_REMIND_NUM.getValue(), meetingIds);

            // 未参会人数
            Map<Long, Integer> unJoinNumMap = getExternalUnJoinMap(userInfo, meetingIds);

            // 内部会议相关
            List<Long> remindIds = remindMapper.getRemindIdByMeetingId(meetingIds);
            // Two maps in opposite directions: internal-meeting counts are keyed by remind id. The
            // meeting-to-remind map translates a row's meeting id into that key. The
            // remind-to-meeting map lets the unjoin helper report per meeting.
            Map<Long, Long> remindIdAndMeetingId = remindMapper.getRemindIdAndMeetingId(meetingIds);
            Map<Long, Long> meetingIdAndRemindId = remindMapper.getMeetingIdAndRemindId(meetingIds);
            Map<Long, Integer> inPredictNumMap = Maps.newHashMap();
            Map<Long, Integer> inRealNumMap = Maps.newHashMap();
            // Remind detail counts are only queried when at least one remind exists. Otherwise the
            // empty maps leave the internal predicted and real numbers null.
            if (CollectionUtils.isNotEmpty(remindIds)) {
                inPredictNumMap = remindDetailMapper.queryPredictRemindCount(remindIds, userInfo.getBizId());
                inRealNumMap = remindDetailMapper.queryRealRemindCount(remindIds, userInfo.getBizId());
            }

            Map<Long, Integer> inUnJoinCountMap = getInternalUnJoinMap(userInfo, remindIds, remindIdAndMeetingId, meetingIds);

            // Statistics are built from the full meeting entities but only attached to external
            // meetings.
            Map<Long, MeetingStatisticsVo> statisticsVoMap = buildStatisticData(meetings);

            for (MeetingRespDto respDto : respDtos) {
                // External meetings read counts keyed directly by meeting id. Internal meetings
                // read them through their remind id. Any other type gets neither, only the join
                // count below.
                if (MeetingType.EXTERNAL_MEETING.getValue() == respDto.getType()) {
                    respDto.setPredictRemindNum(predictNumMap.get(respDto.getMeetingId()));
                    respDto.setRealRemindNum(realNumMap.get(respDto.getMeetingId()));
                    respDto.setUnJoinMeetingNum(unJoinNumMap.get(respDto.getMeetingId()));
                    respDto.setMeetingStatistics(statisticsVoMap.get(respDto.getMeetingId()));
                } else if (MeetingType.INTERNAL_MEETING.getValue() == respDto.getType()) {
                    respDto.setPredictRemindNum(inPredictNumMap.get(meetingIdAndRemindId.get(respDto.getMeetingId())));
                    respDto.setRealRemindNum(inRealNumMap.get(meetingIdAndRemindId.get(respDto.getMeetingId())));
                    respDto.setUnJoinMeetingNum(inUnJoinCountMap.get(respDto.getMeetingId()));
                }

                // The join count applies to every meeting type. It is null when the meeting has no
                // join or quit record.
                respDto.setJoinMeetingNum(joinCountMap.get(respDto.getMeetingId()));
            }

        } else {
            // 客户行为： 查询是否发送：
            if (NumberUtils.INTEGER_ONE.equals(reqDto.getSendStatus())) {
                // 已发送的全部赋值
                if (CollectionUtils.isNotEmpty(respDtos)) {
                    for (MeetingRespDto respDto : respDtos) {
                        respDto.setSendStatus(NumberUtils.INTEGER_ONE);
                        respDto.setSendStatusDesc("已发送");
                    }
                }
            } else {
                // 其他发送状态：按发送记录赋值
                Map<Long, Integer> map = getMeetingSendMapByMeetingIds(meetingIds, userInfo.getWeworkUserNum(), reqDto.getWeworkContactId(), "-1", reqDto.getSendStatus());
                if (CollectionUtils.isNotEmpty(respDtos)) {
                    for (MeetingRespDto respDto : respDtos) {
                        long meetingId = respDto.getMeetingId();
                        // 没有发送记录则视为未发送
                        respDto.setSendStatus(map.containsKey(meetingId) ? map.get(meetingId): NumberUtils.INTEGER_ZERO);
                        // The description is derived from the numeric status: 1 gives "已发送", and
                        // anything else, including the 0 default, gives "未发送".
                        respDto.setSendStatusDesc(respDto.getSendStatus() == NumberUtils.INTEGER_ONE.intValue() ? "已发送" : "未发送");
                    }
                }
            }
        }

        return respDtos;

    }

}
