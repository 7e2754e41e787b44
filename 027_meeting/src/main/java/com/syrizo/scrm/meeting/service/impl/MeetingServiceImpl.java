/*
 * Manages live meetings: creates rooms through baijiacloudApiService, stores each meeting with
 * share members, tags, materials, keywords and report members, and links invite group-send tasks,
 * no-show voice and group-send tasks, reminders and WeWork calendar schedules; it also edits,
 * cancels and reports on meetings. Public methods take the logged-in user from LoginUtils and
 * scope mapper queries by its bizId and corpId. add and mod run shared helpers in a fixed order:
 * customer selection, supportMeetingCommerceTask, reminders, then calendar and schedule. Read
 * paths collect ids from loaded meetings or logs, batch-load related users, contacts, channels and
 * counts into maps, and join them in memory.
 */
package com.syrizo.scrm.meeting.service.impl;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.event.EventVisitor;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.wework.sdk.api.CalendarClient;
import cn.mirevo.wework.sdk.api.ScheduleClient;
import cn.mirevo.wework.sdk.api.req.AddCalendarReq;
import cn.mirevo.wework.sdk.api.req.AddScheduleReq;
import cn.mirevo.wework.sdk.api.req.Attendee;
import cn.mirevo.wework.sdk.api.req.CalendarDetailReq;
import cn.mirevo.wework.sdk.api.req.DelScheduleReq;
import cn.mirevo.wework.sdk.api.req.QyCalendar;
import cn.mirevo.wework.sdk.api.req.Schedule;
import cn.mirevo.wework.sdk.entity.calendar.CalendarAddResp;
import cn.mirevo.wework.sdk.entity.calendar.CalendarDetailResp;
import cn.mirevo.wework.sdk.entity.calendar.ScheduleAddResp;
import cn.mirevo.wework.sdk.exception.WeworkException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.common.dto.resp.Node;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.BaseUtils;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.JsonUtil;
import com.syrizo.scrm.call.dto.req.CallRecordReqDto;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.call.service.CallTaskService;
import com.syrizo.scrm.common.dto.BDataValueDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.IdDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.CallTaskFkTypeEnum;
import com.syrizo.scrm.call.enums.CallTypeEnum;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendSource;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.MeetingCountType;
import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.enums.meeting.MeetingLiveDeliveryAuthMode;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.call.entity.CallTask;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.meeting.dto.MeetingBaseInfo;
import com.syrizo.scrm.dal.meeting.dto.MeetingForwardInfo;
import com.syrizo.scrm.dal.meeting.dto.MeetingWeworkUser;
import com.syrizo.scrm.dal.meeting.dto.QueryCustomSubscribeMeetingParam;
import com.syrizo.scrm.dal.meeting.dto.QueryJoinMeetingParam;
import com.syrizo.scrm.dal.meeting.dto.QueryMeetingListParam;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjy;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjyStudentInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsClickLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingGroupSendRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingReportMembers;
import com.syrizo.scrm.dal.meeting.entity.MeetingRoomChatDetail;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.entity.MeetingShareMembers;
import com.syrizo.scrm.dal.meeting.entity.MeetingTag;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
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
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.remind.entity.QyRemind;
import com.syrizo.scrm.dal.remind.entity.QyRemindDetail;
import com.syrizo.scrm.dal.remind.mapper.QyRemindDetailMapper;
import com.syrizo.scrm.dal.remind.mapper.QyRemindMapper;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.dal.weworkTag.dto.WeworkTagParams;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.goods.req.SpuCreateReq;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.EditTaskStatusReq;
import com.syrizo.scrm.groupsend.dto.request.IdReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.UpdateGroupSendReq;
import com.syrizo.scrm.groupsend.dto.response.AddOrModResp;
import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.GroupSendTaskService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.material.dto.request.AddMaterialReqDto;
import com.syrizo.scrm.material.dto.request.MaterialReqDto;
import com.syrizo.scrm.material.dto.request.QueryMaterialReqDto;
import com.syrizo.scrm.material.dto.response.MaterialListRespDto;
import com.syrizo.scrm.material.dto.response.MaterialRespDto;
import com.syrizo.scrm.material.service.MaterialManagerService;
import com.syrizo.scrm.meeting.dto.BuildMeetingUrlResDto;
import com.syrizo.scrm.meeting.dto.MeetingTagInfo;
import com.syrizo.scrm.meeting.dto.ShareMemberDto;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudCreateRoomResponse;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudExportChatMsgResponse;
import com.syrizo.scrm.meeting.dto.reponse.GetRoomPlaybackTokenResponse;
import com.syrizo.scrm.meeting.dto.reponse.InvitedCustomerRespDto;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingCountRespDto;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingDetailByMemberRespDto;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingAssociateRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingChatListResponseDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingDetailRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingStatisticsVo;
import com.syrizo.scrm.meeting.dto.reponse.MeetingTimeDto;
import com.syrizo.scrm.meeting.dto.reponse.PlaybackUrlRespDto;
import com.syrizo.scrm.meeting.dto.reponse.SelectParamRespDto;
import com.syrizo.scrm.meeting.dto.reponse.SimpleMeetingDto;
import com.syrizo.scrm.meeting.dto.reponse.TransferListResp;
import com.syrizo.scrm.meeting.dto.request.AddOrEditLiveRequestDto;
import com.syrizo.scrm.meeting.dto.request.AssociateMeetingReqDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudBaseReqDto;
import com.syrizo.scrm.meeting.dto.request.CustomerMeettingReq;
import com.syrizo.scrm.meeting.dto.request.ExportChatMsgRequestDto;
import com.syrizo.scrm.meeting.dto.request.GetRoomPlaybackTokenRequest;
import com.syrizo.scrm.meeting.dto.request.GoodsClickReq;
import com.syrizo.scrm.meeting.dto.request.InvitedCustomerReqDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingCountReqDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingDetailByMemberReqDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingReqDto;
import com.syrizo.scrm.meeting.dto.request.MajorCustomerReq;
import com.syrizo.scrm.meeting.dto.request.MeetingAddOrModReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingCancelReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingChatListRequestDto;
import com.syrizo.scrm.meeting.dto.request.MeetingDetailReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingGroupSendReq;
import com.syrizo.scrm.meeting.dto.request.MeetingListReqDto;
import com.syrizo.scrm.meeting.dto.request.PlaybackUrlReqDto;
import com.syrizo.scrm.meeting.dto.request.SendMeetingMaterialReqDto;
import com.syrizo.scrm.meeting.dto.request.SetShareInfoDto;
import com.syrizo.scrm.meeting.dto.request.SideMeetingListReqDto;
import com.syrizo.scrm.meeting.dto.request.TransferListReq;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingKeywordService;
import com.syrizo.scrm.meeting.service.MeetingService;
import com.syrizo.scrm.meeting.service.MeetingShareMemberService;
import com.syrizo.scrm.meeting.service.MeetingStatisticService;
import com.syrizo.scrm.order.enums.OrderStatus;
import com.syrizo.scrm.order.service.GoodsOrderEsService;
import com.syrizo.scrm.remind.dto.req.AddRemindReqDto;
import com.syrizo.scrm.remind.dto.req.DisableRemindReqDto;
import com.syrizo.scrm.remind.dto.req.RemindDetailReqDto;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingCusParamEncryRelService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.sms.dto.SmsTemplateReqDto;
import com.syrizo.scrm.vip.dto.enums.SystemParamName;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 会议表 服务实现类
 * </p>
 * <p>直播服务实现</p>
 *
 * @Description 会议服务
 */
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
    /**
     * Live-room client used for room creation and deletion, student binding, playback tokens,
     * share info and chat export; every call in this class passes the partner id, partner key and
     * private domain read from the corp's MeetingSetting.
     */
    @Autowired
    private BaijiacloudApiService baijiacloudApiService;
    @Autowired
    private MultiSelectService multiSelectService;

    /**
     * Source of the string nums given to meetings, meeting tags and send-detail trace codes; each
     * call yields a new num, so a tag batch of three rows calls it three times.
     */
    @Autowired
    private IdGen idGen;
    @Autowired
    private GroupSendService groupSendService;
    @Autowired
    private RemindService remindService;
    /**
     * Creates and reads WeWork calendars; add and mod read a calendar's organizer through it and
     * create a new calendar on the error codes listed in needCreateCalendarCodes.
     */
    @Autowired
    private CalendarClient calendarClient;
    /**
     * Creates schedules in a calendar and deletes them asynchronously; createSchedule returns the
     * created ids comma-joined for storage on the meeting, and delSchedule splits that string to
     * delete each one.
     */
    @Autowired
    private ScheduleClient scheduleClient;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    /**
     * Stores which group-send tasks belong to a meeting; rows with create type 1 are the invite
     * tasks made automatically by add or handleGroupSend, and cancelMeeting and handleGroupSend
     * act on the task nums found here.
     */
    @Autowired
    private MeetingGroupSendRelationMapper meetingGroupSendRelationMapper;
    /**
     * Path placed after the corp's private domain for the public entry URL built from a student
     * code in getMeetingUrl.
     */
    @Value("${baijiacloud.quickenter.url}")
    private String quickEnterUrl;
    /**
     * Path placed after the private domain when getPlaybackUrl builds a playback URL from the room
     * id and a fresh token.
     */
    @Value("${baijiacloud.web.playback.url}")
    private String webPlaybackUrl;
    /**
     * Path placed after the private domain for the room-id entry URL built by getPrivateMeeingUrl,
     * used for private and invite-only rooms.
     */
    @Value("${baijiacloud.private.meeting.url}")
    private String privateEnterUrl;
    /**
     * Replaces the corp's own domain in the origin URL of live-delivery meetings, see
     * buildMeetingUrl.
     */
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
    /**
     * Per-meeting viewer records holding customerStr, bjyNumber, unionId, mobile and chat message
     * counts; attendance detail, goods-click reporting and chat sync read or update them.
     */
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
    /**
     * Cache of live-delivery meeting data and of inviter and invite-param entries; it is written
     * on creation, when a playback URL is generated and when a member sends an invite.
     */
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

    /**
     * WeWork error codes from a calendar read after which add and mod create a new calendar
     * instead of reusing the stored one; any other error keeps the old calendar id.
     */
    private static final List<Integer> needCreateCalendarCodes = Lists.newArrayList(90457, 90459, 90461, 90466);

    /**
     * Lists external meetings of the current business as options, title as label and num as value,
     * with an optional search text. When pageDto is supplied the total is counted with the same
     * business, text and type and written back into it with the size of this page, so the caller
     * reads paging state from the object it passed. A missing login fails the bizId precondition
     * with IllegalArgumentException before any query runs.
     */
    public List<BDataValueDto> getBDataOption(String query, PageDto pageDto) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("query meeting list, bizId={}, userId={}, query={}, pageDto={}", bizId, userId, query, pageDto);
        Preconditions.checkArgument(bizId != null, "用户未登录");

        List<BDataValueDto> result = Lists.newArrayList();

        // Type is fixed to EXTERNAL_MEETING for both this page query and the count below, so the
        // reported total matches the rows that can appear.
        List<Meeting> list = meetingMapper.queryBDataOption(bizId, query,  MeetingType.EXTERNAL_MEETING.getValue(),pageDto);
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
     * Reverse of getBDataOption: turns a comma-separated list of meeting nums back into
     * label/value options so a stored selection can be displayed. The login precondition here is
     * on userId, not bizId.
     */
    public List<BDataValueDto> getBDataValues(String values) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("query meeting list, bizId={}, userId={}, values={}", bizId, userId, values);
        Preconditions.checkArgument(userId != null, "用户未登录");

        List<BDataValueDto> result = Lists.newArrayList();

        // StringUtils.split treats a run of commas as one separator, and blank pieces are skipped
        // and the rest trimmed into a set; for example "M1, M2,,M1" gives tokens "M1", " M2", "M1"
        // and the set {M1, M2}, so repeats are queried once.
        String[] args = StringUtils.split(values, ",");
        Set<String> nums = Sets.newHashSet();
        for (String it : args) {
            if (StringUtils.isNotBlank(it)) {
                nums.add(it.trim());
            }
        }
        // Lookup is limited to the current business; nums with no meeting are simply missing from
        // the result, so the output can be shorter than the input and its order follows the query,
        // not the input string.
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

    /**
     * Back-office meeting list with two modes. With weworkContactId it lists meetings sent to that
     * contact by the current member, paged through send-detail rows, and fills each row's send
     * status. Otherwise it queries meetings by the converted condition, restricted to creators
     * from getAuthorizedCreateIdForMeeting, and fills updater name, privacy, student count,
     * reminder, join and unjoin counts and live-delivery statistics. The page DTO inside reqDto is
     * updated with the total and page size.
     */
    @Override
    public List<MeetingRespDto> list(MeetingListReqDto reqDto) {
        log.info("list: reqDto: {}", reqDto);
        CurrentUserInfo userInfo = baseValidate();
        log.info("list: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());
        reqDto.validate();
        Set<Long> updateIds = null;
        // 查找更新人
        boolean noRecordByUpdate = false;
        // noRecordByUpdate only marks the miss; the return happens after convertToParams and its
        // log.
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
        // An updater name that matched no user ends the request with an empty list, so the list
        // query is never run without the name filter the caller gave.
        if (noRecordByUpdate) {
            log.info("list: 更新人无法查询到列表: {}", reqDto.getUpdateName());
            return Collections.emptyList();
        }
        List<Meeting> meetings ;
        // Contact mode: meeting ids come from send-detail rows of the current member and this
        // contact with task num "-1" and the requested send status, paged with the page DTO's
        // offset and size; reqDto.getPageDto() must be set because it is dereferenced here without
        // a check.
        if (StringUtils.isNotBlank(reqDto.getWeworkContactId())) {
            // 客户行为：客户详情点进会议管理
            // 参数配置
            param.setType(MeetingType.EXTERNAL_MEETING.getValue());
            // 即将开始和进行中
            param.setStatusList(Sets.newHashSet(MeetingStatus.UN_START.getValue(), MeetingStatus.MEETING.getValue()));
            // 查询发送给该客户的会议id
            List<Long> meetingIds = meetingSendDetailMapper.querySendDetailListByParams(null, userInfo.getWeworkUserNum(), reqDto.getWeworkContactId(), "-1",
                    reqDto.getSendStatus(), reqDto.getPageDto().getOffset(), reqDto.getPageDto().getPageSize());
            // An empty page of ids returns a fresh empty list at once, and the page DTO's total is
            // then left as it was.
            if (!CollectionUtils.isNotEmpty(meetingIds)) {
                return Lists.newArrayList();
            }
            // 查询总条数
            int count = meetingSendDetailMapper.querySendDetailCountByParams(null, userInfo.getWeworkUserNum(), reqDto.getWeworkContactId(), "-1", reqDto.getSendStatus());
            // queryByIds also applies the title filter, so a page of ids can yield fewer meetings;
            // the total written below is the send-detail count, which does not apply the title.
            meetings = meetingMapper.queryByIds(reqDto.getTitle(), userInfo.getBizId(), userInfo.getCorpId(), meetingIds);
            if (Objects.nonNull(reqDto.getPageDto())) {
                reqDto.getPageDto().setCount(count);
                reqDto.getPageDto().setCurPageCount(meetings.size());
            }
        } else {
            // 查找对应的数据： 满足条件
            meetings = meetingMapper.queryByCondition(param);
            // Condition mode: the page comes from queryByCondition and, when a page DTO exists,
            // the total from getCountByCondition with the same param, so both use identical
            // filters.
            if (CollectionUtils.isEmpty(meetings)) {
                log.info("list: 无法查找到会议列表，条件：{}", reqDto);
                return Collections.emptyList();
            }

            if (Objects.nonNull(reqDto.getPageDto())) {
                int count = meetingMapper.getCountByCondition(param);
                reqDto.getPageDto().setCount(count);
                reqDto.getPageDto().setCurPageCount(meetings.size());
            }
        }

        // This id set drives every per-meeting lookup below, and the rows are matched back by
        // meetingId, not by position.
        Set<Long> meetingIds = meetings.stream().map(Meeting::getId).collect(Collectors.toSet());
        log.info("list : meetingIds: {}", meetingIds);

        // 更新人名称
        Set<Long> userIds = meetings.stream().map(Meeting::getUpdateBy).collect(Collectors.toSet());
        // Updater names are fetched once for all distinct updateBy ids; a missing user leaves the
        // name null in buildDto.
        Map<Long, String> userId2NameMap = userMapper.selectUserIdAndNameByIds(userInfo.getBizId(), userInfo.getCorpId(), userIds);



        // 查询房间类型和学员人数
		Set<String> roomIds = meetings.stream().map(Meeting::getRoomId).collect(Collectors.toSet());
		// Both maps stay null when no meeting has a room id, and the loop checks for null before
		// reading them. roomIdPrivateMap holds the stored privacy mode per room with 0 as the
		// fallback; roomStudentCount holds bound student counts per room.
		Map<String, Integer> roomIdPrivateMap = null;
		Map<String, Integer> roomStudentCount = null;
		if (CollectionUtils.isNotEmpty(roomIds)) {
			roomIdPrivateMap = meetingBjyMapper.queryRoomPrivate(roomIds, userInfo.getBizId(), userInfo.getCorpId());
			roomStudentCount = studentInfoMapper.queryCount(roomIds, userInfo.getBizId());
			log.info("list roomStudentCount : {}, bizId: {}", roomStudentCount, userInfo.getBizId());
		}
        List<MeetingRespDto> respDtos = Lists.newArrayList();
        for (Meeting meeting : meetings) {
            String updateName = userId2NameMap.get(meeting.getUpdateBy());
            Integer isPrivate = 0;

            if (roomIdPrivateMap != null) {
                Integer getPrivate = roomIdPrivateMap.get(meeting.getRoomId());
                if (getPrivate != null) {
                    isPrivate = getPrivate;
                }
            }

            Integer count = 0;
            if (roomStudentCount != null) {
                // A room missing from roomStudentCount yields a null count, which is set on the
                // row as is; 0 is kept only when the map itself is null.
                count = roomStudentCount.get(meeting.getRoomId());
            }
            MeetingRespDto respDto = MeetingRespDto.buildDto(meeting, userInfo.getId(), updateName, isPrivate);
            respDto.setStudentCount(count);
            // Live-delivery meetings (switch 1) with a playback URL expose an authorization URL
            // from meetingUrlCommonService instead, built from the meeting num, room id and
            // meeting URL with the playback flag true and the meeting's auth mode.
            if (NumberUtils.INTEGER_ONE.equals(meeting.getLiveDeliverySwitch()) && StringUtils.isNotBlank(respDto.getPlaybackUrl())) {
                respDto.setPlaybackUrl(meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(), null, true, meeting.getRoomId(), meeting.getMeetingUrl(), meeting.getLiveDeliveryAuthMode()));
            }
            respDtos.add(respDto);
        }

        // Counts and statistics are gathered only in condition mode; contact mode fills the send
        // status instead in the else branch.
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
            Map<Long, Long> remindIdAndMeetingId = remindMapper.getRemindIdAndMeetingId(meetingIds);
            Map<Long, Long> meetingIdAndRemindId = remindMapper.getMeetingIdAndRemindId(meetingIds);
            Map<Long, Integer> inPredictNumMap = Maps.newHashMap();
            Map<Long, Integer> inRealNumMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(remindIds)) {
                inPredictNumMap = remindDetailMapper.queryPredictRemindCount(remindIds, userInfo.getBizId());
                inRealNumMap = remindDetailMapper.queryRealRemindCount(remindIds, userInfo.getBizId());
            }

            Map<Long, Integer> inUnJoinCountMap = getInternalUnJoinMap(userInfo, remindIds, remindIdAndMeetingId, meetingIds);

            // Holds entries only for meetings with a non-null liveDeliverySwitch; other rows get a
            // null statistics field.
            Map<Long, MeetingStatisticsVo> statisticsVoMap = buildStatisticData(meetings);

            for (MeetingRespDto respDto : respDtos) {
                // External rows read the send-detail maps by meeting id; internal rows translate
                // meeting id to remind id first, and a meeting with no remind looks up a null key
                // and gets null counts. Rows of any other type receive only the join count.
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

                respDto.setJoinMeetingNum(joinCountMap.get(respDto.getMeetingId()));
            }

        } else {
            // 客户行为： 查询是否发送：
            if (NumberUtils.INTEGER_ONE.equals(reqDto.getSendStatus())) {
                // 已发送的全部赋值
                if (CollectionUtils.isNotEmpty(respDtos)) {
                    // When the caller asked for sendStatus 1, every listed meeting came from rows
                    // with that status, so all rows are marked sent without another query.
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
                        // Only status 1 reads as sent; 0 and any other value read as not sent.
                        respDto.setSendStatusDesc(respDto.getSendStatus() == NumberUtils.INTEGER_ONE.intValue() ? "已发送" : "未发送");
                    }
                }
            }
        }

        return respDtos;

    }

    /**
     * 构建统计数据
     * @param meetings
     * @return
     */
    private Map<Long, MeetingStatisticsVo> buildStatisticData(List<Meeting> meetings) {
        // Builds live-delivery statistics per meeting: progress of the meeting's deadline
        // group-send task, results of its deadline voice task, VIP student count and order counts
        // by status. Inputs are loaded in batches first, by task nums, call task ids and meeting
        // ids, and then looked up per meeting, so remote calls do not grow with the number of
        // meetings. Meetings whose liveDeliverySwitch is null are skipped and get no entry.
        Map<Long, MeetingStatisticsVo> resultMap = Maps.newHashMap();
        if (CollectionUtils.isEmpty(meetings)) {
            return resultMap;
        }

        // Only meetings that have a deadline group-send task contribute task nums; the progress
        // map stays empty when none do and no group-send query runs.
        List<String> groupSendTaskNums = meetings.stream().map(Meeting::getDeadlineGpTaskNum).filter(Objects::nonNull).collect(Collectors.toList());
        Map<String, MsgGroupSendTaskProcessRespDto> respDtoMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(groupSendTaskNums)){
            List<MessageGroupSendTask> groupSendTasks = groupSendService.queryEntityByTaskNum(groupSendTaskNums);
            respDtoMap = groupSendService.buildTaskProcessDto(groupSendTasks);
        }

        List<Long> callTaskIds = meetings.stream().map(Meeting::getDeadlineVoisId).filter(Objects::nonNull).collect(Collectors.toList());
        Map<Long, CallRecordReqDto.CallTaskDetailStatisticRespDto> groupByCallTaskId = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(callTaskIds)) {
            CallTaskReqDto callTaskReqDto = new CallTaskReqDto();
            callTaskReqDto.setType(CallTypeEnum.VOICE.getValue());
            callTaskReqDto.setCallTaskIds(callTaskIds);
            List<CallRecordReqDto.CallTaskDetailStatisticRespDto> statisticRespDtos = callTaskService.taskDetailStatisticList(callTaskReqDto);
            if (CollectionUtils.isNotEmpty(statisticRespDtos)) {
                // Statistics rows without a call task id are dropped and, when two rows share an
                // id, the first is kept, so toMap cannot fail on duplicates.
                groupByCallTaskId = statisticRespDtos.stream().filter(item->Objects.nonNull(item.getCallTaskId())).collect(
                        Collectors.toMap(CallRecordReqDto.CallTaskDetailStatisticRespDto::getCallTaskId, Function.identity(), (exiting, replace)->exiting));
            }
        }
        List<Long> meetingIds = meetings.stream().map(Meeting::getId).collect(Collectors.toList());

        //重要学员
        Map<Long, Integer> vipMap = meetingStatisticService.queryMajorCustomerCount(meetingIds);
        //订单
		Map<Long,Map<Integer,Integer>> searchResponse = goodsOrderEsService.orderStatistics(meetingIds);
        // vipMap holds VIP counts keyed by meeting id and is read with a 0 fallback below;
        // searchResponse maps each meeting id to a map of order status to count.
        log.info("meetingIds:{};goodsList: {}", JSON.toJSONString(meetingIds), searchResponse);
        for (Meeting meeting : meetings) {
            // 未设置送直播开关的会议不统计
            if (Objects.isNull(meeting.getLiveDeliverySwitch())) {
                continue;
            }

            MeetingStatisticsVo statisticsVo = new MeetingStatisticsVo();
            if (StringUtils.isNotBlank(meeting.getDeadlineGpTaskNum())) {
                // A task num with no loaded task falls back to an empty progress DTO, so the
                // meeting still gets statistics carrying that DTO's default values.
                MsgGroupSendTaskProcessRespDto processRespDto = Optional.ofNullable(respDtoMap.get(meeting.getDeadlineGpTaskNum())).orElse(new MsgGroupSendTaskProcessRespDto());
                statisticsVo.setAllGroupSendTaskCount(processRespDto.getAllTaskNum());
                statisticsVo.setHadGroupSendCount(processRespDto.getAlreadySendTaskNum());
                statisticsVo.setWaitGroupSendCount(processRespDto.getTobeSendTaskNum());
                statisticsVo.setFailGroupSendCount(processRespDto.getExpireTaskNum());

                statisticsVo.setGroupSendProcess(processRespDto.getProcess());
            }

            if (Objects.nonNull(meeting.getDeadlineVoisId())) {
                CallTaskReqDto callTaskReqDto = new CallTaskReqDto();
                callTaskReqDto.setType(CallTypeEnum.VOICE.getValue());
                callTaskReqDto.setCallTaskId(meeting.getDeadlineVoisId());
                // Same fallback for the voice task: a missing statistics row becomes an empty DTO
                // rather than skipping the meeting.
                CallRecordReqDto.CallTaskDetailStatisticRespDto callTaskStatis = Optional.ofNullable(groupByCallTaskId.get(meeting.getDeadlineVoisId())).orElse(new CallRecordReqDto.CallTaskDetailStatisticRespDto());
                statisticsVo.setSuccessVoisCount(callTaskStatis.getCalledSuccessCount());
                statisticsVo.setNobodyVoisCount(callTaskStatis.getNobodyVoisCount());
                statisticsVo.setNotSendVoisCount(callTaskStatis.getNotSendVoisCount());
                statisticsVo.setStartVoisCount(callTaskStatis.getStartVoisCount());
                statisticsVo.setNotSupportVoisCount(callTaskStatis.getNotSupportVoisCount());

                statisticsVo.setVoisProgress(callTaskStatis.getCallProgress());
            }

            // 重要学员统计
            MajorCustomerReq customerReq = new MajorCustomerReq();
            customerReq.setMeetingId(meeting.getId());
            // A meeting absent from the VIP map gets 0.
            statisticsVo.setVipStudentCount(Optional.ofNullable(vipMap.get(meeting.getId())).orElse(0));
            // Order counts are copied only when the statistics contain this meeting; a status with
            // no orders stays null rather than 0. Example: {WAIT_PAY: 3, PAID: 5} gives unpaid 3,
            // paid 5 and failed null.
            if (MapUtils.isNotEmpty(searchResponse)) {
                Map<Integer, Integer> statusCount = searchResponse.get(meeting.getId());
                if(MapUtils.isNotEmpty(statusCount)){
                    Integer waitPayCount = statusCount.get(OrderStatus.WAIT_PAY.getStatus());
                    Integer successPayCount = statusCount.get(OrderStatus.PAID.getStatus());
                    Integer failPayCount = statusCount.get(OrderStatus.FAIL.getStatus());
                    statisticsVo.setUnPayCount(waitPayCount);
                    statisticsVo.setFailPayCount(failPayCount);
                    statisticsVo.setSuccessPayCount(successPayCount);
                }
            }

			resultMap.put(meeting.getId(), statisticsVo);
		}

		return resultMap;
	}

    /**
     * 查询当前用户可管理的会议创建人id
     * @param userInfo
     * @return
     */
    private Set<Long> getAuthorizedCreateIdForMeeting(CurrentUserInfo userInfo){
        // Returns the creator ids whose meetings the current user may see: the users they manage
        // plus the creators of meetings shared with any of those managed users. The result is the
        // set from getManageUserIds with creator ids added to it. Example: managed users {1, 2};
        // user 2's member num has meeting 50 shared to it, created by user 9; the result is {1, 2,
        // 9}. An empty or null managed set is returned as is.
        Set<Long> chargeUserIds = userRoleCommonService.getManageUserIds();
        log.info("getAuthorizedCreateIdForMeeting chargeUserIds: {}", chargeUserIds);
        if(CollectionUtils.isNotEmpty(chargeUserIds)){
            List<User> users = userMapper.getUserInfoByIds(chargeUserIds);
            // Shares are stored per WeWork member num, so managed user ids are translated to their
            // nums before the share lookup.
            Set<String> chargeUserNums = users.stream().map(User::getWeworkUserNum).collect(Collectors.toSet());
            if(CollectionUtils.isNotEmpty(chargeUserNums)){
                //负责人分享给当前用户的会议列表
                Set<Long> chargeUserShareingMeetingIds = getShareToChargeUserMeetings(userInfo, chargeUserNums);
                if(CollectionUtils.isNotEmpty(chargeUserShareingMeetingIds)){
                    //查询chargeUserShareingMeetingIds 的创建人
                    List<Long> createBysByIds = meetingMapper.queryCreateBysByIds(userInfo.getBizId(), userInfo.getCorpId(), chargeUserShareingMeetingIds);
                    //合并返回
                    if(CollectionUtils.isNotEmpty(createBysByIds)){
                        chargeUserIds.addAll(createBysByIds);
                    }
                }
            }
        }
        log.info("getAuthorizedCreateIdForMeeting total chargeUserIds: {}", chargeUserIds);
        return chargeUserIds;
    }

    /**
     * 处理内部联系人成员未入群统计
     *
     * @param userInfo
     * @param remindIds
     * @param remindIdAndMeetingId
     * @param meetingIds
     * @return
     */
    private Map<Long, Integer> getInternalUnJoinMap(CurrentUserInfo userInfo, List<Long> remindIds, Map<Long, Long> remindIdAndMeetingId, Set<Long> meetingIds) {

        // Counts, per internal meeting, reminded members who never joined. A member counts as
        // joined when the meeting's join/quit logs contain the key "meetingId_weworkUserNum". Each
        // remind's detail rows are checked against that key set and the count is stored under the
        // remind's meeting id; a remind without detail rows gets 0. No remind ids returns an empty
        // map.
        if(CollectionUtils.isEmpty(remindIds)){
            return Maps.newHashMap();
        }
        // remindIds 会议提醒的群成员记录
        List<QyRemindDetail> qyRemindDetails = remindDetailMapper.getRemindIdAndNums(remindIds, userInfo.getBizId(),1);
        // 会议的进出群记录
        List<MeetingJoinQuitLog> logList = meetingJoinQuitLogMapper.queryUserNumByMeetingId(userInfo.getBizId(),meetingIds);
        // Example key: meeting 12 and member W3 give "12_W3"; the detail side builds the same form
        // from the remind's meeting id.
        Set<String> keySet = logList.stream().map(item -> buildKey(String.valueOf(item.getMeetingId()),item.getWeworkUserNum())).collect(Collectors.toSet());
        Map<Long, List<QyRemindDetail>> qyDetailMap = qyRemindDetails.stream().collect(Collectors.groupingBy(QyRemindDetail::getRemindId));
        Map<Long, Integer> inUnJoinCountMap = Maps.newHashMap();
        Set<Long> remindIdSet = Sets.newHashSet();
        remindIdSet.addAll(remindIds);
        // Iterating a set removes repeated remind ids from the list, so each remind is counted
        // once.
        for(Long remindId : remindIdSet){
            Long meetingId = remindIdAndMeetingId.get(remindId);
            List<QyRemindDetail> detailList = qyDetailMap.get(remindId);
            int unJoinCount = 0;
            if(CollectionUtils.isNotEmpty(detailList)){
                // The loop runs over all detail rows and skips those of other reminds, so only
                // this remind's members are counted; detailList only decides whether the remind
                // has any rows at all.
                for(QyRemindDetail detail : qyRemindDetails){
                    if(!remindId.equals(detail.getRemindId())){
                        continue;
                    }
                    //当前群成员
                    String key = buildKey(String.valueOf(remindIdAndMeetingId.get(detail.getRemindId())), detail.getWeworkUserNum());
                    if(!keySet.contains(key)){
                        unJoinCount ++;
                    }
                }
            }
            inUnJoinCountMap.put(meetingId, unJoinCount);
        }

        return inUnJoinCountMap;
    }

    /**
     * 处理外部联系人成员未入群统计
     *
     * @param userInfo
     * @param meetingIds
     * @return
     */
    private Map<Long, Integer> getExternalUnJoinMap(CurrentUserInfo userInfo, Set<Long> meetingIds) {
        // Counts, per external meeting, send-detail rows whose member and contact never appear in
        // that meeting's join/quit logs. The key is "meetingId_weworkUserNum_contactId", so a
        // contact invited by two members counts once per member. Every requested meeting gets an
        // entry, 0 when nothing was sent. Example: meeting 7 sent to (W1, C1) and (W2, C1), logs
        // contain 7_W1_C1, so meeting 7 gets 1.
        Map<Long, Integer> unJoinCountMap = Maps.newHashMap();
        if(CollectionUtils.isEmpty(meetingIds)){
            return unJoinCountMap;
        }
        List<MeetingSendDetail> hasRemindList = meetingSendDetailMapper.queryRemindByMeetingIds(userInfo.getBizId(), meetingIds);
        List<MeetingJoinQuitLog> logList = meetingJoinQuitLogMapper.queryExternalUserNumByMeetingId(userInfo.getBizId(),meetingIds);
        // A null member or contact becomes the text "null" in the key on both sides, so such rows
        // still match each other.
        Set<String> keySet = logList.stream().map(item -> buildKey(String.valueOf(item.getMeetingId()),item.getWeworkUserNum(), item.getContactId())).collect(Collectors.toSet());
        Map<Long, List<MeetingSendDetail>> sendDetailMap = hasRemindList.stream().collect(Collectors.groupingBy(MeetingSendDetail::getMeetingId));
        for(Long meetingId : meetingIds){
            List<MeetingSendDetail> sendDetails = sendDetailMap.get(meetingId);
            int unJoinCount = 0;
            if(CollectionUtils.isNotEmpty(sendDetails)){
                for(MeetingSendDetail detail : sendDetails){
                    if(!meetingId.equals(detail.getMeetingId())){
                        continue;
                    }
                    String key = buildKey(String.valueOf(detail.getMeetingId()),detail.getWeworkUserNum(), detail.getContactId());
                    if(!keySet.contains(key)){
                        unJoinCount ++;
                    }
                }
            }
            unJoinCountMap.put(meetingId, unJoinCount);
        }
        return unJoinCountMap;
    }

    /**
     * Sidebar meeting list for a member viewing one contact. Without a contact id it returns null.
     * isAll 1 lists unstarted or running meetings tied to this member and contact through task num
     * "-1", whoever created them; any other value lists the member's sidebar meetings by title.
     * isAll must be non-null since it is unboxed for the comparison. Rows carry updater names
     * only, with privacy passed as 0.
     */
    @Override
    public List<MeetingRespDto> sideBarList(SideMeetingListReqDto reqDto) {
        log.info("sideBarList: reqDto: {}", reqDto);
        CurrentUserInfo userInfo = baseValidate();
        log.info("sideBarList: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());
        //未指定客户，返回 null
        if(StringUtils.isBlank(reqDto.getWeworkContactId())){
            return null;
        }

        //分页
        Integer offset = null;
        Integer limit = null;
        if(Objects.nonNull(reqDto.getPageDto())) {
            // Offset is derived from the one-based page number: page 3 with size 10 gives offset
            // 20 and limit 10. Without a page DTO both stay null and the mapper receives nulls.
            offset = (reqDto.getPageDto().getPageNum() - 1) * reqDto.getPageDto().getPageSize();
            limit = reqDto.getPageDto().getPageSize();
        }

        List<Meeting> meetings;
        //全部(已预约/未预约)
        if(reqDto.getIsAll() == 1){
            //成员id不为空的情况下查，状态为未开始/进行中
            Set<Integer> statusSet = Sets.newHashSet(MeetingStatus.UN_START.getValue(), MeetingStatus.MEETING.getValue());
            //查询 无论是不是自己创建的
            meetings =  meetingMapper.querySideBarListBy(userInfo.getWeworkUserNum(), reqDto.getWeworkContactId(), "-1", userInfo.getBizId(), userInfo.getCorpId(), statusSet, reqDto.getTitle(), offset, limit);
            log.info("sideBarList: meetings1 : {}", meetings);
            if(CollectionUtils.isEmpty(meetings)){
                log.info("sideBarList: 无法查找到会议列表，条件：{}", reqDto);
                return Collections.emptyList();
            }

            if(Objects.nonNull(reqDto.getPageDto())){
                int count = meetingMapper.getCountSideBarBy(userInfo.getWeworkUserNum(), reqDto.getWeworkContactId(), "-1", userInfo.getBizId(), userInfo.getCorpId(), statusSet, reqDto.getTitle());
                reqDto.getPageDto().setCount(count);
                reqDto.getPageDto().setCurPageCount(meetings.size());
            }
        }else{
            meetings =  meetingMapper.querySideBarList(reqDto.getTitle(), userInfo.getWeworkUserNum(), userInfo.getBizId(), userInfo.getCorpId(), offset, limit);

            log.info("sideBarList: meetings2 : {}", meetings);
            if(CollectionUtils.isEmpty(meetings)){
                log.info("sideBarList: 无法查找到会议列表，条件：{}", reqDto);
                return Collections.emptyList();
            }

            if(Objects.nonNull(reqDto.getPageDto())){
                int count = meetingMapper.getCountQuerySideBar(reqDto.getTitle(), userInfo.getWeworkUserNum(), userInfo.getBizId(), userInfo.getCorpId());
                reqDto.getPageDto().setCount(count);
                reqDto.getPageDto().setCurPageCount(meetings.size());
            }
        }

        if(CollectionUtils.isEmpty(meetings)){
            log.info("sideBarList get meetings is null");
            return null;
        }
        //填充更新人名称
        Set<Long> meetingIds = meetings.stream().map(Meeting::getId).collect(Collectors.toSet());
        log.info("sideBarList : meetingIds: {}", meetingIds);

        Set<Long> userIds = meetings.stream().map(Meeting::getUpdateBy).collect(Collectors.toSet());
        Map<Long, String> userId2NameMap = userMapper.selectUserIdAndNameByIds(userInfo.getBizId(), userInfo.getCorpId(), userIds);

        List<MeetingRespDto> respDtos = Lists.newArrayList();
        for(Meeting meeting : meetings){
            String updateName = userId2NameMap.get(meeting.getUpdateBy());
            MeetingRespDto respDto = MeetingRespDto.buildDto(meeting, userInfo.getId(), updateName, 0);
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * Two-part key joined with "_", e.g. buildKey("W1", "C9") is "W1_C9"; null parts become the
     * text "null".
     */
    private String buildKey(String key, String value){
        return key+"_"+value;
    }

    /**
     * Three-part form of the same key, e.g. meeting 7, member W1 and contact C1 give "7_W1_C1".
     */
    private String buildKey(String value1, String value2, String value3){
        return value1+"_"+value2+"_"+value3;
    }

    /**
     * Meeting list for the WeWork sidebar; type is forced to 1 on the request. With no sendStatus
     * it lists meetings the user is in charge of, in contact mode (constructQueryParams type 1)
     * when a contact id is given and plain mode (type 0) otherwise. With a sendStatus it lists
     * meetings managed members sent to this contact. Each row gets the current member's name in
     * place of {成员昵称} and a reservation status from send details.
     */
    @Override
    public List<MeetingRespDto> getWeworkSidebarMeetingList(MeetingListReqDto reqDto) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        // 已订阅来源，已订阅列表，该来源下该成员订阅的会议
        reqDto.setType(1);
        List<Meeting> meetings;
        // 没传 , 未订阅
        if (reqDto.getSendStatus() == null) {
            if (StringUtils.isNotBlank(reqDto.getWeworkContactId())) {
                meetings = getMyChargeMeetingList(user, reqDto, NumberUtils.INTEGER_ONE);
            } else {
                meetings = getMyChargeMeetingList(user, reqDto, NumberUtils.INTEGER_ZERO);
            }
        } else {
            // 传了 已/未预约
            meetings = getSubscribeMeetingList(user, reqDto);
        }
        List<MeetingRespDto> respDtos = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(meetings)) {
            Map<Long, Integer> map = getMeetingSendMapByMeetingIds(meetings.stream()
                    .map(Meeting::getId).collect(Collectors.toSet()),
                    user.getWeworkUserNum(), reqDto.getWeworkContactId(), "-1", reqDto.getSendStatus());
            Set<Long> updateIds = meetings.stream().filter(meeting -> meeting.getUpdateBy() != null)
                    .map(Meeting::getUpdateBy).collect(Collectors.toSet());
            Map<Long, String> updateUserMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(updateIds)) {
                updateUserMap = userMapper.selectUserIdAndNameByIds(user.getBizId(), user.getCorpId(), updateIds);
            }
            // The current member's WeWork record is required; its name is substituted into every
            // row's meeting info.
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(user.getWeworkUserNum());
            String weworkUserName = weworkUser.getName();
            log.info("getWeworkSidebarMeetingList weworkUserName: {}", weworkUserName);
            for (Meeting meeting : meetings) {
                // 更新人名称
                String updateName = "";
                if (meeting.getUpdateBy() != null && updateUserMap.containsKey(meeting.getUpdateBy())) {
                    updateName = updateUserMap.get(meeting.getUpdateBy());
                }
                MeetingRespDto respDto = MeetingRespDto.buildDto(meeting, user.getId(), updateName, 0);
                // 会议信息中的成员昵称占位符替换为当前成员名称
                String meetingInfo = meeting.getMeetingInfo().replace("{成员昵称}", weworkUserName);
                // The meeting info must be non-null for the replace above; the stored text holds
                // {成员昵称} because buildMeeting and mod write that placeholder in place of
                // ${nickname}.
                respDto.setMeetingInfo(meetingInfo);
                long meetingId = respDto.getMeetingId();
                // A meeting without a send record, or whose record had a null status, is shown as
                // not reserved with status 0; status 1 reads as reserved and any other value as
                // not reserved.
                Integer sendStatus = map.get(meetingId);
                if (sendStatus != null) {
                    respDto.setSendStatus(sendStatus);
                    respDto.setSendStatusDesc(respDto.getSendStatus() == NumberUtils.INTEGER_ONE.intValue() ? "已预约" : "未预约");
                } else {
                    respDto.setSendStatus(NumberUtils.INTEGER_ZERO);
                    respDto.setSendStatusDesc("未预约");
                }
                respDtos.add(respDto);
            }
        }
        return respDtos;
    }


    /**
     * 查询自定义份组员工可以看到的会议
     * @param user
     * @param reqDto
     * @return
     */
    List<Meeting> getSubscribeMeetingList(CurrentUserInfo user, MeetingListReqDto reqDto) {
        // Finds external meetings that managed members sent to the given contact with send status
        // 1 and task num "-1", then loads those meetings with paging and the full condition. No
        // managed users or no matching ids give an empty list. When meetings are found,
        // reqDto.getPageDto() must be set because the total is written into it without a check.
        Set<Long> chargeUserIds = userRoleCommonService.getManageUserIds();
        List<Meeting> meetings = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(chargeUserIds)) {
            List<WeworkUserInfo> users = weworkUserMapper.queryWeworkUserByUserIds(user.getCorpId(),chargeUserIds);
            // Managed user ids become member nums because send-detail rows record the sending
            // member by num.
            Set<String> chargeUserNums = users.stream().map(WeworkUser::getNum).collect(Collectors.toSet());
            //2.0 查询条件 biz, corp, keywords, updateIds, chargeUserIds, type
            QueryMeetingListParam param = constructQueryParams(user, reqDto, chargeUserIds, NumberUtils.INTEGER_TWO);
            //3.0 查询自定义分组成员通知给自己会议的id
            QueryCustomSubscribeMeetingParam queryParam = param.buildToParam();
            // The subscribe query starts from the list param via buildToParam and is then narrowed
            // to sent rows of this contact from the managed members.
            queryParam.setSendStatus(NumberUtils.INTEGER_ONE);
            queryParam.setWeworkContactNum(reqDto.getWeworkContactId());
            queryParam.setTaskNum("-1");
            queryParam.setWeworkUserNums(chargeUserNums);
            Set<Long> subscribeMeetingIds = getSubscribeMeetingIds(queryParam);
            //4.0 设置id，查询会议列表
            if(CollectionUtils.isNotEmpty(subscribeMeetingIds)) {
                param.setMeetingIds(subscribeMeetingIds);
                //5.0 查询会议列表、查询分页
                meetings = meetingMapper.queryByConditionForChargeUsers(param);
                if(CollectionUtils.isNotEmpty(meetings)){//不为空时，查询总条数，置分页信息
                    int count = meetingMapper.queryByConditionForChargeUsersCount(param);
                    reqDto.getPageDto().setCount(count);
                    reqDto.getPageDto().setCurPageCount(meetings.size());
                }
            }
        }
        return meetings;
    }

    /**
     * 获取负责人查看的会议列表
     * @param user
     * @param reqDto
     * @param type
     * @return
     */
    List<Meeting> getMyChargeMeetingList(CurrentUserInfo user, MeetingListReqDto reqDto, int type) {
        //1.0 查询有权限的二级账号
        Set<Long> chargeUserIds = userRoleCommonService.getManageUserIds();
        //1.5 校验数据是否为空
        List<Meeting> meetings = Lists.newArrayList();
        // Builds the in-charge meeting list: meetings created or updated by managed users, matched
        // with param, plus meetings shared with those users, then loaded as one id set with the
        // same condition and paging. When an updater name was given and nothing matches it, an
        // empty list is returned at once, so shared meetings are not shown under that filter.
        // reqDto.getPageDto() must be set whenever meetings are found.
        if(CollectionUtils.isNotEmpty(chargeUserIds)) {
            List<User> users = userMapper.getUserInfoByIds(chargeUserIds);
            Set<String> chargeUserNums = users.stream().map(User::getWeworkUserNum).collect(Collectors.toSet());
            //2.0 查询条件 biz, corp, keywords, updateIds, chargeUserIds, type
            QueryMeetingListParam param = constructQueryParams(user, reqDto, chargeUserIds, type);
            //3.0 查询负责人自己(二级用户)创建或负责的会议
            Set<Long> chargeUserCreateMeetingIds = getChargeUserCreateAndUpdateMeeting(param);
            //3.5 当用户指定负责人查看数据时，判断字段是否为空，非空并且查询结果为空时，则返回空
            if(StringUtils.isNotBlank(reqDto.getUpdateName()) && CollectionUtils.isEmpty(chargeUserCreateMeetingIds)) {
                return Lists.newArrayList();
            }
            //4.0 查询分享给二级用户的会议id
            Set<Long> chargeUserShareingMeetingIds = getShareToChargeUserMeetings(user, chargeUserNums);
            //5.0 合并查询得到的会议id
            chargeUserCreateMeetingIds.addAll(chargeUserShareingMeetingIds);
            //6.0 二级用户（负责人）能够看到的所有会议id
            param.setMeetingIds(chargeUserCreateMeetingIds); //重新设置查询条件
            //7.0 查询会议列表、 分页总数
            meetings = meetingMapper.queryByConditionForChargeUsers(param);
            // The id set used here is the created/updated set from
            // getChargeUserCreateAndUpdateMeeting extended in place with the shared ids; that
            // helper returns the mapper's set directly, without the empty-set fallback the share
            // helper has.
            if(CollectionUtils.isNotEmpty(meetings)){//不为空时，查询总条数，置分页信息
                int count = meetingMapper.queryByConditionForChargeUsersCount(param);
                reqDto.getPageDto().setCount(count);
                reqDto.getPageDto().setCurPageCount(meetings.size());
            }
        }
        //8.0 设置结果
        return meetings;
    }

    /**
     * 构建查询条件 
     * @param user
     * @param reqDto
     * @param chargeUserIds
     * @param type
     * @return
     */
    QueryMeetingListParam constructQueryParams(CurrentUserInfo user, MeetingListReqDto reqDto, Set<Long> chargeUserIds, int type) {
        // Builds the list param shared by the in-charge and subscribe lists. type chooses sorting
        // and filters: 0 sets order rule 0 only; 1 sets order rule 1, external type and statuses
        // UN_START and MEETING; 2 sets order rule 1 and external type with any status; other
        // values keep the converted param. An updater name is resolved to ids; without a name
        // updateIds is an empty set.
        Set<Long> updateIds = Sets.newHashSet();
        String updateName = reqDto.getUpdateName();
        if(StringUtils.isNotBlank(updateName)) {
            updateIds = getMeetingUpdateIds(user, updateName);
            log.info("getChargeUserCreateAndUpdateMeeting.updateIds is empty, updateName:{}", updateName);
        }
        QueryMeetingListParam param = reqDto.convertToParams(user.getBizId(), user.getCorpId(), updateIds, chargeUserIds);
        log.info("getMyMeeting.param:{}", param);
        //设置排序规则
        if(type == NumberUtils.INTEGER_ZERO) {
            param.setOrderRule(NumberUtils.INTEGER_ZERO);
        }else if(type == NumberUtils.INTEGER_ONE){
            //查询外部会议，状态为未开始和进行中
            param.setOrderRule(NumberUtils.INTEGER_ONE);
            param.setType(MeetingType.EXTERNAL_MEETING.getValue());
            param.setStatusList(Sets.newHashSet(MeetingStatus.UN_START.getValue() ,MeetingStatus.MEETING.getValue()));
        }else if(type == NumberUtils.INTEGER_TWO){
            param.setOrderRule(NumberUtils.INTEGER_ONE);
            param.setType(MeetingType.EXTERNAL_MEETING.getValue());
        }
        return param;
    }


    /**
     * 获取自定义数据权限的二级用户可以查看的会议id
     * @param queryParam
     * @return
     */
    Set<Long> getSubscribeMeetingIds(QueryCustomSubscribeMeetingParam queryParam) {
        // Null-safe wrapper: a null or empty mapper result becomes a new empty set the caller may
        // modify.
        Set<Long> meetingIds = meetingSendDetailMapper.queryCustomSubscribeMeetingIds(queryParam);
        return CollectionUtils.isNotEmpty(meetingIds) ? meetingIds : Sets.newHashSet();
    }

    
    /**
     * 查询二级用户自己(负责人)创建，跟进的会议id
     * @param param
     * @return
     */
    Set<Long> getChargeUserCreateAndUpdateMeeting(QueryMeetingListParam param) {
        // Unpaged id lookup with the same condition as the list, so every matching id is included
        // before the combined page is cut.
        Set<Long> meetingIds = meetingMapper.queryByConditionNoPagination(param);
        log.info("getMyMeeting.params:{}, meetingIds:{}", param, meetingIds);
        return meetingIds;
    }

    /**
     * 查询分享给二级用户的会议id
     * @param user
     * @param chargeUserNums
     * @return
     */
    Set<Long> getShareToChargeUserMeetings(CurrentUserInfo user, Set<String> chargeUserNums) {
        // Meetings shared with any of the given member nums; null or empty becomes a new mutable
        // empty set, so getMyChargeMeetingList can add it to another set.
        Set<Long> meetingIds = meetingShareMembersMapper.queryMyOwnMeetingIdByUserNums(user.getBizId(), user.getCorpId(), chargeUserNums);
        return CollectionUtils.isNotEmpty(meetingIds) ? meetingIds : Sets.newHashSet();
    }

    
    /**
     * 按名称查询跟进人id
     * @param user
     * @param updateName
     * @return
     */
    Set<Long> getMeetingUpdateIds(CurrentUserInfo user, String updateName) {
        // Resolves a display name to user ids within the business and corp; the mapper's result is
        // returned as is.
        Set<Long> updateIds = null;
        updateIds = userMapper.queryIdsByName(user.getBizId(), user.getCorpId(), updateName);
        log.info("getMyMeeting: updateIds:{}", updateIds);
        return updateIds;
    }


    /**
     * Maps meeting id to send status for send-detail rows filtered by member num, contact, task
     * num and send status. Rows with a null status are dropped. Collectors.toMap has no merge
     * function here, so two kept rows with the same meeting id raise IllegalStateException.
     * meetingIds must be non-null because it is printed with toString in the log.
     */
    Map<Long, Integer> getMeetingSendMapByMeetingIds(Collection<Long> meetingIds, String weworkUserNum, String customerId,
                                                               String taskNum, Integer sendStatus) {
        log.info("getMeetingSendMapByMeetingIds: meetingIds: {}, weworkUserNum: {}, customerId: {}, taskNum: {}, sendStatus: {}",
                 meetingIds.toString(), weworkUserNum, customerId, taskNum, sendStatus);
        List<MeetingSendDetail> list = meetingSendDetailMapper.querySendDetailListByMeetingIds(meetingIds, weworkUserNum, customerId, taskNum, sendStatus);
        Map<Long, Integer> result = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(list)) {
            //会议id -> 发送状态，跳过没有发送状态的记录
            result = list.stream()
                    .filter(p -> p.getSendStatus() != null)
                    .collect(Collectors.toMap(MeetingSendDetail::getMeetingId, MeetingSendDetail::getSendStatus));
        }
        return result;
    }

    /**
     * 创建直播
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void add(MeetingAddOrModReqDto reqDto) {
        // Creates a live meeting. Order: validate the request and end time, resolve share members,
        // select invited customers when enabled, reuse or create the room, build URLs, insert the
        // meeting, save share scope, materials and keywords, create the invite group-send task,
        // commerce tasks and reminders, sync calendar and schedule, then tags, report members and,
        // for live delivery, share info and cache. Invite group-send, calendar, schedule,
        // share-info and cache failures are logged and creation goes on; other exceptions
        // propagate and, under rollbackFor Exception, roll back this transaction.
        CurrentUserInfo currentUserInfo = baseValidate();
        Long userId = currentUserInfo.getId();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        log.info("add, params:{}, corpId:{}, operatorId:{}", reqDto, corpId, userId);
        // Type is set to 1 before validateParams, so every type-1 check later in add holds on this
        // path.
        reqDto.setType(1);
        reqDto.validateParams();

        // Only the end time is compared with the clock here: a meeting whose end has passed is
        // rejected.
        Preconditions.checkArgument(reqDto.getEndTime().getTime() > System.currentTimeMillis(), "会议结束时间不能小于当前时间");

        //会议共享内容成员校验：员工和部门同时校验
        List<ShareMemberDto> shareMemberList = meetingShareMemberService.getShareMembers(bizId, corpId, reqDto.getWeworkUserNums(), reqDto.getNodeIds());
        // Share members come from explicit member nums and org nodes together; the list must be
        // non-empty because reminders go to each member and the first member's WeWork id is the
        // fallback calendar organizer.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(shareMemberList), "共享成员不能为空");
        reqDto.setShareMemberList(shareMemberList);
        //构建邀请客户条件结果
        MultiSearchContactResp multiSearchContactResp = null;
        MultiSearchContactReq multiSearchContactReq = null;
        // With invites enabled the selected customers are resolved now; zero customers aborts with
        // a business error before any room exists. The search response's request id is copied onto
        // the request object, which is passed on to the invite group-send task and serialized into
        // the meeting params.
        if (NumberUtils.INTEGER_ONE.equals(reqDto.getType()) && NumberUtils.INTEGER_ONE.equals(reqDto.getEnableInviteCustomer())) {
            multiSearchContactReq = buildMultiSearchContactReq(reqDto, currentUserInfo);
            multiSearchContactResp = multiSelectService.multiSearchContact(multiSearchContactReq, true);
            if (Objects.isNull(multiSearchContactResp) || CollectionUtils.isEmpty(multiSearchContactResp.getList())) {
                log.info("根据条件multiSearchContactReq:{}未查询到客户", multiSearchContactReq);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "所选客户人数为0");
            }
            multiSearchContactReq.setRequestId(multiSearchContactResp.getRequestId());
        }
        // Corp settings must exist with domain, partner id and key, else checkMeetingSetting
        // throws IllegalArgumentException before any room work.
        MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(currentUserInfo.getCorpId());
        checkMeetingSetting(meetingSetting);

        BaijiacloudCreateRoomResponse roomResponse = null;
        // A given roomId reuses a room already recorded for this business and corp: its codes are
        // copied into a response object so the rest of add treats it like a newly created room,
        // and updateOverride is applied to that room record. An unknown roomId ends with a
        // parameter error.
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
            meetingBjyMapper.updateOverride(reqDto.getRoomId(), currentUserInfo.getBizId(), currentUserInfo.getCorpId());
        } else {
            //调百家云创建直播
            AddOrEditLiveRequestDto addOrEditLiveRequestDto = buildAddOrEditLiveRequestDto(reqDto, meetingSetting);
            // Any failure creating the remote room becomes a business error, which aborts add
            // before the meeting is inserted.
            try {
                //创建房间
                roomResponse = baijiacloudApiService.createRoom(addOrEditLiveRequestDto);
            } catch (Exception e) {
                log.error("创建百家云会议发送异常:", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建会议失败，请稍后重试");
            }
        }
        // The num is generated before the URLs are built because live-delivery authorization URLs
        // embed it, and the same num is then stored on the meeting.
        String meetingNum = idGen.getNum();
        BuildMeetingUrlResDto buildMeetingUrlResDto = buildMeetingUrl(reqDto, meetingSetting, roomResponse,
                currentUserInfo.getBizId(), meetingNum);
        String originMeetingUrl = buildMeetingUrlResDto.getOriginMeetingUrl();
        String fullMeetingUrl = buildMeetingUrlResDto.getFullMeetingUrl();

        //保存到对应的表中
        Meeting meeting = buildMeeting(reqDto, currentUserInfo, roomResponse, fullMeetingUrl, meetingNum, originMeetingUrl);
        // buildMeeting, called just before, also rewrites the MEETING item of reqDto.contentList
        // with the filled-in text, so the materials and group-send request built later read the
        // filled version. Every following step uses meeting.getId(), so this insert must populate
        // the id.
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
            // The invite task is created with foreign type 1 and this meeting id, sending one
            // minute from now, and recorded in the relation table with create type 1, which
            // handleGroupSend later treats as auto-created. Any failure is logged only, so the
            // meeting can exist without an invite task.
            AddOrModReq addOrModReq = buildAddOrModReq(reqDto, meeting.getId(), multiSearchContactReq);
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
        // Creates the no-show voice and group-send tasks when their switches are on and stores
        // their ids on the meeting; the group-send part is not caught, so its failure propagates
        // out of add.
        supportMeetingCommerceTask(currentUserInfo, reqDto, meeting, multiSearchContactResp);
        // One reminder with a detail per remind date and share member; invited customers supply a
        // contact per member.
        AddRemindReqDto addRemindReqDto = buildAddRemindReqDto(reqDto, currentUserInfo.getId(), currentUserInfo.getBizId(),
                currentUserInfo.getCorpId(), meeting.getId(), multiSearchContactResp, fullMeetingUrl);
        //添加提醒
        remindService.addRemind(addRemindReqDto);
        //创建日历和日程
        // 如果 调用日历接口那一段报错了，应该调用日程一段
        String calId = meetingMapper.selectByCorpIdAndCreateBy(currentUserInfo.getCorpId(), currentUserInfo.getId(), meeting.getId());
        // calId was looked up just above with the corp, the creator and this meeting id. The
        // organizer defaults to the creator's WeWork id, or to the first share member's id when
        // the creator has none; share members are known to be non-empty from the earlier check.
        String weworkUserId = userMapper.getWeworkUserIdByUserId(currentUserInfo.getId());
        List<String> weworkUserIds = shareMemberList.stream().map(ShareMemberDto::getWeworkUserId).collect(Collectors.toList());
        if (StringUtils.isBlank(weworkUserId)) {
            weworkUserId = weworkUserIds.get(0);
        }
        try {
            // With a calendar id the organizer becomes that calendar's organizer read from WeWork,
            // so the schedule uses the calendar's owner; without one a new calendar is created for
            // the current organizer, and createCalendar returns "" on its own failure.
            if (StringUtils.isNotBlank(calId)) {
                log.info("历史日历id:{}", calId);
                // 获取日历详情 拿到calid 对应的organizer
                CalendarDetailReq calendarDetailReq = new CalendarDetailReq();
                calendarDetailReq.setCalIdList(Lists.newArrayList(calId));
                CalendarDetailResp calendarDetailResp = calendarClient.getCalendarDetail(currentUserInfo.getCorpId(), calendarDetailReq);
                log.info("calId:{},calendarDetailResp:{}", calId, calendarDetailResp);
                weworkUserId = calendarDetailResp.getCalendarList().get(0).getOrganizer();
            }else {
                log.info("重新生成日历,weworkUserId:{}", weworkUserId);
                calId = createCalendar(currentUserInfo, reqDto, weworkUserId);
            }
        } catch (Exception e) {
            log.error("生成日历和日程异常:", e);
            // A WeWork error whose code is in needCreateCalendarCodes leads to a new calendar; any
            // other error keeps the old calendar id, and the schedule is still attempted on it.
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
        // createSchedule runs only with a calendar id, and its failure leaves scheduleId empty
        // without stopping creation.
        if (StringUtils.isNotBlank(calId)) {
            try {
                scheduleId = createSchedule(calId, reqDto, currentUserInfo, weworkUserId, weworkUserIds);
            } catch (Exception e) {
                log.error("生成日程发生异常:", e);
            }
        }
        //更新会议的calId和scheduleId
        if (!StringUtils.isBlank(calId) || !StringUtils.isBlank(scheduleId)) {
            // The ids are written back only when at least one is non-blank, leaving the columns
            // untouched when calendar sync failed entirely.
            meetingMapper.updateCalIdAndScheduleIdById(calId, scheduleId, meeting.getId());
        }
        // Tag type 0 holds the subscribe tags that getAndSetMeetingTags applies to a contact when
        // an invite code is sent; type 1 holds join-live-room tags. Rows are keyed by the meeting
        // num.
        batchInsertMeetingTag(reqDto.getSubscribeTags(), meeting, 0);
        batchInsertMeetingTag(reqDto.getJoinLiveRoomTags(), meeting, 1);

        batchInsertMeetingReportMembers(reqDto.getReportWeworkUserNums(), meeting, currentUserInfo);
        // Share info and cache are set only for live-delivery meetings, each best-effort so the
        // created meeting stands if either call fails.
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
     * Pushes the room's share card, meeting title, a fixed promotional text and image, and the
     * meeting URL, to the live-room API with the corp's partner credentials; add calls it only for
     * live-delivery meetings and catches its failures.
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
        // Creates the no-show follow-up tasks: a voice call task when voiceNoticeDeadlineOn is YES
        // and a group-send task when groupSendDeadlineOn is YES. Called by add, mod and
        // supportCommerceTask. Afterwards the meeting's deadline voice id and group-send num are
        // overwritten in memory with the new values, null for a switch that is off, and written to
        // the row, with inviteInfoType, only when at least one is non-null.
        List<String> weworkUserNums = reqDto.getShareMemberList().stream().map(ShareMemberDto::getWeworkUserNum)
                .collect(Collectors.toList());

        CallTask callTask = null;

        // An existing voice task is loaded so its unused details can be deleted before a
        // replacement is created.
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
        // The selected invite customers' contact ids, or an empty list when there is no selection.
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
                // deleteUnUsedTaskDetail runs on the previous task first, then a new task is
                // created, so an edit yields a new voice task id rather than reusing the old one.
                if (Objects.nonNull(callTask)) {
                    callTaskService.deleteUnUsedTaskDetail(callTask);
                }
                // callTaskReq must be present when the voice switch is on. It is tagged with this
                // meeting, the NO_ARRIVE_MEETING type, voice type and SMS off; any failure is
                // logged and voiceTaskId stays null.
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

            // The recipients are selected from the share members and org nodes with sex 3 and
            // select type 0, independent of the invite filters; the invite search's request id is
            // reused when invited customers exist.
            MultiSearchContactReq multiSearchContactReq =
                    buildMultiSearchContactReq(reqDto.getWeworkUserNums(), reqDto.getNodeIds(), LoginUtils.getCurrentUser());
            multiSearchContactReq.setSelectContactType(0);
            if (Objects.nonNull(multiSearchContactResp) && CollectionUtils.isNotEmpty(multiSearchContactResp.getList())) {
                multiSearchContactReq.setRequestId(multiSearchContactResp.getRequestId());
            }
            // The task's deadline is the meeting end, and its remind dates are reduced to the one
            // send time; e.g. send time 19:30 gives remind dates [19:30].
            reqDto.getMeetingGroupSendReq().setDeadlineTime(reqDto.getEndTime());
            reqDto.getMeetingGroupSendReq().setRemindDates(Lists.newArrayList(reqDto.getMeetingGroupSendReq().getSendTime()));

            AddOrModReq addOrModReq = buildMeetingCommerceGroupParam(reqDto, meeting.getId(), multiSearchContactReq);
            // The meeting's current deadline task num goes into the request: null on first
            // creation, the existing num on later edits.
            addOrModReq.setTaskNum(meeting.getDeadlineGpTaskNum());
            log.info("[meeting add]创建（编辑直播间）超时未到达群发参数为：{}",JSON.toJSONString(addOrModReq));
            // Not wrapped in a catch: a failure here propagates to add, mod or
            // supportCommerceTask.
            AddOrModResp addOrModResp = groupSendService.addOrModGroupSend(addOrModReq);
            log.info("[meeting add]创建（编辑直播间）超时未到达群发响应结果为:{}", addOrModResp);

            groupSendTaskNum = addOrModResp.getTaskNum();
        }
        // The in-memory meeting now holds only the ids made in this call; a switch that is off
        // clears the field in memory.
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

    /**
     * Inserts one MeetingTag per tag across all groups, keyed by the meeting num rather than its
     * id, with the given type and creator fields from the logged-in user. An empty or null group
     * list inserts nothing. Example: a group with two tags and a group with one give three rows,
     * each with its own num, in one batch insert.
     */
    void batchInsertMeetingTag(List<TagGroupParams> tagGroups, Meeting meeting, int type) {
        if (CollectionUtils.isNotEmpty(tagGroups)) {
            CurrentUserInfo user = LoginUtils.getCurrentUser();
            List<MeetingTag> mts = Lists.newArrayList();
            MeetingTag mt = null;
            Date now = new Date();
            for (TagGroupParams group : tagGroups) {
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
            meetingTagMapper.batchInsert(mts);
        }
    }

    /**
     * Replaces a meeting's tags of one type: all rows of that type are deleted first, so an empty
     * list clears them.
     */
    void modMeetingTags(List<TagGroupParams> tagGroups, Meeting meeting, int type) {
        meetingTagMapper.deleteByMeetingIdAndType(meeting.getNum(), type);
        batchInsertMeetingTag(tagGroups, meeting, type);
    }

    /**
     * Cancels a meeting that has not started. Order: delete the remote room, stop every related
     * group-send task for external meetings, disable reminders, delete schedules, then mark the
     * meeting CANCELED. A room deletion failure aborts with a business error before anything local
     * changes; group-send stop and schedule deletion failures are logged and the cancellation
     * continues.
     */
    @Override
    public void cancelMeeting(MeetingCancelReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("cancelMeeting,params:{}, operatorId:{}, corpId:{}",
                reqDto, currentUserInfo.getId(), currentUserInfo.getCorpId());
        reqDto.validateParams();
        Meeting meeting = meetingMapper.selectByPrimaryKey(reqDto.getId());
        // Throws a parameter error when the meeting does not exist or its status is not UN_START.
        checkIsCanCancel(meeting, reqDto);
        MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(currentUserInfo.getCorpId());
        checkMeetingSetting(meetingSetting);

        BaijiacloudBaseReqDto baijiacloudBaseReqDto = new BaijiacloudBaseReqDto();
        baijiacloudBaseReqDto.setPartnerId(meetingSetting.getBjyId());
        baijiacloudBaseReqDto.setPartnerKey(meetingSetting.getBjyKey());
        baijiacloudBaseReqDto.setPrivateDomain(meetingSetting.getDominSite());

        try {
            log.info("\u5f00\u59cb\u5220\u9664\u767e\u5bb6\u4e91\u4f1a\u8bae,params:{}", baijiacloudBaseReqDto);
            baijiacloudApiService.delRoom(baijiacloudBaseReqDto, meeting.getRoomId());
        } catch (Exception ex) {
            log.error("\u5220\u9664\u767e\u5bb6\u4e91\u4f1a\u8bae\u53d1\u751f\u5f02\u5e38:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                    "\u53d6\u6d88\u4f1a\u8bae\u5931\u8d25,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }

        // external meetings: stop every related group-send task
        if (MeetingType.EXTERNAL_MEETING.getValue() == meeting.getType().intValue()) {
            Set<String> groupSendNums = meetingGroupSendRelationMapper.selectGroupSendNumsByMeetingId(meeting.getId());
            // One request object is reused for every task, with only the task num changed per
            // iteration; status 0 is sent for each.
            EditTaskStatusReq editTaskStatusReq = new EditTaskStatusReq();
            editTaskStatusReq.setFkTaskId(meeting.getId());
            editTaskStatusReq.setFkType(NumberUtils.INTEGER_ONE);
            editTaskStatusReq.setTaskStatus(NumberUtils.INTEGER_ZERO);
            for (String groupSendNum : CollectionUtils.emptyIfNull(groupSendNums)) {
                try {
                    editTaskStatusReq.setTaskNum(groupSendNum);
                    log.info("\u5f00\u59cb\u53d6\u6d88\u7fa4\u53d1\u4efb\u52a1,params:{}", editTaskStatusReq);
                    groupSendService.editTaskStatus(editTaskStatusReq);
                } catch (Exception ex) {
                    log.error("\u53d6\u6d88\u7fa4\u53d1\u4efb\u52a1\u5f02\u5e38:", ex);
                }
            }
        }

        // Reminders are disabled with biz type 1, the same value buildAddRemindReqDto uses, so
        // this meeting's reminders are the ones matched.
        DisableRemindReqDto disableRemindReqDto = new DisableRemindReqDto(meeting.getId(), NumberUtils.INTEGER_ONE);
        remindService.disableRemind(disableRemindReqDto);
        delSchedule(meeting.getScheduleId(), currentUserInfo.getCorpId());
        // The status change runs last, so a failure in an earlier uncaught step leaves the meeting
        // in its previous status.
        meetingMapper.updateStatusById(MeetingStatus.CANCELED.getValue(), meeting.getId(), currentUserInfo.getId());
    }

    /**
     * Edits a meeting that has not started; checkIsCanMod requires title, type, start and end to
     * equal the stored values. It fills the invite template from the stored URL and student code,
     * reassociates keywords, re-selects invited customers, redoes commerce tasks, reconciles
     * invite group-send tasks, replaces reminders, deletes and recreates the schedule, and finally
     * updates the meeting row, materials, tags and report members.
     */
    @Override
    public void mod(MeetingAddOrModReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        log.info("mod params:{}, operatorId:{}, corpId:{}", reqDto, currentUserInfo.getId(),
                currentUserInfo.getCorpId());
        reqDto.validateModParams();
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

        // The first MEETING item of contentList is the invite template and must exist, else get(0)
        // throws. ${nickname} becomes the {成员昵称} placeholder filled per member when sending, and
        // ${meetingUrl} and ${roomId} become the stored URL and student code. Example: "Join
        // ${meetingUrl} with ${roomId}" and student code 123 give "Join <url> with 123".
        String meetingInfo = reqDto.getContentList().stream().
                filter(uniformMsgDto -> uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())).
                collect(Collectors.toList()).get(0).getContent();
        // The URL stored at creation is reused; mod never rebuilds it, so the link stays the same
        // across edits.
        String fullMeetingUrl = meeting.getMeetingUrl();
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
        // Keywords are reassociated with YnEnum.NO where add passes YES.
        keywordService.associateMeetingWithKeywords(meeting, reqDto.getKeywordGroups(),
                currentUserInfo.getBizId(), reqDto.getType(), YnEnum.NO.getValue());
        MultiSearchContactResp multiSearchContactResp = null;
        MultiSearchContactReq multiSearchContactReq = null;
        // Customers are re-selected only for external meetings with invites enabled; zero
        // customers fails the edit before any task is touched.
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
            multiSearchContactReq.setRequestId(multiSearchContactResp.getRequestId());
        }
        // Runs before handleGroupSend, so no-show tasks are replaced even if the invite task
        // update later fails.
        supportMeetingCommerceTask(currentUserInfo, reqDto, meeting, multiSearchContactResp);
        if (MeetingType.EXTERNAL_MEETING.getValue() == reqDto.getType().intValue()) {
            try {
                handleGroupSend(reqDto, meeting, currentUserInfo, multiSearchContactReq);
            } catch (Exception ex) {
                log.error("\u7f16\u8f91\u4f1a\u8bae\u5904\u7406\u7fa4\u53d1\u4efb\u52a1\u5f02\u5e38:", ex);
                // A BusinessException is swallowed only when its message equals one fixed text;
                // any other BusinessException is rethrown, and any other exception is replaced by
                // a business error.
                if (ex instanceof BusinessException) {
                    BusinessException businessException = (BusinessException)ex;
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
        // handleRemind disables the previous reminders and adds a new set built from the request.
        handleRemind(reqDto, meeting.getId(), currentUserInfo.getId(), currentUserInfo.getBizId(),
                currentUserInfo.getCorpId(), multiSearchContactResp, fullMeetingUrl);

        // The old schedules are deleted first; the calendar itself is kept and only its organizer
        // is read again.
        delSchedule(meeting.getScheduleId(), currentUserInfo.getCorpId());
        String calId = meeting.getCalId();
        String weworkUserId = userMapper.getWeworkUserIdByUserId(currentUserInfo.getId());
        List<String> weworkUserIds = shareMemberList.stream().map(ShareMemberDto::getWeworkUserId).
                collect(Collectors.toList());
        if (StringUtils.isBlank(weworkUserId)) {
            weworkUserId = weworkUserIds.get(0);
        }
        try {
            // use the calendar's organizer; recreate the calendar if WeWork reports it as unusable
            CalendarDetailReq calendarDetailReq = new CalendarDetailReq();
            calendarDetailReq.setCalIdList(Lists.newArrayList(calId));
            CalendarDetailResp calendarDetailResp = calendarClient.getCalendarDetail(currentUserInfo.getCorpId(),
                    calendarDetailReq);
            weworkUserId = calendarDetailResp.getCalendarList().get(0).getOrganizer();
        } catch (Exception ex) {
            log.error("\u751f\u6210\u65e5\u5386\u548c\u65e5\u7a0b\u5f02\u5e38:", ex);
            if (ex instanceof WeworkException) {
                Integer errorCode = ((WeworkException) ex).getErrorCode();
                // Only the error codes in needCreateCalendarCodes create a new calendar; otherwise
                // the stored calId and the creator-based organizer are kept.
                if (needCreateCalendarCodes.contains(errorCode)) {
                    calId = createCalendar(currentUserInfo, reqDto, weworkUserId);
                }
            }
        }
        meeting.setCalId(calId);
        String scheduleId = StringUtils.EMPTY;
        if (StringUtils.isNotBlank(calId)) {
            // createSchedule catches failures per attendee group, so a failed call leaves
            // scheduleId empty.
            scheduleId = createSchedule(calId, reqDto, currentUserInfo, weworkUserId, weworkUserIds);
        }
        // calId and scheduleId are put on the meeting object here and persisted by
        // updateMeetingInfo's selective update.
        meeting.setScheduleId(scheduleId);
        updateMeetingInfo(reqDto, meeting, currentUserInfo, fullMeetingUrl);
        addSaveMaterial(reqDto, meeting);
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
            return null;
        }
        List<String> roomIds = Lists.newArrayList();
        roomIds.add(meeting.getRoomId());
        Map<String, Integer> roomIdPrivateMap = null;
        if (CollectionUtils.isNotEmpty(roomIds)) {
            roomIdPrivateMap = meetingBjyMapper.queryRoomPrivate(roomIds, userInfo.getBizId(), userInfo.getCorpId());
        }

        List<MeetingBjyStudentInfo> infoList = studentInfoMapper.queryStudentList(meeting.getRoomId(), userInfo.getBizId());
        log.info("detail: size: {}, roomId: {}, bizId: {}", infoList.size(), meeting.getRoomId(), userInfo.getBizId());
        return buildMeetingDetailRespDto(userInfo, meeting, roomIdPrivateMap, infoList);
    }

    /**
     * Fills the subscribe and join-live-room tag lists from rows stored under the meeting num;
     * with no rows both stay unset rather than empty.
     */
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

    /**
     * Attendance detail list for one meeting. getQueryType turns the send/join status pair into a
     * MeetingCountType; unsupported pairs return empty, and the unjoined view combined with a
     * source filter returns empty at once. External and internal meetings are handled by separate
     * methods; another type gives an empty list, and a missing meeting gives null.
     */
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
        if (queryType == MeetingCountType.UNJOIN_MEETING.getValue() && StringUtils.isNotBlank(dto.getSource())) {
            log.info("joinMeetingDetail: \u672a\u5165\u4f1a\u4e0b\u641c\u7d22\u6e20\u9053\u6570\u636e\u4e3a\u7a7a");
            return Collections.emptyList();
        }
        Meeting meeting = meetingMapper.queryById(userInfo.getBizId(), userInfo.getCorpId(), dto.getMeetingId());
        if (Objects.isNull(meeting)) {
            log.info("joinMeetingDetail: \u67e5\u4e0d\u5230\u8be5\u4f1a\u8bae, meetingId:{}", dto.getMeetingId());
            return null;
        }
        QueryJoinMeetingParam param = dto.convertToParam(userInfo.getBizId(), userInfo.getCorpId());
        log.info("joinMeetingDetail: param:{}", param);
        List<JoinMeetingRespDto> respDtos = Lists.newArrayList();
        if (MeetingType.EXTERNAL_MEETING.getValue() == meeting.getType().intValue()) {
            respDtos = handleExternalMeetingDetail(userInfo, dto, meeting, queryType, param);
        } else if (MeetingType.INTERNAL_MEETING.getValue() == meeting.getType().intValue()) {
            respDtos = handleInternalMeetingDetail(userInfo, dto, meeting, queryType, param);
        }
        return respDtos;
    }

    /**
     * 外部会议 明细数据查询
     */
    private List<JoinMeetingRespDto> handleExternalMeetingDetail(CurrentUserInfo userInfo, JoinMeetingReqDto reqDto, Meeting meeting,
            Integer queryType, QueryJoinMeetingParam param) {
        // External meeting detail: one page of join logs for JOIN_NUM, or of send details for
        // UNJOIN_MEETING and the reminder views, after a count that returns empty at zero. Join
        // logs are enriched with invite status, members, contacts, relations, join and forward
        // counts, channel names, time spans and customer-center details; send details get join
        // data only outside the unjoined view. The total and page size are written to the page
        // DTO.
        Long bizId = userInfo.getBizId();
        List<MeetingJoinQuitLog> logList = Lists.newArrayList();
        List<MeetingSendDetail> detailList = Lists.newArrayList();
        Integer count = 0;
        if (MeetingCountType.JOIN_NUM.getValue() == queryType.intValue()) {
            count = meetingJoinQuitLogMapper.queryByMeetingIdCount(param);
            if (count <= 0) {
                return Collections.emptyList();
            }
            logList = meetingJoinQuitLogMapper.queryByMeetingId(param);
            log.info("joinMeetingDetail: 外部会议 入会人数：{}", logList.size());
        } else if (queryType == MeetingCountType.UNJOIN_MEETING.getValue()) {  //外部会议未入会
            count = meetingSendDetailMapper.queryUnJoinRemindListCount(param);
            if (count <= 0) {
                return Collections.emptyList();
            }
            detailList = meetingSendDetailMapper.queryUnJoinRemindList(param);
            log.info("joinMeetingDetail: 外部会议 未入会 通知人数：{}", detailList.size());
        } else {// 外部会议通知
            count = meetingSendDetailMapper.queryRemindListCount(param);
            if (count <= 0) {
                return Collections.emptyList();
            }
            detailList = meetingSendDetailMapper.queryRemindList(param);
            log.info("joinMeetingDetail: 外部会议 通知人数：{}", detailList.size());
        }
        // 获取入会时间
        Map<String, MeetingTimeDto> meetingTimeDtoMap = handleLogList(logList, meeting.getId());
        // handleLogList, just above, returns an empty map for an empty log list and otherwise each
        // attendee's time span keyed by bjy number. Meeting length is in seconds: 10:00 to 11:30
        // gives 5400, passed to every row.
        Long meetingLength = (meeting.getEndTime().getTime() - meeting.getStartTime().getTime()) / 1000;
        log.info("joinMeetingDetail meetingLength: {}", meetingLength);
        List<JoinMeetingRespDto> respDtos = Lists.newArrayList();
        // 外部会议入会人数
        if (CollectionUtils.isNotEmpty(logList)) {
            // hasRemindSet holds "weworkUserNum_contactId" of joined pairs that also have a send
            // detail, so each join row can show whether the customer was invited.
            List<MeetingSendDetail> hasRemindLogIds = meetingSendDetailMapper.queryRemindIdByLogs(userInfo.getBizId(), reqDto.getMeetingId(), logList);
            Set<String> hasRemindSet = Sets.newHashSet();
            if (CollectionUtils.isNotEmpty(hasRemindLogIds)) {
                hasRemindSet = hasRemindLogIds.stream().map(a -> buildKey(a.getWeworkUserNum(), a.getContactId())).collect(Collectors.toSet());
            }
            Set<String> userNums = logList.stream().map(MeetingJoinQuitLog::getWeworkUserNum).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, WeworkUser> weworkUserMap = getWeworkUserMapByNums(userNums, userInfo.getCorpId());
            Set<String> contactIds = logList.stream().map(MeetingJoinQuitLog::getContactId).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, WeworkContact> weworkContactMap = getContactMapByIds(contactIds, userInfo.getCorpId());
            Map<String, String> weworkUserNum2IdMap = getWeworkUserNum2IdMap(userNums);
            Map<String, WeworkContactRelation> weworkContactRelationMap = getWeworkContactRelation(userInfo.getCorpId(), contactIds,
                    weworkUserNum2IdMap);

            // 入会次数
            Set<String> bjyNums = logList.stream().map(MeetingJoinQuitLog::getBjyNumber).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, Integer> bjyNumAndCountMap = getJoinCountByBjyNums(bjyNums, userInfo.getBizId(), reqDto.getMeetingId());
            // 转发次数
            Map<String, Integer> forwardCountMap = getForwardCountByLogs(logList, userInfo.getBizId(), reqDto.getMeetingId());
            // 渠道名称
            Set<Long> channelIds = logList.stream().filter(p -> p.getChannelId() != null && p.getChannelId() > 0).map(MeetingJoinQuitLog::getChannelId)
                    .collect(Collectors.toSet());
            Map<Long, String> channelMap = getChannelMapByIds(userInfo.getBizId(), channelIds);

            // 单独查询客户信息
            Set<String> customerStrs = logList.stream().map(MeetingJoinQuitLog::getNum).collect(Collectors.toSet());
            // Customer strings are the log nums; matching meeting customer infos are grouped by
            // union id, and customer-center details are then keyed back by customer string.
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.queryCustomerByStr(bizId, meeting.getId(), customerStrs);
            // union-->MeetingCustomerInfo
            Map<String, List<MeetingCustomerInfo>> customerInfoMap = meetingCustomerInfos.stream().filter(item -> StringUtils.isNotBlank(item.getUnionId()))
                    .collect(Collectors.groupingBy(MeetingCustomerInfo::getUnionId));
            Map<String, CustomerDetailResp> customerDetailRespMap = queryCustomerDetailInfo(bizId, customerInfoMap.keySet(), customerInfoMap);
            //加密客户手机号
            boolean mobileEncrypt = settingService.getMobileEncrypt(bizId);

            for (MeetingJoinQuitLog log : logList) {
                JoinMeetingRespDto respDto = JoinMeetingRespDto
                        .buildDto(log, meeting, weworkUserMap, weworkContactMap, bjyNumAndCountMap, forwardCountMap, channelMap,
                                hasRemindSet, weworkUserNum2IdMap, weworkContactRelationMap, meetingTimeDtoMap, meetingLength,
                                customerDetailRespMap);
                // The business's mobile-encryption setting is applied to the rows built from join
                // logs.
                if (mobileEncrypt && StringUtils.isNotBlank(respDto.getCustomerPhone())) {
                    respDto.setCustomerPhone(MobileUtils.encryptMobile(respDto.getCustomerPhone()));
                }
                respDtos.add(respDto);
            }
        }
        // 外部会议通知人数
        if (CollectionUtils.isNotEmpty(detailList)) {
            Map<String, Integer> bjyNumAndCountMap = Maps.newHashMap();
            Map<String, Integer> forwardCountMap = Maps.newHashMap();
            Map<Long, String> channelMap = Maps.newHashMap();
            Map<String, List<MeetingJoinQuitLog>> hasJoinMap = Maps.newHashMap();
            Map<String, List<MeetingSendDetail>> hasRemindMap = Maps.newHashMap();
            // Outside the unjoined view, join logs and send records are looked up for the listed
            // pairs; in the unjoined view all join-related maps stay empty.
            if (queryType != MeetingCountType.UNJOIN_MEETING.getValue()) {
                // 判断通知人是否入会
                List<MeetingJoinQuitLog> joinQuitLogs = meetingJoinQuitLogMapper.queryLogByUserNumAndContactId(userInfo.getBizId(), reqDto.getMeetingId(),
                        detailList);
                if (CollectionUtils.isNotEmpty(joinQuitLogs)) {
                    hasJoinMap = joinQuitLogs.stream().collect(Collectors.groupingBy(a -> buildKey(a.getWeworkUserNum(), a.getContactId())));
                    Set<String> bjyNums = joinQuitLogs.stream().map(MeetingJoinQuitLog::getBjyNumber).filter(Objects::nonNull).collect(Collectors.toSet());
                    // 入会次数
                    bjyNumAndCountMap = getJoinCountByBjyNums(bjyNums, userInfo.getBizId(), reqDto.getMeetingId());
                    // 转发次数
                    forwardCountMap = getForwardCountByLogs(joinQuitLogs, userInfo.getBizId(), reqDto.getMeetingId());
                    Set<Long> channelIds = joinQuitLogs.stream().filter(p -> p.getChannelId() != null && p.getChannelId() > 0)
                            .map(MeetingJoinQuitLog::getChannelId).collect(Collectors.toSet());
                    // The time-span map is rebuilt from these logs, replacing the empty one made
                    // before.
                    meetingTimeDtoMap = handleLogList(joinQuitLogs, meeting.getId());
                    channelMap = getChannelMapByIds(bizId, channelIds);
                }
                // 判断通知人是否通知
                List<MeetingSendDetail> hasRemindList = meetingSendDetailMapper.querySendListByUserNumAndContactId(userInfo.getBizId(), reqDto.getMeetingId(),
                        detailList);
                if (CollectionUtils.isNotEmpty(hasRemindList)) {
                    hasRemindMap = hasRemindList.stream().collect(Collectors.groupingBy(a -> buildKey(a.getWeworkUserNum(), a.getContactId())));
                }
            }
            Set<String> userNums = detailList.stream().map(MeetingSendDetail::getWeworkUserNum).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, WeworkUser> weworkUserMap = getWeworkUserMapByNums(userNums, userInfo.getCorpId());
            Set<String> contactIds = detailList.stream().map(MeetingSendDetail::getContactId).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, WeworkContact> weworkContactMap = getContactMapByIds(contactIds, userInfo.getCorpId());
            Map<String, String> weworkUserNum2IdMap = getWeworkUserNum2IdMap(userNums);
            Map<String, WeworkContactRelation> weworkContactRelationMap = getWeworkContactRelation(userInfo.getCorpId(), contactIds,
                    weworkUserNum2IdMap);

            for (MeetingSendDetail detail : detailList) {
                JoinMeetingRespDto respDto = JoinMeetingRespDto
                        .buildDto(detail, weworkUserMap, weworkContactMap, hasJoinMap, bjyNumAndCountMap, forwardCountMap, channelMap, hasRemindMap, reqDto,
                                weworkUserNum2IdMap, weworkContactRelationMap, meetingTimeDtoMap, meetingLength);
                respDtos.add(respDto);
            }
        }
        // count
        if (Objects.nonNull(reqDto.getPageDto())) {
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(respDtos.size());
        }
        return respDtos;
    }

    /**
     * Fetches customer-center details for the union ids and fans each detail out to every
     * MeetingCustomerInfo with that union id, keyed by customerStr. Example: union U1 with
     * customer strings s1 and s2 maps both to U1's detail. A remote failure is logged and what was
     * collected so far is returned, so the attendance list still renders.
     */
    private Map<String, CustomerDetailResp> queryCustomerDetailInfo(Long bizId, Collection<String> unionIds, Map<String, List<MeetingCustomerInfo>> customerInfoMap) {
        if (CollectionUtils.isEmpty(unionIds)) {
            log.info("bizId：{};unionIds 参数为空;", bizId, unionIds);
            return Maps.newHashMap();
        }
        Map<String, CustomerDetailResp> customerDetailRespMap = Maps.newHashMap();
        try {
            CustomerDetailReq req = new CustomerDetailReq();
            req.setBizId(bizId);
            req.setUnionIds(Lists.newArrayList(unionIds));
            List<CustomerDetailResp> customerDetailResps = customerDetailService.queryCustomerDetailInfo(req);
            for (CustomerDetailResp customerDetailResp : customerDetailResps) {
                List<MeetingCustomerInfo> customerInfos = customerInfoMap.get(customerDetailResp.getUnionId());
                if (CollectionUtils.isNotEmpty(customerInfos)) {
                    for (MeetingCustomerInfo customerInfo : customerInfos) {
                        customerDetailRespMap.put(customerInfo.getCustomerStr(), customerDetailResp);
                    }
                }
            }
        } catch (Exception e) {
            log.error("调用customerDetailService.queryCustomerDetailInfo 报错：bizId:{};param:{}", bizId, unionIds, e);
        }
        return customerDetailRespMap;
    }

    /**
     * For each log, reloads every session of that bjy number in the room and meeting and derives
     * first join, last quit and summed duration, keyed by bjy number. The query result is read as
     * newest first: index 0 supplies the last quit and the last index the first join. One query
     * runs per log, so several logs of one attendee recompute the same entry. Example: durations
     * 300, null and 120 give 420.
     */
    private Map<String, MeetingTimeDto> handleLogList(List<MeetingJoinQuitLog> logList, Long meetingId) {
        Map<String, MeetingTimeDto> meetingTimeMap = new HashMap<>();
        for (MeetingJoinQuitLog log : logList) {
            List<MeetingJoinQuitLog> queryList = meetingJoinQuitLogMapper
                    .queryLogList(log.getCorpId(), log.getRoomId(), log.getBjyNumber(), meetingId);
            if (queryList.size() > 0) {
                // 最后一个退会时间
                MeetingJoinQuitLog last = queryList.get(0);
                // 第一个加入时间
                MeetingJoinQuitLog first = queryList.get(queryList.size() - 1);
                // Sums every session's duration for this attendee. A null duration, such as for
                // a session still open, adds nothing.
                int totalDuration = 0;
                for (MeetingJoinQuitLog L : queryList) {
                    if (L.getDuration() != null) {
                        totalDuration = totalDuration + L.getDuration();
                    }
                }
                MeetingTimeDto timeDto = new MeetingTimeDto();
                timeDto.setFirstJoinTime(first.getJoinTime());
                timeDto.setLastQuitTime(last.getQuitTime());
                timeDto.setTotalDuration(totalDuration);
                meetingTimeMap.put(first.getBjyNumber(), timeDto);
            }
        }
        log.info("handleLogList: {}", meetingTimeMap);
        return meetingTimeMap;
    }

    /**
     * Internal meeting detail. JOIN_NUM pages join logs; the other views need the meeting's remind
     * record, returning null without one, and page member nums from remind details: unjoined
     * members, all planned recipients (isSend null) or sent ones (isSend 1). Join rows use empty
     * contact and relation maps; member rows get join data unless in the unjoined view. The total
     * and page size go to the page DTO.
     */
    private List<JoinMeetingRespDto> handleInternalMeetingDetail(CurrentUserInfo userInfo, JoinMeetingReqDto reqDto,
                                                                 Meeting meeting, Integer queryType, QueryJoinMeetingParam param){
        List<MeetingJoinQuitLog> logList = Lists.newArrayList();
        Set<String> internalNums = Sets.newHashSet();
        Integer count = 0;

        Long meetingLength = (meeting.getEndTime().getTime() - meeting.getStartTime().getTime()) / 1000;
        log.info("joinMeetingDetail 内部会议 meetingLength: {}", meetingLength);
        //  入会人数
        if(MeetingCountType.JOIN_NUM.getValue() == queryType){
            count =  meetingJoinQuitLogMapper.queryByMeetingIdCount(param);
            if(count <= 0){
                return Collections.emptyList();
            }
            logList = meetingJoinQuitLogMapper.queryByMeetingId(param);
            log.info("joinMeetingDetail: 内部会议 入会人数：{}" , logList.size());
        }else {
            QyRemind remind = remindMapper.getRemind(meeting.getId());
            if(Objects.isNull(remind)){
                log.info("joinMeetingDetail remind is null");
                return null;
            }
            param.setRemindId(remind.getId());
            if(MeetingCountType.UNJOIN_MEETING.getValue() == queryType){
                // 未入会人数
                count = remindDetailMapper.getUnJoinMemberCount(param);
                if(count <= 0){
                    return Collections.emptyList();
                }
                Set<String> unJoinNums = remindDetailMapper.getUnJoinMember(param);
                log.info("joinMeetingDetail: 内部会议 未入会人数：{}" , unJoinNums.size());
                internalNums = unJoinNums;
            }else if(MeetingCountType.PREDICT_REMIND_NUM.getValue() == queryType){
                // 预计提醒
                param.setIsSend(null);
                count = remindDetailMapper.getRemindMemberCount(param);
                if(count <= 0){
                    return Collections.emptyList();
                }
                Set<String> internalPredictNums =  remindDetailMapper.getRemindMember(param);
                log.info("joinMeetingDetail: 内部会议 预计通知人数：{}" , internalPredictNums.size());
                internalNums = internalPredictNums;
            }else if(MeetingCountType.REAL_REMIND_NUM.getValue() == queryType){
                // 实际提醒
                param.setIsSend(1);
                count = remindDetailMapper.getRemindMemberCount(param);
                if(count <= 0){
                    return Collections.emptyList();
                }
                Set<String> internalRealNums =  remindDetailMapper.getRemindMember(param);
                log.info("joinMeetingDetail: 内部会议 实际通知人数：{}" , internalRealNums.size());
                internalNums = internalRealNums;
            }
        }

        Map<String,MeetingTimeDto> meetingTimeDtoMap = handleLogList(logList, meeting.getId());
        List<JoinMeetingRespDto> respDtos = Lists.newArrayList();

        // 入会人数
        if(CollectionUtils.isNotEmpty(logList)){
            Set<String> hasRemindUsers = Sets.newHashSet();
            // The remind is read again to mark which joined members were reminded; without a
            // remind none are marked.
            QyRemind remind = remindMapper.getRemind(meeting.getId());
            if(Objects.nonNull(remind)){
                hasRemindUsers = remindDetailMapper.queryUserNumsByLogs(userInfo.getBizId(),remind.getId(),logList);
            }
            Set<String> userNums = logList.stream().map(MeetingJoinQuitLog::getWeworkUserNum).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, WeworkUser> weworkUserMap =  getWeworkUserMapByNums(userNums,userInfo.getCorpId());
            Map<String, WeworkContact> weworkContactMap = Maps.newHashMap();
            Map<String,String> weworkUserNum2IdMap = Maps.newHashMap();
            Map<String,WeworkContactRelation> weworkContactRelationMap = Maps.newHashMap();
            Set<String> bjyNums = logList.stream().map(MeetingJoinQuitLog::getBjyNumber).filter(Objects::nonNull).collect(Collectors.toSet());
            Map<String, Integer> bjyNumAndCountMap = getJoinCountByBjyNums(bjyNums, userInfo.getBizId(), reqDto.getMeetingId());
            Map<String, Integer> forwardCountMap = getForwardCountByLogs(logList, userInfo.getBizId(), reqDto.getMeetingId());
            Set<Long> channelIds = logList.stream().filter(p -> p.getChannelId() != null && p.getChannelId() > 0).map(MeetingJoinQuitLog::getChannelId)
                    .collect(java.util.stream.Collectors.toSet());
            Map<Long, String> channelMap = getChannelMapByIds(userInfo.getBizId(), channelIds);

            Set<String> customerStrs = logList.stream().map(MeetingJoinQuitLog::getNum).collect(Collectors.toSet());
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.queryCustomerByStr(userInfo.getBizId(),
                    meeting.getId(),customerStrs);
            // Only records with a non-blank unionId are kept. When two records share a unionId,
            // the first one is kept.
            Map<String,MeetingCustomerInfo> customerInfoMap = meetingCustomerInfos.stream().filter(item -> StringUtils.isNotBlank(item.getUnionId()))
                    .collect(Collectors.toMap(MeetingCustomerInfo::getUnionId, Function.identity(), (a, b) -> a));
            Map<String,CustomerDetailResp> customerDetailRespMap = Maps.newHashMap();
            // Remote customer details are fetched inline; a failure is logged and the rows are
            // built without them.
            try {
                CustomerDetailReq req = new CustomerDetailReq();
                req.setBizId(userInfo.getBizId());
                req.setUnionIds(Lists.newArrayList(customerInfoMap.keySet()));
                List<CustomerDetailResp> customerDetailResps = customerDetailService.queryCustomerDetailInfo(req);
                for (CustomerDetailResp customerDetailResp : customerDetailResps){
                    MeetingCustomerInfo customerInfo = customerInfoMap.get(customerDetailResp.getUnionId());
                    if(Objects.nonNull(customerInfo)){
                        customerDetailRespMap.put(customerInfo.getCustomerStr(),customerDetailResp);
                    }
                }
            }catch (Exception e){
                log.error("调用customerDetailService.queryCustomerDetailInfo 报错：param:{}",
                        param,e);
            }

            for(MeetingJoinQuitLog log : logList){
                JoinMeetingRespDto respDto = JoinMeetingRespDto.buildDto(log,meeting,weworkUserMap,weworkContactMap,
                        bjyNumAndCountMap,forwardCountMap,channelMap, hasRemindUsers,weworkUserNum2IdMap,weworkContactRelationMap,meetingTimeDtoMap,meetingLength,customerDetailRespMap);
                respDtos.add(respDto);
            }
        }

        // 未入会人数,实际、预计提醒人数
        if(CollectionUtils.isNotEmpty(internalNums)){
            Map<String, MeetingJoinQuitLog> hasJoinUserMap = Maps.newHashMap();
            Map<String, Integer> bjyNumAndCountMap = Maps.newHashMap();
            Map<String, Integer> forwardCountMap = Maps.newHashMap();
            Map<Long, String> channelMap = Maps.newHashMap();
            if(MeetingCountType.UNJOIN_MEETING.getValue() != queryType){
                // 如果存在在内部会议中入过会的员工，也展示信息
                List<MeetingJoinQuitLog> hasJoinUserLogs = meetingJoinQuitLogMapper.queryLogByUserNum(userInfo.getBizId(),
                        reqDto.getMeetingId(),internalNums);
                if(CollectionUtils.isNotEmpty(hasJoinUserLogs)){
                    // Several logs of one member collapse to the later one, so each member row
                    // shows one log's data.
                    hasJoinUserMap = hasJoinUserLogs.stream().collect(Collectors.toMap(MeetingJoinQuitLog::getWeworkUserNum,a->a,(k,v)->v));
                    Set<String> bjyNums = hasJoinUserLogs.stream().map(MeetingJoinQuitLog::getBjyNumber).filter(Objects::nonNull).collect(Collectors.toSet());
                    bjyNumAndCountMap = getJoinCountByBjyNums(bjyNums, userInfo.getBizId(), reqDto.getMeetingId());
                    forwardCountMap = getForwardCountByLogs(hasJoinUserLogs, userInfo.getBizId(), reqDto.getMeetingId());
                    Set<Long> channelIds = hasJoinUserLogs.stream().filter(p -> p.getChannelId() != null && p.getChannelId() > 0).map(MeetingJoinQuitLog::getChannelId)
                            .collect(java.util.stream.Collectors.toSet());
                    meetingTimeDtoMap = handleLogList(hasJoinUserLogs, meeting.getId());
                    channelMap = getChannelMapByIds(userInfo.getBizId(), channelIds);
                }
            }

            // Names are looked up for every member num, joined or not.
            Map<String, WeworkUser> weworkUserMap = getWeworkUserMapByNums(internalNums,userInfo.getCorpId());

            for (String userNum : internalNums){
                JoinMeetingRespDto respDto = JoinMeetingRespDto.buildDto(userNum,weworkUserMap, hasJoinUserMap,bjyNumAndCountMap,forwardCountMap,
                        channelMap,meetingTimeDtoMap,meetingLength);
                respDtos.add(respDto);
            }
        }

        // 如果有分页，设置分页信息
        if(Objects.nonNull(reqDto.getPageDto())){
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(respDtos.size());
        }

        return respDtos;

    }

    /**
     * No contact ids gives an empty map without a query; duplicate contact ids keep the later row.
     */
    private Map<String,WeworkContact> getContactMapByIds(Set<String> contactIds,String corpId){
        List<WeworkContact> contactList = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(contactIds)){
            contactList = weworkContactMapper.queryWeworkContactList(corpId, contactIds);
        }
        return contactList.stream().collect(Collectors.toMap(WeworkContact::getContactId,a->a,(k,v)->v));
    }

    /**
     * Maps member num to WeWork user id; empty input returns an empty map without a query.
     */
    private Map<String,String> getWeworkUserNum2IdMap(Set<String> weworkUserNums){
        if(CollectionUtils.isEmpty(weworkUserNums)){
            return Maps.newHashMap();
        }
        return weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums);
    }

    /**
     * Loads relations between the given contacts and the members' WeWork user ids, keyed
     * "weworkUserId_contactId", so a caller can find the relation for a member/contact pair after
     * translating the member num through weworkUserNum2IdMap. Empty contacts or a null map give an
     * empty map; duplicate keys keep the later row.
     */
    private Map<String, WeworkContactRelation> getWeworkContactRelation(String corpId,
                                                                       Set<String> contactIds,
                                                                       Map<String,String> weworkUserNum2IdMap){
        if(CollectionUtils.isEmpty(contactIds)||Objects.isNull(weworkUserNum2IdMap)){
            return Maps.newHashMap();
        }
        Collection<String> weworkUserIds = weworkUserNum2IdMap.values();
        List<WeworkContactRelation> contactRelations = weworkContactRelationMapper.selectByCorpIdAndContactIdsAndWeworkUserIds(corpId,contactIds,weworkUserIds);
        Map<String, WeworkContactRelation> contactId2RelationMap = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(contactRelations)){
            contactId2RelationMap = contactRelations.stream().collect(Collectors
                    .toMap(it -> buildKey(it.getWeworkUserId(),it.getContactId()), a->a,(k,v)->v));
        }
        return contactId2RelationMap;
    }

    /**
     * Same pattern for members: keyed by num, empty input skips the query, duplicates keep the
     * later row.
     */
    private Map<String,WeworkUser> getWeworkUserMapByNums(Set<String> nums,String corpId){
        List<WeworkUser> weworkUsers = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(nums)){
            weworkUsers = weworkUserMapper.queryWeworkUsersByNums(corpId, nums);
        }
        return weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getNum,a->a,(k,v)->v));
    }

    /**
     * Join counts keyed by bjy number within the meeting; no bjy numbers gives an empty map
     * without a query.
     */
    private Map<String, Integer> getJoinCountByBjyNums(Set<String> bjyNums,Long bizId,Long meetingId){
        Map<String, Integer> bjyNumAndCountMap = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(bjyNums)){
            bjyNumAndCountMap = meetingJoinQuitLogMapper.queryMeetingAndBjyNums(bizId, bjyNums, meetingId);
        }
        return bjyNumAndCountMap;
    }

    /**
     * Forward counts keyed "weworkUserNum_contactId". Logs without a member num are left out of
     * the query, and results with a null row or member num are skipped.
     */
    private Map<String,Integer> getForwardCountByLogs(List<MeetingJoinQuitLog> logList,Long bizId,Long meetingId){
        Map<String,Integer> forwardCountMap = Maps.newHashMap();

        List<MeetingJoinQuitLog> filterList = logList.stream()
                .filter(a-> StringUtils.isNotBlank(a.getWeworkUserNum()))
                .collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(filterList)){
            List<MeetingForwardInfo> forwardInfos = meetingJoinQuitLogMapper.queryTransferCount(bizId, filterList, meetingId);
            if(CollectionUtils.isNotEmpty(forwardInfos)){
                for(MeetingForwardInfo info: forwardInfos){
                    if(Objects.isNull(info) || Objects.isNull(info.getWeworkUserNum())){
                        continue;
                    }
                    String key = buildKey(info.getWeworkUserNum(), info.getContactId());
                    forwardCountMap.put(key, info.getCount());
                }
            }
        }
        return forwardCountMap;
    }

    /**
     * Channel id to name; callers drop ids of 0 or less before calling.
     */
    private Map<Long,String> getChannelMapByIds(Long bizId,Set<Long> channelIds){
        Map<Long, String> channelMap = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(channelIds)){
            channelMap = channelMapper.selectIdAndNameByIds(bizId, channelIds);
        }
        return channelMap;
    }

    /**
     * Maps (sendStatus, joinStatus): (null, null) to PREDICT_REMIND_NUM, (1, null) to
     * REAL_REMIND_NUM, (1, 1) to JOIN_NUM, (1, 0) to UNJOIN_MEETING. Other pairs with a non-null
     * sendStatus, such as (0, null), give null.
     */
    private Integer getQueryType(JoinMeetingReqDto dto){
        if(dto.getSendStatus() == null && dto.getJoinStatus() == null){
            return MeetingCountType.PREDICT_REMIND_NUM.getValue();
        }else if(dto.getSendStatus() == 1 && dto.getJoinStatus() == null){
            return MeetingCountType.REAL_REMIND_NUM.getValue();
        }else if(dto.getSendStatus() == 1 && dto.getJoinStatus() == 1){
            return MeetingCountType.JOIN_NUM.getValue();
        }else if(dto.getSendStatus() == 1 && dto.getJoinStatus() == 0){
            return MeetingCountType.UNJOIN_MEETING.getValue();
        }else {
            return null;
        }
    }

    /**
     * Lists the join/quit sessions of one customer in a meeting, filtered by member, customer and
     * bjy number and paged from the one-based page number. Contact, member, channel and relation
     * data are loaded once and shared by all rows because every row belongs to the same filter.
     */
    @Override
    public List<JoinMeetingCountRespDto> joinMeetingCountDetail(JoinMeetingCountReqDto dto) {
        log.info("joinMeetingCountDetail: dto:{}",dto);
        CurrentUserInfo userInfo = baseValidate();
        log.info("joinMeetingCountDetail: bizId:{}, corpId:{}, id:{}",userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());

        dto.validate();
        Meeting meeting = meetingMapper.queryById(userInfo.getBizId(),userInfo.getCorpId(),dto.getMeetingId());
        if(Objects.isNull(meeting)){
            log.error("joinMeetingCountDetail: meeting is null, dto:{}",dto);
            return Collections.emptyList();
        }

        Integer offset = null;
        Integer limit = null;
        if(Objects.nonNull(dto.getPageDto())){
            offset = (dto.getPageDto().getPageNum()-1) * dto.getPageDto().getPageSize();
            limit = dto.getPageDto().getPageSize();
        }
        // Paging mirrors the other lists: page 2 of size 20 gives offset 20 and limit 20; without
        // a page DTO the mapper receives nulls.
        List<MeetingJoinQuitLog> logs = meetingJoinQuitLogMapper.queryCustomerJoinMeeting(dto.getMeetingId(),
                dto.getWeworkUserNum(), dto.getCustomerId(), dto.getCustomerBjyNumber(), offset, limit);
        if(CollectionUtils.isEmpty(logs)){
            log.info("joinMeetingCountDetail: 无法查询到入会次数详情:{}",logs);
            return Collections.emptyList();
        }

        if(Objects.nonNull(dto.getPageDto())){
            int count = meetingJoinQuitLogMapper.getCustomerJoinMeetingCount(dto.getMeetingId(),
                    dto.getWeworkUserNum(), dto.getCustomerId(), dto.getCustomerBjyNumber());
            dto.getPageDto().setCount(count);
            dto.getPageDto().setCurPageCount(logs.size());
        }

        WeworkContact weworkContact = null;
        if(Objects.nonNull(dto.getCustomerId())){
            weworkContact = weworkContactMapper.queryWeworkContact(userInfo.getBizId(),userInfo.getCorpId(),dto.getCustomerId());
            log.info("joinMeetingCountDetail: weworkContact:{}",weworkContact);
        }

        Set<Long> channelIds = logs.stream().filter(p -> p.getChannelId() != null && p.getChannelId() > 0).map(MeetingJoinQuitLog::getChannelId)
                .collect(java.util.stream.Collectors.toSet());
        Map<Long, String> channelMap = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(channelIds)){
            channelMap = channelMapper.selectIdAndNameByIds(userInfo.getBizId(), channelIds);
        }

        WeworkUser weworkUser = null;
        if(Objects.nonNull(dto.getWeworkUserNum())){
            weworkUser = weworkUserMapper.queryWeworkUserByNum(dto.getWeworkUserNum());
        }
        Map<String,String> weworkUserNum2IdMap = Maps.newHashMap();
        Map<String,WeworkContactRelation> weworkContactRelationMap = Maps.newHashMap();
        // The relation is looked up only when both member num and customer id are given, since its
        // key needs both.
        if(Objects.nonNull(dto.getWeworkUserNum()) && Objects.nonNull(dto.getCustomerId())){
            Set<String> userNums = Sets.newHashSet();
            userNums.add(dto.getWeworkUserNum());
            Set<String> contactIds = Sets.newHashSet();
            contactIds.add(dto.getCustomerId());
            weworkUserNum2IdMap = getWeworkUserNum2IdMap(userNums);
            weworkContactRelationMap = getWeworkContactRelation(userInfo.getCorpId(),contactIds, weworkUserNum2IdMap);
        }

        List<JoinMeetingCountRespDto> respDtos = Lists.newArrayList();
        for(MeetingJoinQuitLog log: logs){
            JoinMeetingCountRespDto respDto = JoinMeetingCountRespDto.buildDto(log,meeting,weworkContact,
                    weworkUser,weworkUserNum2IdMap,weworkContactRelationMap);

            Long channelId = log.getChannelId();
            // A known channel sets the row's source to the channel id as int and its description
            // to the name; an unknown channel leaves buildDto's values.
            if (channelId != null && channelMap.containsKey(channelId)) {
                String channelName = channelMap.get(channelId);
                respDto.setSource(channelId.intValue());
                respDto.setSourceDesc(channelName);
            }
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * 会议关联查询
     */
    @Override
    public List<MeetingAssociateRespDto> associateMeetingList(AssociateMeetingReqDto reqDto) {
        // Lists the corp's meetings created by users the current user may see, optionally filtered
        // by title and paged. reqDto may be null, which means no title and no paging. Each row
        // copies title, times, invite content, meeting info, remind content and invite info type
        // from the meeting.
        CurrentUserInfo userInfo = baseValidate();
        log.info("associateMeetingList: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());
        //查询当前客服创建的会议列表
        //分页处理
        Integer offset = null;
        Integer limit = null;
        if (Objects.nonNull(reqDto) && Objects.nonNull(reqDto.getPageDto())) {
            limit = reqDto.getPageDto().getPageSize();
            offset = (reqDto.getPageDto().getPageNum() - 1) * reqDto.getPageDto().getPageSize();
        }
        // 权限控制
        Set<Long> userIds = getAuthorizedCreateIdForMeeting(userInfo);
        log.info("associateMeetingList userIds: {}", userIds);
        List<Meeting> meetings = meetingMapper.queryMeetingsByParams(userInfo.getCorpId(),
                Objects.nonNull(reqDto) ? reqDto.getTitle() : null, offset, limit,  userIds);
        if (CollectionUtils.isEmpty(meetings)) {
            log.info("associateMeetingList: meetings is null，reqDto：{}", reqDto);
            return Collections.emptyList();
        }
        // 设置page相关属性
        if (Objects.nonNull(reqDto) && Objects.nonNull(reqDto.getPageDto())) {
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
        // Pages the send details of a meeting and resolves contact and member for each. Rows whose
        // contact or member cannot be found are dropped, so curPageCount counts the loaded send
        // details and can exceed the rows returned.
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
            if (Objects.nonNull(weworkContact) && Objects.nonNull(weworkUser)) {
                InvitedCustomerRespDto respDto = InvitedCustomerRespDto.build(detail, weworkContact, weworkUser, weworkUserNum2IdMap,
                    weworkContactRelationMap);
                respDtos.add(respDto);
            }
        }
        return respDtos;
    }

    /**
     * Summary counts for one member in a meeting: predicted, actual and unjoined reminders plus
     * joins. External meetings reuse one param and switch its type before each of three
     * getRemindNumByType calls. Internal meetings count remind details with isSend null, then 1,
     * and the unjoined count runs with isSend still 1. A missing meeting, or an internal meeting
     * without a remind, returns null.
     */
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
            if (Objects.isNull(remind)) {
                log.info("joinMeetingDetail remind is null");
                return null;
            }
            //预计提醒人数
            param.setRemindId(remind.getId());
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
        // Joins are counted only for the member num from the request; the value is null when that
        // member has no joins.
        Integer joinNum = joinNumMap.get(reqDto.getMeetingId());
        JoinMeetingDetailByMemberRespDto respDto = new JoinMeetingDetailByMemberRespDto();
        respDto.setPredictRemindNum(predictNum);
        respDto.setRealRemindNum(realNum);
        respDto.setJoinMeetingNum(joinNum);
        respDto.setUnJoinMeetingNum(unJoinNum);
        return respDto;
    }

    /**
     * Returns the playback URL of a running or finished meeting. A stored URL is returned
     * directly; otherwise a token is requested with expiresIn 0, the URL is built from the domain,
     * webPlaybackUrl, room id and token, and stored on the meeting. Live-delivery meetings get an
     * authorization URL instead of the raw one. A token failure or blank token returns null.
     */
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
        if (!(MeetingStatus.MEETING.getValue() == meeting.getStatus() || MeetingStatus.FINISHED.getValue() == meeting.getStatus())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "只有处于进行中或已结束状态的会议才能复制回放地址");
        }
        PlaybackUrlRespDto playbackUrlRespDto = null;
        if (StringUtils.isNotBlank(meeting.getPlaybackUrl())) {
            playbackUrlRespDto = new PlaybackUrlRespDto();
            playbackUrlRespDto.setPlaybackUrl(meeting.getPlaybackUrl());
            if(NumberUtils.INTEGER_ONE.equals(meeting.getLiveDeliverySwitch()) && StringUtils.isNotBlank(meeting.getPlaybackUrl())) {
                playbackUrlRespDto.setPlaybackUrl(meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(), null, true, meeting.getRoomId(), meeting.getMeetingUrl(), meeting.getLiveDeliveryAuthMode()));
            }
            return playbackUrlRespDto;
        }
        //二次校验是否配置百家云会议信息
        MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(currentUserInfo.getCorpId());
        checkMeetingSetting(meetingSetting);
        //调用百家云API获取回放地址
        GetRoomPlaybackTokenRequest getRoomPlaybackTokenRequest = new GetRoomPlaybackTokenRequest();
        getRoomPlaybackTokenRequest.setPartnerId(meetingSetting.getBjyId());
        getRoomPlaybackTokenRequest.setPartnerKey(meetingSetting.getBjyKey());
        getRoomPlaybackTokenRequest.setPrivateDomain(meetingSetting.getDominSite());
        getRoomPlaybackTokenRequest.setRoomId(meeting.getRoomId());
        getRoomPlaybackTokenRequest.setExpiresIn(NumberUtils.INTEGER_ZERO);
        String token = null;
        try {
            GetRoomPlaybackTokenResponse getRoomPlaybackTokenResponse = baijiacloudApiService.getRoomPlaybackToken(getRoomPlaybackTokenRequest);
            token = getRoomPlaybackTokenResponse.getToken();
        } catch (Exception e) {
            log.error("获取回放地址发生异常:", e);
            return null;
        }
        if(StringUtils.isBlank(token)){
            return null;
        }
        String privateDomain = meetingSetting.getDominSite();
        // A trailing slash is added when missing: domain "D" gives "D/" + path +
        // "?classid=R&token=T".
        if (!privateDomain.endsWith("/")) {
            privateDomain += "/";
        }
        String playbackUrl = privateDomain + webPlaybackUrl + "?classid=" + meeting.getRoomId() + "&token=" + token;
        playbackUrlRespDto = new PlaybackUrlRespDto();
        playbackUrlRespDto.setPlaybackUrl(playbackUrl);
        //缓存下来
        if(NumberUtils.INTEGER_ONE.equals(meeting.getLiveDeliverySwitch())){
            // Live-delivery meetings refresh their cache with the new playback URL before the row
            // update.
            meeting.setPlaybackUrl(playbackUrl);
            meetingCacheService.setMeetingCache(meeting);
        }
        meetingMapper.updatePlaybackUrlByMeetingId(playbackUrl, meeting.getId());
        if(NumberUtils.INTEGER_ONE.equals(meeting.getLiveDeliverySwitch()) && StringUtils.isNotBlank(playbackUrl)) {
            playbackUrlRespDto.setPlaybackUrl(meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(), null, true, meeting.getRoomId(), meeting.getMeetingUrl(), meeting.getLiveDeliveryAuthMode()));
        }
        return playbackUrlRespDto;
    }

    /**
     * Shared guard: the logged-in user, its bizId and a non-blank corpId must be present, else
     * Preconditions throws IllegalArgumentException with the matching message.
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
     * Completes the caller's own selectParams object in place with share members, nodes, corp,
     * business and operator, and clears request id, query and paging. selectParams must be
     * non-null. Because the same object is serialized into the meeting params, the stored params
     * carry these values; buildMeetingDetailRespDto blanks requestId when reading them back.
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

    /**
     * Builds a fresh selection of the customers of the given members and nodes with sex 3, for the
     * no-show group-send task.
     */
    private MultiSearchContactReq buildMultiSearchContactReq(List<String> weworkUserNums, List<Long> nodeIds, CurrentUserInfo currentUserInfo) {
        MultiSearchContactReq multiSearchContactReq = new MultiSearchContactReq();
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
     * Each check throws IllegalArgumentException with its message; all four values are needed by
     * the calls to the live-room API.
     */
    private void checkMeetingSetting(MeetingSetting meetingSetting) {
        Preconditions.checkArgument(Objects.nonNull(meetingSetting), "未设置百家云会议配置信息");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getDominSite()), "专属域名为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getBjyId()), "开发者Partner_ID为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getBjyKey()), "开发者Partner_Key为空");
    }


    /**
     * Builds the room creation request. templateType 1 selects "video"; null or any other value
     * selects "triple". isPrivate 1 maps to 6, 2 to 3 and anything else to 0; isPrivate must be
     * non-null. Type is 2 and capacity 0, and a null live-delivery template becomes 0.
     */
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
        String templateName = "triple";
        if (reqDto.getTemplateType() != null) {
            templateName = reqDto.getTemplateType().intValue() == 1 ? "video" : "triple";
        }
        addOrEditLiveRequestDto.setTemplateName(templateName);
        addOrEditLiveRequestDto.setCapacity(NumberUtils.INTEGER_ZERO);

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


    /**
     * Maps the request onto a new Meeting with status 0, not deleted, report not sent, room codes
     * from the room response and both URLs. It also rewrites the MEETING item of
     * reqDto.contentList with the filled text, after inviteContent and params were serialized, so
     * those stored JSON copies keep the raw placeholders while meetingInfo holds the filled text.
     */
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

        String meetingInfo = reqDto.getContentList().stream().filter(uniformMsgDto -> uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())).collect(Collectors.toList()).get(0).getContent();
        String resultStr = meetingInfo.replace("${nickname}", "{成员昵称}");
        resultStr = resultStr.replace("${meetingUrl}", fullMeetingUrl);
        resultStr = resultStr.replace("${roomId}", roomResponse.getStudentCode());
        String finalResultStr = resultStr;
        reqDto.getContentList().forEach(uniformMsgDto -> {
            if (uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())) {
                uniformMsgDto.setContent(finalResultStr);
            }
        });
        meeting.setMeetingInfo(resultStr);
        meeting.setRemindContent(reqDto.getRemind());
        // Duration in seconds, truncated to int: start 10:00 and end 11:00 give 3600.
        if (meeting.getStartTime() != null && meeting.getEndTime() != null) {
            long end = meeting.getEndTime().getTime();
            long start = meeting.getStartTime().getTime();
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

        // Live-delivery meetings record the business's auth mode, defaulting to OFFICIAL_ACCOUNT,
        // the same lookup buildMeetingUrl used for the URL.
        if (NumberUtils.INTEGER_ONE.equals(reqDto.getLiveDeliverySwitch())) {
            Integer authMode = settingService.getIntegerOrDefault(meeting.getBizId(),
                    SystemParamName.MEETING_LIVE_DELIVERY_AUTH_MODE.getKey(), MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT.getValue());
            meeting.setLiveDeliveryAuthMode(authMode);
        }
        return meeting;
    }

    /**
     * Builds the invite group-send task: foreign type 1 with the meeting id, the meeting's
     * contents and reminder settings, deadline at the meeting end, sending one minute from now,
     * sidebar task type and the invite customer selection.
     */
    private AddOrModReq buildAddOrModReq(MeetingAddOrModReqDto params, Long meetingId, MultiSearchContactReq multiSearchContactReq) {
        AddOrModReq addOrModReq = new AddOrModReq();
        addOrModReq.setRemind(null);
        addOrModReq.setContentList(params.getContentList());
        addOrModReq.setDeadlineTime(params.getEndTime());
        addOrModReq.setFkType(NumberUtils.INTEGER_ONE);
        addOrModReq.setFkTaskId(meetingId);
        addOrModReq.setGroupsendContact(multiSearchContactReq);
        addOrModReq.setQueryType(NumberUtils.INTEGER_ONE);
        addOrModReq.setTaskName(params.getTitle());
        addOrModReq.setSendType(NumberUtils.INTEGER_ZERO);
        addOrModReq.setSendTime(DateUtils.addMinutes(new Date(), 1));
        addOrModReq.setSource(GroupSendSource.MEETING_SERVICE.getType());
        addOrModReq.setRemind(params.getRemind());
        addOrModReq.setRemindType(params.getRemindType());
        addOrModReq.setRemindDates(params.getRemindDates());
        addOrModReq.setTaskType(GroupSendTaskType.SIDEBAR.getValue());
        return addOrModReq;
    }

    /**
     * Builds the no-show group-send task from meetingGroupSendReq: foreign type UN_ARRIVE_MEETING,
     * the title with a suffix, remind type 1, notUpdateTaskStatus set, and the invite flag copied
     * from the meeting request.
     */
    private AddOrModReq buildMeetingCommerceGroupParam(MeetingAddOrModReqDto param, Long meetingId, MultiSearchContactReq multiSearchContactReq) {
        MeetingGroupSendReq meetingGroupSendReq = param.getMeetingGroupSendReq();
        AddOrModReq addOrModReq = new AddOrModReq();
        addOrModReq.setContentList(meetingGroupSendReq.getContentList());
        addOrModReq.setDeadlineTime(meetingGroupSendReq.getDeadlineTime());
        addOrModReq.setFkType(GroupSendFkType.UN_ARRIVE_MEETING.getType());
        addOrModReq.setFkTaskId(meetingId);
        addOrModReq.setGroupsendContact(multiSearchContactReq);
        addOrModReq.setQueryType(NumberUtils.INTEGER_ONE);
        addOrModReq.setTaskName(param.getTitle() + "（未到客群发）");
        addOrModReq.setSendType(NumberUtils.INTEGER_ZERO);
        addOrModReq.setSendTime(meetingGroupSendReq.getSendTime());
        addOrModReq.setSource(GroupSendSource.MEETING_SERVICE.getType());
        addOrModReq.setRemind(meetingGroupSendReq.getRemind());
        addOrModReq.setRemindType(NumberUtils.INTEGER_ONE);
        addOrModReq.setRemindDates(meetingGroupSendReq.getRemindDates());
        addOrModReq.setTaskType(GroupSendTaskType.SIDEBAR.getValue());
        addOrModReq.setNotUpdateTaskStatus(true);
        addOrModReq.setEnableInviteCustomer(param.getEnableInviteCustomer());
        return addOrModReq;
    }


    /**
     * Builds one reminder with a detail per remind date and share member. For type-1 meetings with
     * invites enabled, each member is paired with the first of their selected contacts; members
     * with none get a null contact. Example: 2 dates and 3 members give 6 details.
     */
    private AddRemindReqDto buildAddRemindReqDto(MeetingAddOrModReqDto params, Long userId, Long bizId, String corpId, Long meetingId, MultiSearchContactResp multiSearchContactResp, String fullMeetingUrl) {
        AddRemindReqDto addRemindReqDto = new AddRemindReqDto();
        addRemindReqDto.setOperatorId(userId);
        addRemindReqDto.setBizId(bizId);
        addRemindReqDto.setCorpId(corpId);
        addRemindReqDto.setBizType(NumberUtils.INTEGER_ONE);
        addRemindReqDto.setRemindType(params.getRemindType());
        String remind = params.getRemind();
        if (MeetingType.INTERNAL_MEETING.getValue() == params.getType().intValue()) {
            // Internal meetings append "##" and the meeting URL to the content, e.g. "Starts at 3"
            // becomes "Starts at 3##<url>".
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
            weworkUserNum2ContactNameMap = multiSearchContactResp.getList().stream().collect(Collectors.groupingBy(SelectedContact2WeworkUserDto::getWeworkNum));
        }


        for (Date date : remindDates) {
            // The member list is rebuilt for each date but is the same every time, so each date
            // gets the same members in the same order.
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
        // Public entry URL from the student code, e.g. "D" + "/" + quickEnterUrl +
        // "?code=S${customstr}"; the ${customstr} placeholder stays literal until
        // getMeetingChannelUrl fills it per invite.
        if (!privateDomain.endsWith("/")) {
            privateDomain += "/";
        }
        return privateDomain + quickEnterUrl + "?code=" + studentCode + "${customstr}";
    }

    /**
     * 获取专属房间的web端进入房间的地址
     */
    private String getPrivateMeeingUrl(String privateDomain, String roomId) {
        // Room-id entry URL with the same trailing ${customstr} placeholder.
        if (!privateDomain.endsWith("/")) {
            privateDomain += "/";
        }
        return privateDomain + privateEnterUrl + "?room_id=" + roomId + "${customstr}";
    }

    /**
     * Builds the origin and full meeting URLs. isPrivate 0 uses the code URL, 1 the room-id URL, 2
     * binds students, from the request or the room's stored students, and uses the room-id URL,
     * and other values the code URL; a binding failure aborts with a business error. With live
     * delivery on, the origin URL gets commonDomainSiteUrl in place of the corp domain and the
     * full URL is an authorization URL; with it off, the full URL is the code URL.
     */
    private BuildMeetingUrlResDto buildMeetingUrl(MeetingAddOrModReqDto reqDto, MeetingSetting meetingSetting, BaijiacloudCreateRoomResponse roomResponse, Long bizId, String meetingNum) {
        BuildMeetingUrlResDto res = new BuildMeetingUrlResDto();
        String fullMeetingUrl = "";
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
            String originMeetingUrl = fullMeetingUrl.replace(meetingSetting.getDominSite(), commonDomainSiteUrl);
            res.setOriginMeetingUrl(originMeetingUrl);

            Integer authMode = settingService.getIntegerOrDefault(bizId, SystemParamName.MEETING_LIVE_DELIVERY_AUTH_MODE.getKey(), MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT.getValue());
            fullMeetingUrl = meetingUrlCommonService.getMeetingAuthUrl(bizId, null, meetingNum, null, false, roomResponse.getRoomId(), fullMeetingUrl, authMode);
        } else {
            fullMeetingUrl = this.getMeetingUrl(meetingSetting.getDominSite(), roomResponse.getStudentCode());
        }
        res.setFullMeetingUrl(fullMeetingUrl);
        return res;
    }

    /**
     * 创建日历
     */
    private String createCalendar(CurrentUserInfo currentUserInfo, MeetingAddOrModReqDto reqDto, String weworkUserId) {
        // Creates a WeWork calendar for the organizer with the meeting title as description; any
        // failure is logged and "" is returned, which callers treat as no calendar.
        AddCalendarReq addCalendarReq = new AddCalendarReq();
        QyCalendar qyCalendar = new QyCalendar();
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

    /**
     * 创建日程
     */
    private String createSchedule(String calId,MeetingAddOrModReqDto reqDto,CurrentUserInfo currentUserInfo,String weworkUserId,List<String> weworkUserIds){

        // Creates the schedule with times in seconds since epoch, cast to int. Attendees are split
        // into groups of 2000 and one schedule is created per group on the same schedule object;
        // returned ids are joined with commas. A failed group is skipped. Example: 4500 attendees
        // give three calls and ids "a,b,c", which delSchedule later splits.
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
            schedule.setAttendees(attendees);
            try {
                ScheduleAddResp scheduleAddResp = scheduleClient.addSchedule(
                        currentUserInfo.getCorpId(), addScheduleReq);
                stringBuilder.append(scheduleAddResp.getScheduleId()).append(',');
            }catch (Exception ex){
                log.info("创建日程异常:",ex);

            }
        });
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
        // Cancellation needs an existing meeting in UN_START status; otherwise a parameter error.
        if(Objects.isNull(meeting)){
            log.info("根据meetingId:{}未获取到记录",reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"会议id不合法");
        }
        if(!(MeetingStatus.UN_START.getValue() == meeting.getStatus())){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"未开始状态的会议才能取消");
        }
    }

    /**
     * Editing needs an existing UN_START meeting whose title, type, start and end equal the
     * request, each mismatch raising its own parameter error.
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
     * Reconciles invite group-send tasks with the new invite switch. Old switch 1: new also 1
     * updates each auto-created task (create type 1) with the rebuilt request; a changed value
     * stops every related task. Old switch not 1: a changed value re-enables auto-created tasks if
     * any exist, else creates and links a task when the new value is 1; then contents and deadline
     * are pushed to all previously linked tasks.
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
                List<String> taskNums = relations.stream().filter(relation -> relation.getCreateType()
                        .intValue() == 1).map(a -> a.getGroupSendNum()).collect(Collectors.toList());
                for(String taskNum:taskNums){
                    if(StringUtils.isNotBlank(taskNum)){
                        addOrModReq.setTaskNum(taskNum);
                        // Failures here are not caught and reach mod's handler.
                        groupSendService.addOrModGroupSend(addOrModReq);
                    }
                }
                //2.2 新的启用状态和原先的不一致
            }else{
                //2.2.1 如果有创建群发的，全部取消
                if(CollectionUtils.isNotEmpty(groupSendNums)){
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
                // groupSendNums was collected before any task was created above, so a task made in
                // this call is not part of this update.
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

    /**
     * Relation row linking a group-send num to a meeting, with create type, creator and corp,
     * stored as not deleted.
     */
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

    /**
     * Replaces reminders: the old ones are disabled before the new set is added.
     */
    private void handleRemind(MeetingAddOrModReqDto reqDto, Long meetingId, Long userId, Long bizId, String corpId, MultiSearchContactResp multiSearchContactResp, String fullMeetingUrl) {
        //1.取消之前的提醒
        DisableRemindReqDto disableRemindReqDto = new DisableRemindReqDto(meetingId, NumberUtils.INTEGER_ONE);
        remindService.disableRemind(disableRemindReqDto);
        //构造参数
        AddRemindReqDto addRemindReqDto = buildAddRemindReqDto(reqDto, userId, bizId, corpId, meetingId, multiSearchContactResp,fullMeetingUrl);
        remindService.addRemind(addRemindReqDto);
    }

    /**
     * Splits the comma-joined schedule ids and deletes each asynchronously; a failure is logged
     * per id and the rest still run. A blank id does nothing.
     */
    private void delSchedule(String scheduleId,String corpId){
        if(StringUtils.isNotBlank(scheduleId)){
            log.info("开始删除日程,params:{}",scheduleId);
            String[] scheduleIds = scheduleId.split(",");
            for(String scId:scheduleIds){
                DelScheduleReq delScheduleReq = new DelScheduleReq();
                delScheduleReq.setScheduleId(scId);
                try{
                    scheduleClient.asyncDelSchedule(corpId,delScheduleReq);
                }catch (Exception ex){
                    log.error("删除日程:{}发生异常",scId,ex);
                }
            }
        }
    }

    /**
     * Persists the edit: updates share organizations and members, copies request fields onto the
     * meeting and saves it with a selective update, which also stores the calId and scheduleId mod
     * set. Contents and params are serialized before the MEETING item is refilled, as in
     * buildMeeting.
     */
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
        if(Objects.isNull(reqDto.getEnableInviteCustomer())){
            meeting.setEnableInviteCustomer(NumberUtils.INTEGER_ZERO);
        }else{
            meeting.setEnableInviteCustomer(reqDto.getEnableInviteCustomer());
        }
        meeting.setInviteContent(JsonUtil.toStr(reqDto.getContentList()));
        meeting.setReportType(reqDto.getReportType());
        meeting.setParams(JsonUtil.toStr(reqDto));
        meeting.setUpdateBy(userId);
        meeting.setUpdateTime(new Date());
        //邀约内容
        String meetingInfo = reqDto.getContentList().stream()
                .filter(uniformMsgDto -> uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())).collect(Collectors.toList()).get(0).getContent();
        Map<Long, String> userId2NameMap = userMapper.selectUserIdAndNameByIds(bizId, corpId, Lists.newArrayList(userId));

        //处理会议内容,{nickname}、{meetingUrl}、${roomId} 公用
        String resultStr = meetingInfo.replace("${nickname}", userId2NameMap.get(userId));
        // When called from mod the MEETING item was already filled there, so these replacements
        // find no placeholders and meetingInfo keeps mod's text, including its {成员昵称} placeholder.
        resultStr = resultStr.replace("${meetingUrl}", fullMeetingUrl);
        resultStr = resultStr.replace("${roomId}", meeting.getStudentCode());
        String finalResultStr = resultStr;
        reqDto.getContentList().forEach(uniformMsgDto -> {
            if (uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())) {
                uniformMsgDto.setContent(finalResultStr);
            }
        });

        if(meeting.getStartTime() != null && meeting.getEndTime() != null){
            long end = meeting.getEndTime().getTime();
            long start = meeting.getStartTime().getTime();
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
        if (Objects.nonNull(reqDto.getOrderSmsTemplate())) {
            meeting.setOrderSmsSign(reqDto.getOrderSmsTemplate().getSignatureId());
            meeting.setOrderSmsTemplate(reqDto.getOrderSmsTemplate().getContent());
        }
        log.info("update meetingInfo:{}", JSON.toJSONString(meeting));
        meetingMapper.updateByPrimaryKeySelective(meeting);
    }


    /**
     * Builds the detail view. Basic fields come from the meeting row; the rest come from its
     * stored params JSON. If the params cannot be parsed, or contain no selectParams, the partly
     * filled DTO is returned early, so tags, report members and live-delivery fields are then
     * absent. Otherwise it resolves share members, org nodes, the saved customer filters with
     * names, tags, report members for external meetings and the live-delivery settings.
     */
    private MeetingDetailRespDto buildMeetingDetailRespDto(CurrentUserInfo userInfo, Meeting meeting,
                                                           Map<String, Integer> roomIdPrivateMap, List<MeetingBjyStudentInfo> studentInfoList) {
        // 构建基本信息
        MeetingDetailRespDto dto = new MeetingDetailRespDto();
        dto.setTitle(meeting.getTitle());
        dto.setType(meeting.getType());
        dto.setStartTime(meeting.getStartTime());
        dto.setEndTime(meeting.getEndTime());
        dto.setRoomId(meeting.getRoomId());
        dto.setReportType(meeting.getReportType());
        dto.setEnableInviteCustomer(meeting.getEnableInviteCustomer());
        dto.setInviteInfoType(meeting.getInviteInfoType());
        dto.setIsPushType(meeting.getIsPushLive());
        dto.setTemplateType(meeting.getTemplateType());

        Integer isPrivate = 0;
        if (roomIdPrivateMap != null) {
            Integer getPrivate = roomIdPrivateMap.get(meeting.getRoomId());
            if (getPrivate != null) {
                isPrivate = getPrivate;
            }
        }
        dto.setIsPrivate(isPrivate);
        // Student mobiles are shown only for invite-only rooms (privacy 2) with bound students.
        if (CollectionUtils.isNotEmpty(studentInfoList) && isPrivate == 2) {
            //获取学员手机号
            List<String> mobiles = studentInfoList.stream().map(MeetingBjyStudentInfo::getMobile).collect(Collectors.toList());
            dto.setStudentUserMobiles(mobiles);
        }

        MeetingAddOrModReqDto reqDto = null;
        try {
            // The params JSON is the whole add or edit request saved by buildMeeting or
            // updateMeetingInfo; most form fields below come from it rather than from meeting
            // columns.
            reqDto = JSONObject.parseObject(meeting.getParams(), MeetingAddOrModReqDto.class);
        } catch (Exception e) {
            log.error("buildMeetingDetailRespDto: e :{}", e);
        }
        if (Objects.isNull(reqDto)) {
            log.info("buildMeetingDetailRespDto: 无法解析params, 会议id:{}", meeting.getId());
            return dto;
        }
        dto.setRemind(reqDto.getRemind());
        dto.setReportType(reqDto.getReportType());
        dto.setRemindType(reqDto.getRemindType());
        dto.setRemindDates(reqDto.getRemindDates());
        dto.setContentList(reqDto.getContentList());
        // 构建分享范围员工信息
        List<MeetingWeworkUser> meetingWeworkUserList = Lists.newArrayList();
        List<MeetingShareMembers> shareMemberList = meetingShareMembersMapper.selectByMeetingId(meeting.getId());
        if (CollectionUtils.isNotEmpty(shareMemberList)) {
            // Collectors.toMap has no merge function here, so two share rows with the same member
            // num raise IllegalStateException. A member absent from the map shows hidden 0.
            Map<String, Integer> shareMemberHiddenMap = shareMemberList.stream().collect(Collectors.toMap(MeetingShareMembers::getWeworkUserNum, MeetingShareMembers::getHidden));
            List<String> weworkUserNums = shareMemberList.stream().map(MeetingShareMembers::getWeworkUserNum).collect(Collectors.toList());
            List<WeworkUser> weworkUsers = weworkUserMapper.queryInfoListByNums(weworkUserNums);
            for (WeworkUser weworkUser : weworkUsers) {
                MeetingWeworkUser meetingWeworkUser = new MeetingWeworkUser();
                meetingWeworkUser.setWeworkUserNum(weworkUser.getNum());
                meetingWeworkUser.setNickname(weworkUser.getName());
                meetingWeworkUser.setAvatar(weworkUser.getAvatar());
                meetingWeworkUser.setHidden(shareMemberHiddenMap.getOrDefault(weworkUser.getNum(), 0));
                meetingWeworkUserList.add(meetingWeworkUser);
            }
        }
        dto.setWeworkUsers(meetingWeworkUserList);

        List<IdAndNameDto> orgList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(reqDto.getNodeIds())) {
            Map<Long, Node> nodeMap = nodeService.getNodeByIds(reqDto.getNodeIds(), userInfo.getBizId());
            for (Long nodeId : reqDto.getNodeIds()) {
                Node node = nodeMap.get(nodeId);
                if (node != null) {
                    orgList.add(new IdAndNameDto(Long.valueOf(node.getId()), node.getName()));
                } else {
                    log.info("buildMeetingDetailRespDto: node is null, nodeId:{}", nodeId);
                }
            }
        }
        dto.setOrgList(orgList);
        MultiSearchContactReq multiSearchContactReq = reqDto.getSelectParams();
        if (Objects.isNull(multiSearchContactReq)) {
            log.info("buildMeetingDetailRespDto: multiSearchContactReq is null");
            return dto;
        }
        // The request id saved with the params from the original search is blanked, so the filters
        // are shown without it.
        multiSearchContactReq.setRequestId("");

        dto.setSelectContactType(multiSearchContactReq.getSelectContactType());
        // 构建筛选条件
        SelectParamRespDto selectParamRespDto = new SelectParamRespDto();
        // The predicted reminder count is shown only for external meetings with invites enabled,
        // read from send details rather than a new search.
        if (MeetingType.EXTERNAL_MEETING.getValue() == reqDto.getType() && NumberUtils.INTEGER_ONE.equals(reqDto.getEnableInviteCustomer())) {
            QueryJoinMeetingParam param = QueryJoinMeetingParam.build(userInfo.getBizId(), userInfo.getCorpId(), meeting.getId());
            param.setType(MeetingCountType.PREDICT_REMIND_NUM.getValue());

            Integer count = meetingSendDetailMapper.getRemindNumByType(param);
            if (Objects.nonNull(count)) {
                //这里的count仅仅是预估提醒数
                selectParamRespDto.setCount(count);
            }
        }

        selectParamRespDto.setSex(multiSearchContactReq.getSex());
        selectParamRespDto.setAddStartTime(multiSearchContactReq.getAddStartTime());
        selectParamRespDto.setAddEndTime(multiSearchContactReq.getAddEndTime());
        selectParamRespDto.setTagCondition(multiSearchContactReq.getTagCondition());
        List<String> roomIds = multiSearchContactReq.getRoomIds();
        // Group-chat filters are shown with room names; marketing plans and stages below are
        // likewise paired with their names.
        List<WeworkChatRoom> weworkChatRooms = weworkChatRoomMapper.batchQueryChatRooms(userInfo.getCorpId(), roomIds);
        List<MeetingBaseInfo> roomInfos = Lists.newArrayList();
        for (WeworkChatRoom room : weworkChatRooms) {
            MeetingBaseInfo info = MeetingBaseInfo.build(room.getWeworkRoomId(), room.getName());
            roomInfos.add(info);
        }
        selectParamRespDto.setRoomInfos(roomInfos);
        List<String> marketingPlanNums = multiSearchContactReq.getMarketingPlanNums();
        if (CollectionUtils.isNotEmpty(marketingPlanNums)) {
            List<MarketingPlan> plans = marketingPlanMapper.queryByNums(marketingPlanNums);
            List<MeetingBaseInfo> planInfos = Lists.newArrayList();
            for (MarketingPlan plan : plans) {
                MeetingBaseInfo info = MeetingBaseInfo.build(plan.getId(), plan.getName());
                planInfos.add(info);
            }
            selectParamRespDto.setMarketingPlans(planInfos);
        }
        Set<Long> stageIds = multiSearchContactReq.getStageIds();
        List<CustomerStage> stages = customerStageMapper.queryListById(userInfo.getBizId(), userInfo.getCorpId(), stageIds);
        List<MeetingBaseInfo> stageInfos = Lists.newArrayList();
        for (CustomerStage stage : stages) {
            MeetingBaseInfo info = MeetingBaseInfo.build(stage.getId(), stage.getStageName());
            stageInfos.add(info);
        }
        selectParamRespDto.setStageInfos(stageInfos);

        List<TagGroupPair> includeTags = multiSearchContactReq.getIncludeTags();
        // includeTags and excludeTags must be non-null because stream is called on them directly.
        // Only tags that still have names in the corp appear, each with its group from the filter;
        // a repeated tag keeps the later group.
        Set<String> tagIds = includeTags.stream().map(TagGroupPair::getTagId).collect(Collectors.toSet());
        Map<String, String> tagAndNameMap = weworkTagMapper.queryTagIdAndName(userInfo.getCorpId(), tagIds);
        Map<String, String> inTagMap = includeTags.stream().collect(Collectors.toMap(TagGroupPair::getTagId, TagGroupPair::getGroupId, (u, v) -> v));
        List<MeetingTagInfo> inTagInfos = Lists.newArrayList();
        for (Map.Entry<String, String> entry : tagAndNameMap.entrySet()) {
            MeetingTagInfo info = MeetingTagInfo.build(entry.getKey(), entry.getValue(), inTagMap);
            inTagInfos.add(info);
        }
        selectParamRespDto.setIncludeTags(inTagInfos);

        List<TagGroupPair> excludeTags = multiSearchContactReq.getExcludeTags();
        Set<String> exTagIds = excludeTags.stream().map(TagGroupPair::getTagId).collect(Collectors.toSet());
        Map<String, String> exTagAndNameMap = weworkTagMapper.queryTagIdAndName(userInfo.getCorpId(), exTagIds);
        Map<String, String> exTagMap = excludeTags.stream().collect(Collectors.toMap(TagGroupPair::getTagId, TagGroupPair::getGroupId, (u, v) -> v));
        List<MeetingTagInfo> exTagInfos = Lists.newArrayList();
        for (Map.Entry<String, String> entry : exTagAndNameMap.entrySet()) {
            MeetingTagInfo info = MeetingTagInfo.build(entry.getKey(), entry.getValue(), exTagMap);
            exTagInfos.add(info);
        }
        selectParamRespDto.setExcludeTags(exTagInfos);
        selectParamRespDto.setExcludeContactIds(multiSearchContactReq.getExcludeContactIds());
        dto.setSelectParams(selectParamRespDto);

        getAndSetMeetingGroupTag(dto, meeting.getNum());
        if (MeetingType.EXTERNAL_MEETING.getValue() == meeting.getType()) {
            getAndSetReportWeworkUser(dto, meeting.getId());
        }


        //----------------------设置直播剧本----------------------//
        if (Objects.nonNull(meeting.getLiveDeliverySwitch())) {
            // Live-delivery fields are filled when the switch is set at all, whether 0 or 1.
            dto.setKeywordsNotifySwitch(meeting.getKeywordNotifySwitch());
            dto.setLiveDeliveryTemplate(meeting.getLiveDeliveryTemplate());
            dto.setLiveDeliverySwitch(meeting.getLiveDeliverySwitch());
            dto.setKeywordsNotifyTemplete(meeting.getKeywordNotifyTemplate());
            //查询关键字组
            dto.setKeywordGroups(keywordService.detailByMeetingId(meeting.getId()));

            //设置语音提醒任务
            if (Objects.nonNull(meeting.getDeadlineVoisId())) {
                // The stored deadline voice task is converted back to its request form so it
                // appears in the detail.
                CallTask callTask = callTaskService.taskInfo(meeting.getDeadlineVoisId());
                CallTaskReqDto callTaskReqDto = CallTaskReqDto.entityToDto(callTask);
                dto.setCallTaskReq(callTaskReqDto);
            }

            //------------------- 短信卡点提醒---------------//
            if (StringUtils.isNotBlank(meeting.getOrderSmsTemplate())) {
                dto.setOrderSmsTemplateSwitch(YnEnum.YES.getValue());
                String smsTemplate = meeting.getOrderSmsTemplate();
                String sign = meeting.getOrderSmsSign();

                SmsTemplateReqDto templateReqDto = new SmsTemplateReqDto();
                templateReqDto.setSignatureId(sign);
                templateReqDto.setContent(smsTemplate);
                dto.setOrderSmsTemplate(templateReqDto);
            }

            dto.setGroupSendDeadlineOn(meeting.getDeadlineGpTaskSwitch());
            dto.setKeywordsNotifySwitch(meeting.getKeywordNotifySwitch());
            dto.setVoiceNoticeDeadlineOn(meeting.getDeadlineVoisSwitch());
            // This supersedes the switch set above: YES when an SMS template is stored, otherwise
            // NO.
            dto.setOrderSmsTemplateSwitch(StringUtils.isNotBlank(meeting.getOrderSmsTemplate()) ? YnEnum.YES.getValue() : YnEnum.NO.getValue());

            //------------------- 群消息卡点提醒---------------//
            if (StringUtils.isNotBlank(meeting.getDeadlineGpTaskNum())) {
                //获取群发任务详情
                String taskNum = meeting.getDeadlineGpTaskNum();
                IdReq idReq = new IdReq();
                idReq.setTaskNum(taskNum);
                // The deadline task's stored parameters are copied back into the shape of
                // meetingGroupSendReq, the form add and mod accept.
                AddOrModReq addOrModReq = groupSendService.taskParamDetail(idReq);



                MeetingGroupSendReq meetingGroupSendReq = new MeetingGroupSendReq();
                meetingGroupSendReq.setRemind(addOrModReq.getRemind());
                meetingGroupSendReq.setSendTime(addOrModReq.getSendTime());
                meetingGroupSendReq.setContentList(addOrModReq.getContentList());
                meetingGroupSendReq.setDeadlineTime(addOrModReq.getDeadlineTime());
                meetingGroupSendReq.setRemindDates(addOrModReq.getRemindDates());
                dto.setMeetingGroupSendReq(meetingGroupSendReq);
            }
        }


        return dto;
    }

    /**
     * Lists the join/quit sessions of one member in a meeting, and for external meetings of one
     * contact, paged. A zero count returns empty at once; a meeting of another type returns empty.
     * A duration of 0 is shown as null, e.g. 0 becomes null and 45 stays 45.
     */
    @Override
    public List<TransferListResp> getTransferList(TransferListReq params) {
        log.info("query transfer list, params={}, userId={}", params, LoginUtils.getCurrentUserId());

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();

        Preconditions.checkArgument(params != null, "params is null");
        Preconditions.checkArgument(params.getMeetingId() != null, "meetingId is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getWeworkUserNum()), "weworkUserNum is null");
        Meeting meeting = meetingMapper.queryById(userInfo.getBizId(), userInfo.getCorpId(), params.getMeetingId());
        if (Objects.isNull(meeting)) {
            log.error("getTransferList: meeting is null, params:{}", params);
            return Collections.emptyList();
        }
        Long meetingId = params.getMeetingId();
        String weworkUserNum = params.getWeworkUserNum();
        String contactId = params.getContactId();
        PageDto pageDto = params.getPageDto();
        List<MeetingJoinQuitLog> list = Lists.newArrayList();
        int count = 0;
        if (MeetingType.EXTERNAL_MEETING.getValue() == meeting.getType()) {
            count = meetingJoinQuitLogMapper.countByContact(bizId, meetingId, weworkUserNum, contactId);
            if (count == 0) {
                return Collections.emptyList();
            }
            list = meetingJoinQuitLogMapper.queryByContact(bizId, meetingId, weworkUserNum, contactId, pageDto);
        } else if (MeetingType.INTERNAL_MEETING.getValue() == meeting.getType()) {
            count = meetingJoinQuitLogMapper.countInternalByContact(bizId, meetingId, weworkUserNum);
            if (count == 0) {
                return Collections.emptyList();
            }
            list = meetingJoinQuitLogMapper.queryInternalByContact(bizId, meetingId, weworkUserNum, pageDto);
        }
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        if (pageDto != null) {
            pageDto.setCount(count);
            pageDto.setCurPageCount(list.size());
        }
        List<TransferListResp> result = Lists.newArrayListWithCapacity(list.size());
        for (MeetingJoinQuitLog it : list) {
            TransferListResp dto = new TransferListResp();
            dto.setBjyName(it.getBjyName());
            dto.setJoinTime(it.getJoinTime());
            dto.setQuitTime(it.getQuitTime());
            dto.setDuration(it.getDuration() != null && it.getDuration() == 0 ? null : it.getDuration());
            result.add(dto);
        }
        return result;
    }

    /**
     * Records a sidebar send of a meeting to a contact. operateType 0 marks materials sent; 1
     * marks the invite sent and makes sure a trace code exists. The row is keyed by meeting,
     * current member, contact and task num "-1": a missing row is inserted, an existing one
     * updated. For operateType 1 the invite text with the trace code filled in is returned under
     * "meetingInfo"; the first send creates the code and its ParamEncry, later sends reuse the
     * code.
     */
    @Override
    public Map<String, String> sendMeetingMaterial(SendMeetingMaterialReqDto params) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        params.validate();
        Map<String, String> retData = Maps.newHashMap();
        String weworkUserNum = LoginUtils.getCurrentUser().getWeworkUserNum();
        //先查是否已经存在
        MeetingSendDetail detail = meetingSendDetailMapper.querySendDetailByParams(params.getMeetingId(), weworkUserNum,
                params.getWeworkContactId(), "-1");

        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(user.getWeworkUserNum());
        String weworkUserName = weworkUser.getName();

        log.info("sendMeetingMaterial weworkUserName: {}", weworkUserName);

        Date now = new Date();
        // A new row starts with join status 0; the trace code and its ParamEncry are created only
        // for operateType 1.
        if (Objects.isNull(detail)) {
            detail = new MeetingSendDetail();
            detail.setBizId(user.getBizId());
            detail.setContactId(params.getWeworkContactId());
            detail.setCorpId(user.getCorpId());
            detail.setCreateTime(now);
            //发送或者发编码
            if (params.getOperateType() == NumberUtils.INTEGER_ZERO.intValue()) {
                detail.setIsSendMaterial(NumberUtils.INTEGER_ONE);
                detail.setSendMaterialTime(now);
                detail.setSendStatus(NumberUtils.INTEGER_ZERO);
            } else if (params.getOperateType() == NumberUtils.INTEGER_ONE.intValue()){
                detail.setIsSendMaterial(NumberUtils.INTEGER_ZERO);
                detail.setSendStatus(NumberUtils.INTEGER_ONE);
                detail.setSendTime(now);
                detail.setTraceCode(idGen.getNum());
                String meetingInfo = buildAndSaveParamEncry(params.getMeetingId(), NumberUtils.INTEGER_ZERO,
                        params.getWeworkContactId(), detail.getTraceCode());
                //要发送的内容
                retData.put("meetingInfo",meetingInfo);
            }
            detail.setJoinStatus(NumberUtils.INTEGER_ZERO);
            detail.setMeetingId(params.getMeetingId());
            detail.setSendType(params.getSendType());
            //非任务发送，任务编号写-1
            detail.setTaskNum("-1");
            detail.setUpdateTime(now);

            detail.setWeworkUserNum(user.getWeworkUserNum());
            log.info("sendMeetingMaterial.params:{}, insert record:{}", params, detail);
            meetingSendDetailMapper.insert(detail);
        } else {
            if (params.getOperateType() == NumberUtils.INTEGER_ZERO.intValue()) {
                detail.setIsSendMaterial(NumberUtils.INTEGER_ONE);
                detail.setSendMaterialTime(now);
            } else if (params.getOperateType() == NumberUtils.INTEGER_ONE.intValue()) {
                detail.setSendStatus(NumberUtils.INTEGER_ONE);
                detail.setSendTime(now);
                // A row sent before only as material has no trace code yet, so one is created now
                // with its ParamEncry.
                if (StringUtils.isBlank(detail.getTraceCode())) {
                    detail.setTraceCode(idGen.getNum());
                    String meetingInfo = buildAndSaveParamEncry(params.getMeetingId(), NumberUtils.INTEGER_ZERO,
                            params.getWeworkContactId(), detail.getTraceCode());
                    //要发送的内容
                    retData.put("meetingInfo",meetingInfo);
                } else {
                    // With an existing code the text is rebuilt the same way as in
                    // buildAndSaveParamEncry, but no ParamEncry, customer link or tags are written
                    // again.
                    Meeting meeting = meetingMapper.queryById(user.getBizId(), user.getCorpId(), params.getMeetingId());
                    Preconditions.checkArgument(Objects.nonNull(meeting), "会议不存在");
                    MeetingSetting meetingSetting = meetingSettingMapper.getSetting(user.getBizId());
                    Preconditions.checkArgument(Objects.nonNull(meetingSetting), "没有配置百家云直播参数，请联系企微管理员");

                    String mInfo = meeting.getMeetingInfo();
                    if (meeting.getMeetingInfo().contains("{成员昵称}")){
                        mInfo = meeting.getMeetingInfo().replace("{成员昵称}",weworkUserName);
                    }
                    String meetingInfo = getMeetingChannelUrl(mInfo, detail.getTraceCode());
                    //开启直播带货时替换为授权链接
                    if (NumberUtils.INTEGER_ONE.equals(meeting.getLiveDeliverySwitch())) {
                        String wechatAuthMeetingCommerceUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null,
                                meeting.getNum(), weworkUser.getNum(), false, meeting.getRoomId(), meeting.getMeetingUrl(),
                                meeting.getLiveDeliveryAuthMode());
                        meetingInfo = meetingInfo.replace(meeting.getMeetingUrl(), wechatAuthMeetingCommerceUrl);

                        try {
                            meetingCacheService.setInviteUserId(meeting.getBizId(), weworkUser.getNum(), meeting.getEndTime(), user.getId());
                        } catch (Exception e) {
                            log.error("setInviteUserId error", e);
                        }
                    }
                    if (StringUtils.isNotBlank(meetingInfo)) {
                        retData.put("meetingInfo", meetingInfo);
                    }
                }
            }
            detail.setUpdateTime(now);
            meetingSendDetailMapper.updateByPrimaryKey(detail);
        }
        return retData;
    }

    /**
     * Persists a ParamEncry under the trace code holding the meeting, member, contact and channel,
     * builds the personalized invite text, and calls insertWhenInsertParamEncry with the trace
     * code, meeting, contact and channel. For live delivery it swaps the meeting URL for an
     * authorization URL and records inviter and union-id cache entries, each best-effort. Finally
     * the meeting's subscribe tags are applied to the contact. Returns the text to send.
     */
    String buildAndSaveParamEncry(long meetingId, long channelId, String weworkContactId, String traceCode) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        ParamEncry param = new ParamEncry();
        Date now = new Date();
        Meeting meeting = meetingMapper.queryById(user.getBizId(), user.getCorpId(), meetingId);
        Preconditions.checkArgument(Objects.nonNull(meeting), "会议不存在");
        MeetingSetting meetingSetting = meetingSettingMapper.getSetting(user.getBizId());
        Preconditions.checkArgument(Objects.nonNull(meetingSetting), "没有配置百家云直播参数，请联系企微管理员");

        param.setCreateTime(now);
        param.setNum(traceCode);

        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(user.getWeworkUserNum());
        String weworkUserName = weworkUser.getName();

        log.info("sendMeetingMaterial weworkUserName: {}", weworkUserName);

        param.setType(NumberUtils.INTEGER_ONE);
        // Task num "-1" marks a non-task send, as on the send-detail row; the channel id is 0 when
        // called from sendMeetingMaterial.
        MeetingParams mp = new MeetingParams(meeting.getId(), "-1", user.getWeworkUserNum(), weworkContactId, -1, channelId);
        param.setParams(JacksonUtil.obj2Str(mp));
        paramEncryMapper.insert(param);
        log.info("buildParamEncryList.meeting:{}, channelId:{}, param:{}", meeting, channelId, param);

        String mInfo = meeting.getMeetingInfo();
        if (meeting.getMeetingInfo().contains("{成员昵称}")){
            mInfo = meeting.getMeetingInfo().replace("{成员昵称}",weworkUserName);
        }
        // Example: "...?code=S${customstr}" with trace code T gives "...?code=S&customstr=T".
        String meetingInfo = getMeetingChannelUrl(mInfo, traceCode);

        //开启直播带货时替换为授权链接
        if (NumberUtils.INTEGER_ONE.equals(meeting.getLiveDeliverySwitch())) {
            String wechatAuthMeetingCommerceUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null,
                    meeting.getNum(), weworkUser.getNum(), false, meeting.getRoomId(), meeting.getMeetingUrl(),
                    meeting.getLiveDeliveryAuthMode());
            // Every occurrence of the stored meeting URL in the text is replaced, so the customer
            // receives the authorization URL for this member.
            meetingInfo = meetingInfo.replace(meeting.getMeetingUrl(), wechatAuthMeetingCommerceUrl);

            try {
                meetingCacheService.setInviteUserId(meeting.getBizId(), weworkUser.getNum(), meeting.getEndTime(), user.getId());
            } catch (Exception e) {
                log.error("meetingCacheService,setInviteUserId error", e);
            }

            try {
                //根据邀约人与联系人的unionid,关联会议id与邀约人、unionid的关系
                WeworkContact weworkContact = weworkContactMapper.queryWeworkContact(meeting.getBizId(),
                        meeting.getCorpId(), weworkContactId);
                if (weworkContact != null && StringUtils.isNotBlank(weworkContact.getUnionid())) {
                    meetingCacheService.setMeetingParamWhenSidebarGenInvite(meeting.getBizId(), meeting.getId(),
                            weworkContact.getUnionid(), param, meeting.getEndTime());
                }
            } catch (Exception e) {
                log.error("meetingCacheService,setMeetingParamWhenSidebarGenInvite error", e);
            }

        }

        meetingCusParamEncryRelService.insertWhenInsertParamEncry(meeting.getBizId(), traceCode, meeting.getId(),
                weworkContactId, channelId);
        getAndSetMeetingTags(meeting.getNum(), weworkContactId);
        return meetingInfo;
    }

    /**
     * Applies the meeting's subscribe tags (type 0, stored under the meeting num) to the contact
     * as the current member; no tags means no call.
     */
    void getAndSetMeetingTags(String meetingId, String weworkContactId) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        long bizId = user.getBizId();
        String corpId = user.getCorpId();
        List<MeetingTag> tags = meetingTagMapper.queryByMeetingIdAndType(meetingId, bizId, corpId, NumberUtils.INTEGER_ZERO);
        if (CollectionUtils.isNotEmpty(tags)) {
            List<String> addTags = tags.stream().map(MeetingTag::getTagId).collect(Collectors.toList());
            ModifyTagDto params = new ModifyTagDto();
            params.setBizId(bizId);
            params.setCorpId(corpId);
            params.setWeworkUserId(user.getWeworkUserId());
            params.setContactId(weworkContactId);
            params.setAddTagIds(addTags);
            log.info("getAndSetMeetingTags: 打标签:{}", params);
            contactOpService.modifyTag(params);
        }
    }

    /**
     * 获取邀约链接，将编码填入 customstr 参数
     */
    String getMeetingChannelUrl(String meetingInfo, String encryNum) {
        // Fills the ${customstr} placeholder with the trace code. If the text has "&${customstr}"
        // the placeholder becomes "customstr=<code>", otherwise "&customstr=<code>" is inserted.
        // Example: "?code=S&${customstr}" and "?code=S${customstr}" both give
        // "?code=S&customstr=T". All occurrences are replaced; blank text is returned as is.
        if (StringUtils.isNotBlank(meetingInfo)) {
            if (meetingInfo.contains("&${customstr}")) {
                meetingInfo = meetingInfo.replace("${customstr}", "customstr=" + encryNum);
            } else if (meetingInfo.contains("${customstr}")) {
                meetingInfo = meetingInfo.replace("${customstr}", "&customstr=" + encryNum);
            }
        }

        return meetingInfo;
    }

    /**
     * Returns the invite materials of a meeting without the MEETING link item, enriching file,
     * video and image items with mediaId and expiry from the material library where the file URL
     * matches. A missing meeting is a parameter error; no content or a parse failure gives an
     * empty list.
     */
    @Override
    public List<UniformMsgDto> getMaterialDetail(IdDto params) {
        log.info("getMaterialDetail,params:{}", params);
        params.validateParams();
        Long meetingId = params.getId();
        Meeting meeting = meetingMapper.selectByPrimaryKey(meetingId);
        if (Objects.isNull(meeting)) {
            log.warn("根据会议id:{}未查询到记录", meetingId);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "会议id不合法");
        }
        if (StringUtils.isBlank(meeting.getInviteContent())) {
            log.info("会议:{}未设置宣传材料", meetingId);
            return Collections.emptyList();
        }
        List<UniformMsgDto> msgDtos;
        try {
            msgDtos = JacksonUtil.str2List(meeting.getInviteContent(), UniformMsgDto.class);
            if (CollectionUtils.isEmpty(msgDtos)) {
                return Collections.emptyList();
            }
        } catch (IOException ex) {
            log.error("转换素材异常:", ex);
            return Collections.emptyList();
        }
        //过滤会议的链接
        msgDtos = msgDtos.stream().filter(uniformMsgDto -> !uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(msgDtos)){
            return msgDtos;
        }
        // step2:查询素材库里该会议的素材
        List<QueryMaterialReqDto> reqDtos = Lists.newArrayList();
        QueryMaterialReqDto queryMaterialReqDto = new QueryMaterialReqDto();
        reqDtos.add(queryMaterialReqDto);
        queryMaterialReqDto.setFkId(meetingId);
        //会议类型
        queryMaterialReqDto.setFkType(2);
        List<MaterialListRespDto> materialListRespDtos = materialManagerService.query(meeting.getBizId(), meeting.getCorpId(), reqDtos);
        Map<Long, MaterialListRespDto> materialMap = null;
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(materialListRespDtos)) {
            materialMap = materialListRespDtos.stream().collect(Collectors.toMap(MaterialListRespDto::getFkId, a -> a));
        }

        // step3:按文件地址索引素材库里的素材
        Map<String, MaterialRespDto> url2MediaDto = Maps.newHashMap();
        if (org.apache.commons.collections4.MapUtils.isNotEmpty(materialMap)) {
            MaterialListRespDto materialListRespDto = materialMap.get(meetingId);
            // Collectors.toMap without a merge function raises IllegalStateException if two
            // library items share a file URL.
            url2MediaDto = materialListRespDto.getMaterialReqDtoList().stream().collect(Collectors.toMap(MaterialRespDto::getFileUrl, Function.identity()));
        }
        // step4:文件、视频、图片从素材库补充mediaId和过期时间
        for (UniformMsgDto msgDto : msgDtos) {
            switch (JsMsgType.get(msgDto.getMsgType())) {
                case FILE:
                case VIDEO:
                case IMAGE:
                    String url = msgDto.getFile().getFileUrl();
                    // An item whose URL is not in the library keeps its own mediaId and expiry;
                    // other message types are left untouched.
                    if (url2MediaDto.containsKey(url)) {
                        MaterialRespDto materialRespDto = url2MediaDto.get(url);
                        msgDto.setMediaId(materialRespDto.getMediaId());
                        msgDto.setExpireTime(materialRespDto.getExpireTime());
                    }
                    break;
            }
        }

        return msgDtos;
    }

    /**
     * Saves every content item that has a file URL into the material library under this meeting,
     * valid from now until the meeting end; items without files are skipped and nothing is sent
     * when none remain.
     */
    private void addSaveMaterial(MeetingAddOrModReqDto reqDto, Meeting meeting){
        // 将素材内容保存到素材库
        if (CollectionUtils.isEmpty(reqDto.getContentList())) {
            return;
        }
        List<MaterialReqDto> materialReqDtos = reqDto.getContentList().stream()
                .filter(a -> a.getFile() != null && StringUtils.isNotBlank(a.getFile().getFileUrl()))
                .map(a -> {
                    MaterialReqDto materialReqDto = new MaterialReqDto();
                    // 消息类型
                    materialReqDto.setType(a.getMsgType());
                    materialReqDto.setFileUrl(a.getFile().getFileUrl());
                    materialReqDto.setFileName(a.getFile().getFileName());
                    return materialReqDto;
                }).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(materialReqDtos)) {
            AddMaterialReqDto addMaterialReqDto = new AddMaterialReqDto();
            addMaterialReqDto.setFkId(meeting.getId());
            //会议类型
            addMaterialReqDto.setFkType(2);
            addMaterialReqDto.setStartTime(new Date());
            addMaterialReqDto.setEndTime(meeting.getEndTime());
            addMaterialReqDto.setMaterialReqDtoList(materialReqDtos);
            materialManagerService.add(addMaterialReqDto);
        }

    }

    /**
     * Inserts one report member row per member num for the meeting, in a single batch; an empty or
     * null list does nothing.
     */
    private void batchInsertMeetingReportMembers(List<String> weworkUserNums, Meeting meeting, CurrentUserInfo currentUserInfo) {
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            return;
        }
        List<MeetingReportMembers> meetingReportMembers = Lists.newArrayList();
        for (String weworkUserNum : weworkUserNums) {
            MeetingReportMembers meetingReportMember = new MeetingReportMembers();
            meetingReportMember.setBizId(currentUserInfo.getBizId());
            meetingReportMember.setCorpId(currentUserInfo.getCorpId());
            meetingReportMember.setCreateBy(currentUserInfo.getId());
            meetingReportMember.setUpdateBy(currentUserInfo.getId());
            meetingReportMember.setCreateTime(new Date());
            meetingReportMember.setUpdateTime(new Date());
            meetingReportMember.setWeworkUserNum(weworkUserNum);
            meetingReportMember.setMeetingId(meeting.getId());
            meetingReportMember.setIsDeleted(NumberUtils.INTEGER_ZERO);
            meetingReportMembers.add(meetingReportMember);
        }
        if(CollectionUtils.isNotEmpty(meetingReportMembers)){
            meetingReportMembersMapper.batchInsert(meetingReportMembers);
        }
    }

    /**
     * 更新会议通知成员
     */
    private void modMeetingReportMembers(List<String> weworkUserNums, Meeting meeting, CurrentUserInfo currentUserInfo) {
        //外部会议先删除原有的通知成员
        if(MeetingType.EXTERNAL_MEETING.getValue()==meeting.getType().intValue()){
            // Existing report members are deleted only for external meetings before the new list
            // is inserted.
            meetingReportMembersMapper.delByMeetingId(meeting.getId(), currentUserInfo.getId());
        }
        //有成员时重新插入
        if(CollectionUtils.isNotEmpty(weworkUserNums)){
            batchInsertMeetingReportMembers(weworkUserNums, meeting,currentUserInfo);
        }
    }

    /**
     * Fills report members of the detail view: the nums whenever any exist, and name DTOs in
     * stored order when any names are found; a member without a name gets null.
     */
    private void getAndSetReportWeworkUser(MeetingDetailRespDto dto, Long meetingId) {
        List<String> weworkUserNums = meetingReportMembersMapper.selectWeworkUserNumsByMeetingId(meetingId);
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            return;
        }

        List<WeworkUser> weworkUsers = weworkUserMapper.queryInfoListByNums(weworkUserNums);
        Map<String, String> weworkUserNum2NameMap = weworkUsers.stream()
                .collect(Collectors.toMap(WeworkUser::getNum, WeworkUser::getName));
        dto.setReportWeworkUserNums(weworkUserNums);
        if (MapUtils.isEmpty(weworkUserNum2NameMap)) {
            return;
        }

        List<WeworkUserDto> weworkUserDtos = Lists.newArrayList();
        for (String weworkUserNum : weworkUserNums) {
            WeworkUserDto weworkUserDto = new WeworkUserDto();
            weworkUserDto.setWeworkNum(weworkUserNum);
            weworkUserDto.setWeworkName(weworkUserNum2NameMap.get(weworkUserNum));
            weworkUserDtos.add(weworkUserDto);
        }
        dto.setReportWeworkUserDtos(weworkUserDtos);
    }


    /**
     * Pages a meeting's chat messages; when queryById finds no meeting for the user's business and
     * corp, the precondition fails. Sender lookup is either-or: if any message on the page has a
     * real contact id, not blank and not "-1", only the contact map is loaded; otherwise only the
     * member map. convertPOToDto receives the other map as null. The page DTO must be set because
     * its offset is read unguarded.
     */
    @Override
    public List<MeetingChatListResponseDto> getChatListForMeeting(MeetingChatListRequestDto params) {
        log.info("getChatListForMeeting.params:{}", params);
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Meeting meeting = meetingMapper.queryById(user.getBizId(), user.getCorpId(), params.getMeetingId());
        Preconditions.checkArgument(meeting != null, "无权查看");
        int count = meetingRoomChatDetailMapper.queryMeetingChatListCount(user.getBizId(), params.getMeetingId(), null);
        log.info("getChatListForMeeting queryMeetingChatListCount: {}", count);
        List<MeetingChatListResponseDto> data = Lists.newArrayList();
        if (count > 0) {
            List<MeetingRoomChatDetail> result = meetingRoomChatDetailMapper.queryMeetingChatList(user.getBizId(),
                    params.getMeetingId(), null, params.getPageDto().getOffset(), params.getPageDto().getPageSize());
            log.info("getChatListForMeeting get result: {}", result);
            params.getPageDto().setCount(count);
            params.getPageDto().setCurPageCount(result.size());
            Set<String> contactIds = result.stream().filter(p -> StringUtils.isNotBlank(p.getContactId()) && !"-1".equals(p.getContactId())).map(MeetingRoomChatDetail::getContactId).collect(Collectors.toSet());
            log.info("getChatListForMeeting get contactIds: {}", contactIds);
            Map<String, WeworkContact> contactMap = null;
            Map<String, WeworkUser> userMap = null;
            if (CollectionUtils.isNotEmpty(contactIds)) {
                contactMap = getContactMap(user.getCorpId(), contactIds);
                log.info("getChatListForMeeting get contactIdMap: {}", contactMap);
            } else {
                Set<String> weworkUserNum = result.stream().filter(r -> StringUtils.isNotBlank(r.getWeworkUserNum())).map(MeetingRoomChatDetail::getWeworkUserNum).collect(Collectors.toSet());
                log.info("getChatListForMeeting By RoomId And BjyNumber get weworkUserNum: {}", weworkUserNum);
                if (CollectionUtils.isNotEmpty(weworkUserNum)) {
                    userMap = getWeworkUserMapByNums(weworkUserNum, user.getCorpId());
                }
            }
            for (MeetingRoomChatDetail source : result) {
                MeetingChatListResponseDto target = MeetingChatListResponseDto.convertPOToDto(source, contactMap, userMap);
                data.add(target);
            }
        }
        return data;
    }

    /**
     * Contact id to contact; toMap has no merge function, so duplicate contact ids raise
     * IllegalStateException.
     */
    Map<String, WeworkContact> getContactMap(String corpId, Collection<String> contactIds) {
        List<WeworkContact> contacts = weworkContactMapper.selectByCorpIdAndContactIds(corpId, contactIds);
        Map<String, WeworkContact> map = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(contacts)) {
            map = contacts.stream().collect(Collectors.toMap(WeworkContact::getContactId, p -> p));
        }
        return map;
    }

    /**
     * Pulls the room's chat export and stores it as chat detail rows. Long-term rooms (isLongTerm
     * 1) are exported for the meeting's start date only; other rooms use an empty date. Senders
     * are matched to join logs by bjy number for member and contact ids. For live-delivery
     * meetings, per-sender message counts are written to customer info when they changed. Rows are
     * batch-inserted as new rows.
     */
    @Override
    public void syncMeetingRoomChatDetail(Meeting meeting, MeetingSetting setting) {
        Long meetingId = meeting.getId();
        String roomId = meeting.getRoomId();
        Long bizId = meeting.getBizId();
        log.info("syncMeetingRoomChatDetail meetingId:{}, roomId:{}", meetingId, roomId);
        Integer isLongTerm = 0; // 默认不是长期会议

        MeetingBjy meetingBjy = meetingBjyMapper.getBjyMeeting(roomId, setting.getBizId(), setting.getCorpId());
        if (Objects.nonNull(meetingBjy)) {
            isLongTerm = meetingBjy.getIsLongTerm();
            log.info("syncMeetingRoomChatDetail get isLongTerm: {}", isLongTerm);
        }

        ExportChatMsgRequestDto params = new ExportChatMsgRequestDto();
        params.setRoomId(roomId);
        params.setPartnerId(setting.getBjyId());
        params.setPartnerKey(setting.getBjyKey());
        params.setPrivateDomain(setting.getDominSite());
        params.setDate("");
        if (isLongTerm == 1) {
            Date startTime = meeting.getStartTime();
            String dateStr = DateUtil.dateToDateString(startTime, "yyyy-MM-dd");
            params.setDate(dateStr);
            log.info("syncMeetingRoomChatDetail pull chat date: {}", dateStr);
        }
        log.info("syncMeetingRoomChatDetail.params:{}", params);
        List<BaijiacloudExportChatMsgResponse> result = baijiacloudApiService.exportChatMsg(params);

        log.info("syncMeetingRoomChatDetail get result: {}", result);
        if (CollectionUtils.isNotEmpty(result)) {
            Set<String> bjyNumbers = result.stream().map(BaijiacloudExportChatMsgResponse::getUserNumber).collect(Collectors.toSet());
            List<MeetingJoinQuitLog> quitLogList = meetingJoinQuitLogMapper.queryJoinQuitLogByNumbers(setting.getBizId(), bjyNumbers, meetingId);
            // toMap without a merge function: two logs with the same bjy number in this meeting
            // raise IllegalStateException.
            Map<String, MeetingJoinQuitLog> weworkUserMap = quitLogList.stream().collect(Collectors.toMap(MeetingJoinQuitLog::getBjyNumber, a -> a));
            log.info("syncMeetingRoomChatDetail weworkUserMap: {}", weworkUserMap);
            List<MeetingRoomChatDetail> details = Lists.newArrayList();
            // Counts messages per sender: messages from A, B and A give {A: 2, B: 1}.
            Map<String, Integer> chatCountMap = Maps.newHashMap();
            for (BaijiacloudExportChatMsgResponse resp : result) {
                MeetingRoomChatDetail detail = buildChatDetail(meetingId, roomId, resp, setting, weworkUserMap);
                if (chatCountMap.containsKey(detail.getBjyNumber())) {
                    int count = chatCountMap.get(detail.getBjyNumber()) + 1;
                    chatCountMap.put(detail.getBjyNumber(), count);
                } else {
                    chatCountMap.put(detail.getBjyNumber(), 1);
                }
                details.add(detail);
            }
            if (NumberUtils.INTEGER_ONE.equals(meeting.getLiveDeliverySwitch())) {
                List<MeetingCustomerInfo> customerInfos = meetingCustomerInfoMapper.queryMeetingCustomerByNumber(bizId, meetingId, chatCountMap.keySet());
                // 转成以bjyNumber为key的Map
                Map<String, MeetingCustomerInfo> customerInfoMap = customerInfos.stream().collect(Collectors.toMap(MeetingCustomerInfo::getBjyNumber, Function.identity()));
                List<MeetingCustomerInfo> updateList = Lists.newArrayList();
                chatCountMap.forEach((bjyNumber, value) -> {
                    // 获取对应的客户信息
                    MeetingCustomerInfo customerInfo = customerInfoMap.get(bjyNumber);
                    if (customerInfo != null) {
                        // Only counts that differ from the stored value are updated, e.g. stored 2
                        // and new 2 is skipped.
                        if (!Objects.equals(customerInfo.getSendMsgCount(), value)) {
                            // 更新发送消息数量
                            customerInfo.setSendMsgCount(value);
                            updateList.add(customerInfo);
                        }
                    }
                });
                if (CollectionUtils.isNotEmpty(updateList)) {
                    log.info("update customerinfo send msg count: {}", updateList);
                    meetingCustomerInfoMapper.batchUpdateSendMsgCount(updateList);
                }
            }
            log.info("syncMeetingRoomChatDetail details size: {}", details.size());
            if (CollectionUtils.isNotEmpty(details)) {
                meetingRoomChatDetailMapper.batchInsert(details);
                log.info("syncMeetingRoomChatDetail.params:{}, batchInsert chat detail.size:{}", params, details.size());
            }
        }
    }

    /**
     * Lists meetings a customer joined, identified by contact id or mobile; with neither it
     * returns empty. For each meeting the customer's logs give session count, first join, last
     * quit, total duration and completion ratio.
     */
    @Override
    public List<SimpleMeetingDto> getCustomerMeeting(CustomerMeettingReq params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (StringUtils.isBlank(params.getContactId()) && StringUtils.isBlank(params.getMobile())) {
            return Lists.newArrayList();
        }

        List<Meeting> meetings;
        if (params.getPageDto() != null) {
            PageDto pageDto = params.getPageDto();
            // PageHelper's startPage applies to the mapper query run inside doSelectPage, which
            // returns the page and its total; the total is cast to int into the page DTO.
            Page<Meeting> page = PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize())
                    .doSelectPage(()->meetingMapper.queryCustomerJoinMeeting(userInfo.getBizId(), userInfo.getCorpId(), params.getContactId(), params.getMobile()));
            pageDto.setCount((int) page.getTotal());
            meetings = page.getResult();
        } else {
            meetings = meetingMapper.queryCustomerJoinMeeting(userInfo.getBizId(), userInfo.getCorpId(), params.getContactId(), params.getMobile());
        }

        if (CollectionUtils.isEmpty(meetings)) {
            return Lists.newArrayList();
        }

        List<Long> meetingIds = meetings.stream().map(Meeting::getId).collect(Collectors.toList());
        List<MeetingJoinQuitLog> quitLogList = meetingJoinQuitLogMapper.queryLogListBy(userInfo.getCorpId(), params.getContactId(), params.getMobile(), meetingIds);
        List<SimpleMeetingDto> result = Lists.newArrayListWithCapacity(meetings.size());
        for (Meeting meeting : meetings) {
            SimpleMeetingDto dto = new SimpleMeetingDto();
            dto.setId(meeting.getId());
            dto.setTitle(meeting.getTitle());
            dto.setStatus(meeting.getStatus());

            if (CollectionUtils.isNotEmpty(quitLogList)) {
                // Logs are filtered per meeting in memory from one query over all listed meetings;
                // index 0 is treated as the latest session and the last index as the earliest.
                List<MeetingJoinQuitLog> logs = quitLogList.stream().filter(a -> a.getMeetingId().equals(meeting.getId())).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(logs)) {
                    dto.setJoinQuitCount(logs.size());
                    MeetingJoinQuitLog last = logs.get(0);
                    MeetingJoinQuitLog first = logs.get(logs.size() - 1);
                    dto.setEndTime(last.getQuitTime());
                    dto.setStartTime(first.getJoinTime());
                    // 会议总时长（秒）
                    long meetingLength = (meeting.getEndTime().getTime() - meeting.getStartTime().getTime()) / 1000;
                    log.info("getCustomerMeeting meetingLength: {}", meetingLength);
                    int totalDuration = 0;
                    for (MeetingJoinQuitLog L : logs) {
                        if (L.getDuration() != null) {
                            totalDuration += L.getDuration();
                        }
                    }
                    log.info("getCustomerMeeting totalDuration: {}", totalDuration);
                    String format = "0.0000";
                    // Completion is total duration over meeting length, formatted to four
                    // decimals: 2700 s of a 5400 s meeting gives "0.5000". A zero-length meeting
                    // gives an infinite or NaN ratio in double arithmetic rather than an
                    // exception.
                    Double percent = Double.valueOf(totalDuration) / Double.valueOf(meetingLength);
                    DecimalFormat df = new DecimalFormat(format);
                    dto.setCompletePercent(df.format(percent));
                    dto.setDuration(totalDuration);
                }
            } else {
                log.info("getCustomerMeeting quitLogList is null");
            }
            result.add(dto);
        }
        return result;
    }

    /**
     * Redoes the no-show tasks for an existing meeting from the request. For external meetings the
     * customers are selected again and zero customers is a business error; the invite switch is
     * not consulted here.
     */
    @Override
    public void supportCommerceTask(MeetingAddOrModReqDto reqDto) {
        Meeting meeting = meetingMapper.selectByPrimaryKey(reqDto.getId());
        MultiSearchContactResp multiSearchContactResp = null;
        MultiSearchContactReq multiSearchContactReq = null;
        if (MeetingType.EXTERNAL_MEETING.getValue() == reqDto.getType()) {
            multiSearchContactReq = buildMultiSearchContactReq(reqDto, LoginUtils.getCurrentUser());
            multiSearchContactResp = multiSelectService.multiSearchContact(multiSearchContactReq, true);
            if (Objects.isNull(multiSearchContactResp) || CollectionUtils.isEmpty(multiSearchContactResp.getList())) {
                log.info("根据条件multiSearchContactReq:{}未查询到客户", multiSearchContactReq);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "所选客户人数为0");
            }
            multiSearchContactReq.setRequestId(multiSearchContactResp.getRequestId());
        }
        supportMeetingCommerceTask(LoginUtils.getCurrentUser(), reqDto, meeting, multiSearchContactResp);
    }

    /**
     * 记录产品详情页浏览
     *
     * @param req
     */
    @Override
    @Transactional
    public void meetingGoodsClickReport(GoodsClickReq req) {
        // Records a product detail view from a live room and, when the viewer resolves to a
        // customer-center customer, adds a VISIT_PAGE event. accessNum makes it idempotent: a
        // repeated num returns before inserting. With a customerStr the param-encryption relation
        // gives contact id, else union id, else app id plus open id as infoId, each resolved to a
        // customer num; with only a bjy number the viewer's mobile is used. The click log is saved
        // even without a customer; event failures are only logged.
        log.info("meeting goods click report req: {}", req);
        if (req == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数为空");
        }
        req.validate();
        Meeting meeting = meetingMapper.selectByNum(req.getMeetingId());
        if (meeting == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到直播");
        }
        MeetingGoodsClickLog select = new MeetingGoodsClickLog();
        select.setNum(req.getAccessNum());
        select = meetingGoodsClickLogMapper.selectOne(select);
        if (select != null) {
            log.info("accessNum is use");
            return;
        }

        EventVisitor visitor = new EventVisitor();
        String customerNum = null;

        String infoId = req.getBjyNumber();
        if (StringUtils.isNotBlank(req.getCustomerStr())) {
            MeetingCustomerParamEncryRelation selectRelation = new MeetingCustomerParamEncryRelation();
            selectRelation.setMeetingId(meeting.getId());
            selectRelation.setEncryNum(req.getCustomerStr());
            List<MeetingCustomerParamEncryRelation> relations = meetingCustomerParamEncryRelationMapper.select(selectRelation);
            if (CollectionUtils.isNotEmpty(relations)) {
                MeetingCustomerParamEncryRelation relation = relations.get(0);
                if (StringUtils.isNotBlank(relation.getContactId())) {
                    infoId = relation.getContactId();
                    customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(meeting.getBizId(),
                            infoId, null);
                } else if (StringUtils.isNotBlank(relation.getUnionId())) {
                    infoId = relation.getUnionId();
                    CustomerDetailReq detailReq = new CustomerDetailReq();
                    detailReq.setBizId(meeting.getBizId());
                    detailReq.setUnionIds(Lists.newArrayList(infoId));
                    List<CustomerDetailResp> customerDetails = customerDetailService.queryCustomerDetailInfo(detailReq);
                    if (CollectionUtils.isNotEmpty(customerDetails)) {
                        customerNum = customerDetails.get(0).getCustomerNum();
                    }
                } else if (StringUtils.isNotBlank(relation.getOpenId())) {
                    // infoId joins app id and open id, e.g. "A1" and "O9" give "A1O9".
                    infoId = relation.getAppId() + relation.getOpenId();
                    customerNum = ccCustomerNumService.getCustomerNumByWeworkOpenId(meeting.getBizId(),
                            relation.getOpenId());
                }
                visitor.setName(relation.getBjyName());
                visitor.setAvatar(relation.getBjyAvatar());
                visitor.setContactId(relation.getContactId());
                visitor.setAppId(relation.getAppId());
                visitor.setOpenId(relation.getOpenId());
                visitor.setUnionId(relation.getUnionId());
            }
        } else if (StringUtils.isNotBlank(req.getBjyNumber())) {
            MeetingCustomerInfo customerInfo = new MeetingCustomerInfo();
            customerInfo.setBizId(meeting.getBizId());
            customerInfo.setMeetingId(meeting.getId());
            customerInfo.setBjyNumber(req.getBjyNumber());
            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.select(customerInfo);
            if (CollectionUtils.isNotEmpty(meetingCustomerInfos)) {
                customerInfo = meetingCustomerInfos.get(0);
                if (StringUtils.isNotBlank(customerInfo.getBjyMobile())) {
                    customerNum = ccCustomerNumService.getCustomerNumByMobile(meeting.getBizId(),
                            customerInfo.getBjyMobile());
                }
                visitor.setName(customerInfo.getName());
                visitor.setMobile(customerInfo.getBjyMobile());
            }

        }
        MeetingGoodsClickLog clickLog = new MeetingGoodsClickLog();
        clickLog.setNum(req.getAccessNum());
        clickLog.setBizId(meeting.getBizId());
        clickLog.setMeetingId(meeting.getId());
        clickLog.setGoodsProductId(req.getProductId());
        clickLog.setCustomerStr(req.getCustomerStr());
        clickLog.setBjyNumber(req.getBjyNumber());
        clickLog.setInfoId(infoId);
        clickLog.setCreateBy(-1L);
        clickLog.setCreateTime(new Date());

        meetingGoodsClickLogMapper.insertSelective(clickLog);

        // Without a customer num the click stays recorded but no event is sent.
        if (StringUtils.isBlank(customerNum)) {
            log.info("customerNum is blank");
            return;
        }

        CustomerEventReq eventReq = new CustomerEventReq();
        eventReq.setEventType(EventType.VISIT_PAGE.getCode());
        eventReq.setEventTime(clickLog.getCreateTime());
        eventReq.setBizId(clickLog.getBizId());
        eventReq.setSource("scrm");
        eventReq.setCustomerNum(customerNum);


        EventData eventData = new EventData();
        eventData.setAccessNum(req.getAccessNum());

        EventModule module = new EventModule();
        module.setType(ModuleType.MEETING_GOODS.getCode());
        module.setName(meeting.getTitle());
        module.setMeetingId(meeting.getId());
        module.setMeetingType(meeting.getType());
        module.setProductId(req.getProductId());
        //产品名称
        ShopSpu shopSpu = shopSpuMapper.queryByBizIdAndProductId(req.getProductId());
        // The product name is the SPU title, or the title parsed from the SPU body JSON when the
        // title is blank; a parse failure leaves it unset.
        if (shopSpu != null) {
            if (StringUtils.isNotBlank(shopSpu.getTitle())) {
                module.setProductName(shopSpu.getTitle());
            } else {
                try {
                    SpuCreateReq spuBody = JacksonUtil.str2Obj(shopSpu.getSpuBody(), SpuCreateReq.class);
                    module.setProductName(spuBody.getTitle());
                } catch (Exception e) {
                    log.error("parse spu body json error:", e);
                }
            }
        }

        eventData.setModule(module);
        eventData.setVisitor(visitor);
        eventReq.setEventData(eventData);

        log.info("goods click eventReq write: {}", eventReq);
        try {
            ccCustomerEventService.add(eventReq);
        } catch (Exception e) {
            log.error("goods click eventReq error: ", e);
        }


    }


    /**
     * 构造对象
     *
     * @param resp    百家云聊天对象
     * @param setting meetingSetting
     * @param cache   缓存
     * @return 聊天详情
     */
    MeetingRoomChatDetail buildChatDetail(long meetingId, String roomId, BaijiacloudExportChatMsgResponse resp, MeetingSetting setting, Map<String, MeetingJoinQuitLog> cache) {
        // Builds one chat row from an exported message: time parsed as "yyyy-MM-dd HH:mm:ss",
        // member and contact from the sender's join log, and empty strings when the sender has no
        // log or contact so those columns are never null.
        MeetingRoomChatDetail detail = new MeetingRoomChatDetail();
        detail.setBizId(setting.getBizId());
        detail.setBjyName(resp.getUserName());
        detail.setBjyNumber(resp.getUserNumber());
        detail.setChatTime(BaseUtils.getDate(resp.getTime(), "yyyy-MM-dd HH:mm:ss"));
        //缓存没有当前用户，赋默认值
        if (!cache.containsKey(resp.getUserNumber())) {
            detail.setContactId("");
            detail.setWeworkUserNum("");
        } else {
            //有该用户信息
            MeetingJoinQuitLog quitLog = cache.get(resp.getUserNumber());
            detail.setWeworkUserNum(quitLog.getWeworkUserNum());
            if (StringUtils.isNotBlank(quitLog.getContactId())) {
                detail.setContactId(quitLog.getContactId());
            } else {
                detail.setContactId("");
            }

        }

        detail.setContent(resp.getContent());
        detail.setCorpId(setting.getCorpId());
        detail.setCreateTime(new Date());
        detail.setMeetingId(meetingId);
        detail.setRoomId(roomId);
        detail.setUserRole(resp.getUserRole());
        return detail;
    }

}
