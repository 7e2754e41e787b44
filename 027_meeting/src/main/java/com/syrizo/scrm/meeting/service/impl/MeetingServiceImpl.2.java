package com.syrizo.scrm.meeting.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.call.dto.req.CallRecordReqDto;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.call.service.CallTaskService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.CallTypeEnum;
import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.remind.entity.QyRemindDetail;
import com.syrizo.scrm.dal.remind.mapper.QyRemindDetailMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.meeting.dto.reponse.MeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingStatisticsVo;
import com.syrizo.scrm.meeting.dto.request.MajorCustomerReq;
import com.syrizo.scrm.meeting.dto.request.MeetingListReqDto;
import com.syrizo.scrm.meeting.dto.request.SideMeetingListReqDto;
import com.syrizo.scrm.meeting.service.MeetingService;
import com.syrizo.scrm.meeting.service.MeetingStatisticService;
import com.syrizo.scrm.order.enums.OrderStatus;
import com.syrizo.scrm.order.service.GoodsOrderEsService;
import java.util.Collections;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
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
    private MeetingJoinQuitLogMapper meetingJoinQuitLogMapper;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private GroupSendService groupSendService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private QyRemindDetailMapper remindDetailMapper;
    @Autowired
    private CallTaskService callTaskService;
    @Resource
    private MeetingStatisticService meetingStatisticService;
    @Resource
    private GoodsOrderEsService goodsOrderEsService;

    /**
     * 构建统计数据
     * @param meetings
     * @return
     */
    private Map<Long, MeetingStatisticsVo> buildStatisticData(List<Meeting> meetings) {
        Map<Long, MeetingStatisticsVo> resultMap = Maps.newHashMap();
        if (CollectionUtils.isEmpty(meetings)) {
            return resultMap;
        }

        // Only meetings that have a group-send task number are queried, and all of them go in one
        // batch call rather than one call per meeting.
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
                // Call task ids can repeat across meetings, so the merge function keeps the first
                // statistic for a repeated id. Without it, toMap would throw IllegalStateException
                // on a duplicate key.
                groupByCallTaskId = statisticRespDtos.stream().filter(item->Objects.nonNull(item.getCallTaskId())).collect(
                        Collectors.toMap(CallRecordReqDto.CallTaskDetailStatisticRespDto::getCallTaskId, Function.identity(), (exiting, replace)->exiting));
            }
        }
        List<Long> meetingIds = meetings.stream().map(Meeting::getId).collect(Collectors.toList());

        //重要学员
        Map<Long, Integer> vipMap = meetingStatisticService.queryMajorCustomerCount(meetingIds);
        //订单
		Map<Long,Map<Integer,Integer>> searchResponse = goodsOrderEsService.orderStatistics(meetingIds);
        log.info("meetingIds:{};goodsList: {}", JSON.toJSONString(meetingIds), searchResponse);
        for (Meeting meeting : meetings) {
            // 未设置送直播开关的会议不统计
            if (Objects.isNull(meeting.getLiveDeliverySwitch())) {
                continue;
            }

            MeetingStatisticsVo statisticsVo = new MeetingStatisticsVo();
            if (StringUtils.isNotBlank(meeting.getDeadlineGpTaskNum())) {
                // A task number with no process data falls back to an empty DTO, so the counts
                // come from that DTO's defaults instead of failing with a null pointer.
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
                // Same fallback as for group send: a call task id with no statistics row gets an
                // empty DTO rather than null.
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
            // Meetings missing from the major customer count map report 0 instead of null.
            statisticsVo.setVipStudentCount(Optional.ofNullable(vipMap.get(meeting.getId())).orElse(0));
            if (MapUtils.isNotEmpty(searchResponse)) {
                Map<Integer, Integer> statusCount = searchResponse.get(meeting.getId());
                if(MapUtils.isNotEmpty(statusCount)){
                    // Each status count stays null when that order status has no entry for the
                    // meeting. Only the whole map being empty skips the setters.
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
        // The returned set is the one from getManageUserIds, and creators of shared meetings are
        // added into it in place.
        Set<Long> chargeUserIds = userRoleCommonService.getManageUserIds();
        log.info("getAuthorizedCreateIdForMeeting chargeUserIds: {}", chargeUserIds);
        if(CollectionUtils.isNotEmpty(chargeUserIds)){
            List<User> users = userMapper.getUserInfoByIds(chargeUserIds);
            // A user with a null wework number adds null to this set, so the set can be non-empty
            // even when it holds no usable number.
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

        if(CollectionUtils.isEmpty(remindIds)){
            return Maps.newHashMap();
        }
        // remindIds 会议提醒的群成员记录
        List<QyRemindDetail> qyRemindDetails = remindDetailMapper.getRemindIdAndNums(remindIds, userInfo.getBizId(),1);
        // 会议的进出群记录
        List<MeetingJoinQuitLog> logList = meetingJoinQuitLogMapper.queryUserNumByMeetingId(userInfo.getBizId(),meetingIds);
        // Keys are "meetingId_weworkUserNum", for example meeting 12 and member "u1" give "12_u1".
        // Remind details are built the same way through remindIdAndMeetingId, so the two sides can
        // be compared.
        Set<String> keySet = logList.stream().map(item -> buildKey(String.valueOf(item.getMeetingId()),item.getWeworkUserNum())).collect(Collectors.toSet());
        Map<Long, List<QyRemindDetail>> qyDetailMap = qyRemindDetails.stream().collect(Collectors.groupingBy(QyRemindDetail::getRemindId));
        Map<Long, Integer> inUnJoinCountMap = Maps.newHashMap();
        Set<Long> remindIdSet = Sets.newHashSet();
        // Putting the ids in a set removes duplicates, so a repeated remind id is counted only
        // once.
        remindIdSet.addAll(remindIds);
        for(Long remindId : remindIdSet){
            Long meetingId = remindIdAndMeetingId.get(remindId);
            List<QyRemindDetail> detailList = qyDetailMap.get(remindId);
            int unJoinCount = 0;
            if(CollectionUtils.isNotEmpty(detailList)){
                // This scans the full detail list and filters by remind id, which gives the same
                // result as iterating detailList. The detailList check only skips remind ids that
                // have no rows.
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
            // A remind id with no meeting mapping is stored under a null key.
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
        Map<Long, Integer> unJoinCountMap = Maps.newHashMap();
        if(CollectionUtils.isEmpty(meetingIds)){
            return unJoinCountMap;
        }
        List<MeetingSendDetail> hasRemindList = meetingSendDetailMapper.queryRemindByMeetingIds(userInfo.getBizId(), meetingIds);
        List<MeetingJoinQuitLog> logList = meetingJoinQuitLogMapper.queryExternalUserNumByMeetingId(userInfo.getBizId(),meetingIds);
        // Three-part key "meetingId_weworkUserNum_contactId". For example meeting 5, member "u1"
        // and contact "c9" give "5_u1_c9", so the same contact reached through another member
        // counts separately.
        Set<String> keySet = logList.stream().map(item -> buildKey(String.valueOf(item.getMeetingId()),item.getWeworkUserNum(), item.getContactId())).collect(Collectors.toSet());
        Map<Long, List<MeetingSendDetail>> sendDetailMap = hasRemindList.stream().collect(Collectors.groupingBy(MeetingSendDetail::getMeetingId));
        for(Long meetingId : meetingIds){
            List<MeetingSendDetail> sendDetails = sendDetailMap.get(meetingId);
            int unJoinCount = 0;
            if(CollectionUtils.isNotEmpty(sendDetails)){
                for(MeetingSendDetail detail : sendDetails){
                    // Always false, because the list was grouped by meeting id. This check guards
                    // nothing beyond the grouping.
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

    @Override
    public List<MeetingRespDto> sideBarList(SideMeetingListReqDto reqDto) {
        log.info("sideBarList: reqDto: {}", reqDto);
        CurrentUserInfo userInfo = baseValidate();
        log.info("sideBarList: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());
        //未指定客户，返回 null
        if(StringUtils.isBlank(reqDto.getWeworkContactId())){
            // A blank contact id returns null, not an empty list, so callers must handle null.
            return null;
        }

        //分页
        Integer offset = null;
        Integer limit = null;
        if(Objects.nonNull(reqDto.getPageDto())) {
            // pageNum is 1-based. For example pageNum 3 with pageSize 20 gives offset 40. A null
            // pageDto leaves offset and limit null, which requests all rows.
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

            // The total count is only queried when paging is requested. The result is written back
            // into the request's pageDto.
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

        // Both branches already return on an empty result, so this branch is never reached.
        if(CollectionUtils.isEmpty(meetings)){
            log.info("sideBarList get meetings is null");
            return null;
        }
        //填充更新人名称
        Set<Long> meetingIds = meetings.stream().map(Meeting::getId).collect(Collectors.toSet());
        log.info("sideBarList : meetingIds: {}", meetingIds);

        // updateBy can be null, and then it goes into the id set. The name lookup simply misses
        // for it.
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
     * Joins with "_". Parts that contain "_" can make different pairs produce the same key.
     */
    private String buildKey(String key, String value){
        return key+"_"+value;
    }
    private String buildKey(String value1, String value2, String value3){
        return value1+"_"+value2+"_"+value3;
    }

    @Override
    public List<MeetingRespDto> getWeworkSidebarMeetingList(MeetingListReqDto reqDto) {
        // Sets type to 1 on the caller's request object before the queries run.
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
            // Assumes the current member's wework user exists. A null result throws
            // NullPointerException at getName.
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
                respDto.setMeetingInfo(meetingInfo);
                long meetingId = respDto.getMeetingId();
                Integer sendStatus = map.get(meetingId);
                if (sendStatus != null) {
                    respDto.setSendStatus(sendStatus);
                    // Only a status of 1 shows as booked. Any other stored value, like a missing
                    // one, shows as not booked, while the raw status is kept.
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
}
