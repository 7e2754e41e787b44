package com.syrizo.scrm.meeting.service.impl;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.common.dto.resp.Node;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.call.service.CallTaskService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.MeetingCountType;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.call.entity.CallTask;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.meeting.dto.MeetingBaseInfo;
import com.syrizo.scrm.dal.meeting.dto.MeetingTagInfo;
import com.syrizo.scrm.dal.meeting.dto.MeetingWeworkUser;
import com.syrizo.scrm.dal.meeting.dto.QueryJoinMeetingParam;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjyStudentInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingShareMembers;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingShareMembersMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.IdReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.meeting.dto.reponse.MeetingDetailRespDto;
import com.syrizo.scrm.meeting.dto.reponse.SelectParamRespDto;
import com.syrizo.scrm.meeting.dto.reponse.TransferListResp;
import com.syrizo.scrm.meeting.dto.request.MeetingAddOrModReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingGroupSendReq;
import com.syrizo.scrm.meeting.dto.request.TransferListReq;
import com.syrizo.scrm.meeting.service.MeetingKeywordService;
import com.syrizo.scrm.meeting.service.MeetingService;
import com.syrizo.scrm.sms.dto.SmsTemplateReqDto;
import java.util.Collections;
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
    private MeetingSendDetailMapper meetingSendDetailMapper;
    @Autowired
    private MeetingShareMembersMapper meetingShareMembersMapper;
    @Autowired
    private MeetingJoinQuitLogMapper meetingJoinQuitLogMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private GroupSendService groupSendService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;
    @Autowired
    private MarketingPlanMapper marketingPlanMapper;
    @Autowired
    private CustomerStageMapper customerStageMapper;
    @Autowired
    private WeworkTagMapper weworkTagMapper;
    @Autowired
    private MeetingKeywordService keywordService;
    @Autowired
    private CallTaskService callTaskService;


    /**
     * Builds the detail view of one meeting. Basic fields come from the entity; reminder, org,
     * selection and tag data come from the JSON in params. If params does not parse, or has no
     * selectParams, the partly filled dto is returned early without share members or selection
     * data.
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

        // Defaults to 0 when the map is null or has no entry for this room. Student mobiles are
        // exposed only when the resolved value is exactly 2 and the student list is non-empty.
        Integer isPrivate = 0;
        if (roomIdPrivateMap != null) {
            Integer getPrivate = roomIdPrivateMap.get(meeting.getRoomId());
            if (getPrivate != null) {
                isPrivate = getPrivate;
            }
        }
        dto.setIsPrivate(isPrivate);
        // isPrivate is an Integer, so == 2 compares against an int literal and unboxes; a value of
        // 2 always matches here.
        if (CollectionUtils.isNotEmpty(studentInfoList) && isPrivate == 2) {
            //获取学员手机号
            List<String> mobiles = studentInfoList.stream().map(MeetingBjyStudentInfo::getMobile).collect(Collectors.toList());
            dto.setStudentUserMobiles(mobiles);
        }

        MeetingAddOrModReqDto reqDto = null;
        // Any parse failure is logged and treated the same as an absent params value: both fall
        // through to the null check and return the basic dto.
        try {
            reqDto = JSONObject.parseObject(meeting.getParams(), MeetingAddOrModReqDto.class);
        } catch (Exception e) {
            log.error("buildMeetingDetailRespDto: e :{}", e);
        }
        if (Objects.isNull(reqDto)) {
            log.info("buildMeetingDetailRespDto: 无法解析params, 会议id:{}", meeting.getId());
            return dto;
        }
        dto.setRemind(reqDto.getRemind());
        // This overwrites the reportType set from the entity with the one stored in params, so
        // params wins when both exist.
        dto.setReportType(reqDto.getReportType());
        dto.setRemindType(reqDto.getRemindType());
        dto.setRemindDates(reqDto.getRemindDates());
        dto.setContentList(reqDto.getContentList());
        // 构建分享范围员工信息
        List<MeetingWeworkUser> meetingWeworkUserList = Lists.newArrayList();
        List<MeetingShareMembers> shareMemberList = meetingShareMembersMapper.selectByMeetingId(meeting.getId());
        if (CollectionUtils.isNotEmpty(shareMemberList)) {
            // Collectors.toMap throws IllegalStateException if two share rows have the same
            // weworkUserNum. A null hidden value also makes toMap throw. The lookup below falls
            // back to 0 only for users missing from the map.
            Map<String, Integer> shareMemberHiddenMap = shareMemberList.stream().collect(Collectors.toMap(MeetingShareMembers::getWeworkUserNum, MeetingShareMembers::getHidden));
            List<String> weworkUserNums = shareMemberList.stream().map(MeetingShareMembers::getWeworkUserNum).collect(Collectors.toList());
            List<WeworkUser> weworkUsers = weworkUserMapper.queryInfoListByNums(weworkUserNums);
            // Only users returned by the mapper are listed, so share rows whose num has no
            // WeworkUser record are dropped silently.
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
            // Iterates the requested ids rather than the map, so orgList keeps the order stored in
            // params. Ids the node service does not return are logged and skipped.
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
        // The stored request id is blanked before the selection is read back.
        multiSearchContactReq.setRequestId("");

        dto.setSelectContactType(multiSearchContactReq.getSelectContactType());
        // 构建筛选条件
        SelectParamRespDto selectParamRespDto = new SelectParamRespDto();
        // The predicted remind count is looked up only for external meetings that allow inviting
        // customers. The type check reads from params, not from the entity. reqDto.getType() is
        // unboxed by ==, so a null type in params throws NullPointerException.
        if (MeetingType.EXTERNAL_MEETING.getValue() == reqDto.getType() && NumberUtils.INTEGER_ONE.equals(reqDto.getEnableInviteCustomer())) {
            QueryJoinMeetingParam param = QueryJoinMeetingParam.build(userInfo.getBizId(), userInfo.getCorpId(), meeting.getId());
            param.setType(MeetingCountType.PREDICT_REMIND_NUM.getValue());

            // A null count leaves the dto's count unset rather than 0.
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
        // Unlike marketing plans, rooms and stages are queried without an empty check, so the
        // mapper receives whatever roomIds or stageIds hold, including null or empty.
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
        // includeTags and excludeTags are dereferenced directly, so a selectParams without these
        // lists fails here with NullPointerException.
        Set<String> tagIds = includeTags.stream().map(TagGroupPair::getTagId).collect(Collectors.toSet());
        Map<String, String> tagAndNameMap = weworkTagMapper.queryTagIdAndName(userInfo.getCorpId(), tagIds);
        // When the same tag id appears twice, the later group id wins. For example, pairs
        // (t1,g1),(t1,g2) map t1 to g2.
        Map<String, String> inTagMap = includeTags.stream().collect(Collectors.toMap(TagGroupPair::getTagId, TagGroupPair::getGroupId, (u, v) -> v));
        List<MeetingTagInfo> inTagInfos = Lists.newArrayList();
        // Entries follow the name lookup result, so tags whose id has no name in the corp are left
        // out of the response.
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
        // Report staff are attached only for external meetings, judged here by the entity type
        // rather than the params type.
        if (MeetingType.EXTERNAL_MEETING.getValue() == meeting.getType()) {
            getAndSetReportWeworkUser(dto, meeting.getId());
        }


        //----------------------设置直播剧本----------------------//
        if (Objects.nonNull(meeting.getLiveDeliverySwitch())) {
            // The keyword notify switch is set here and set again below with the same value.
            dto.setKeywordsNotifySwitch(meeting.getKeywordNotifySwitch());
            dto.setLiveDeliveryTemplate(meeting.getLiveDeliveryTemplate());
            dto.setLiveDeliverySwitch(meeting.getLiveDeliverySwitch());
            dto.setKeywordsNotifyTemplete(meeting.getKeywordNotifyTemplate());
            //查询关键字组
            dto.setKeywordGroups(keywordService.detailByMeetingId(meeting.getId()));

            //设置语音提醒任务
            if (Objects.nonNull(meeting.getDeadlineVoisId())) {
                CallTask callTask = callTaskService.taskInfo(meeting.getDeadlineVoisId());
                // The task is looked up by the stored id and converted as returned, so no null
                // check is made on the lookup result.
                CallTaskReqDto callTaskReqDto = CallTaskReqDto.entityToDto(callTask);
                dto.setCallTaskReq(callTaskReqDto);
            }

            //------------------- 短信卡点提醒---------------//
            if (StringUtils.isNotBlank(meeting.getOrderSmsTemplate())) {
                // This switch is recomputed unconditionally a few lines below from the same blank
                // test. The result is YES exactly when a template is stored.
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
            dto.setOrderSmsTemplateSwitch(StringUtils.isNotBlank(meeting.getOrderSmsTemplate()) ? YnEnum.YES.getValue() : YnEnum.NO.getValue());

            //------------------- 群消息卡点提醒---------------//
            if (StringUtils.isNotBlank(meeting.getDeadlineGpTaskNum())) {
                //获取群发任务详情
                String taskNum = meeting.getDeadlineGpTaskNum();
                IdReq idReq = new IdReq();
                idReq.setTaskNum(taskNum);
                // The fetched task's fields are read without a null check on the returned request.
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

    @Override
    public List<TransferListResp> getTransferList(TransferListReq params) {
        log.info("query transfer list, params={}, userId={}", params, LoginUtils.getCurrentUserId());

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();

        // The current user is read before these checks, so a missing login fails before params is
        // validated.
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
        // External meetings filter by contactId. Internal meetings ignore it and match on the
        // staff num only. Any other type leaves the list empty and returns nothing.
        if (MeetingType.EXTERNAL_MEETING.getValue() == meeting.getType()) {
            count = meetingJoinQuitLogMapper.countByContact(bizId, meetingId, weworkUserNum, contactId);
            // Counting first avoids the page query when there are no rows. It also gives the total
            // that is written back into pageDto.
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
        // The caller's pageDto is mutated with the total and the current page size. A null pageDto
        // skips this step, and the queries receive null.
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
            // A stored duration of 0 is reported as null, and null stays null. Any other value,
            // such as 120, passes through unchanged.
            dto.setDuration(it.getDuration() != null && it.getDuration() == 0 ? null : it.getDuration());
            result.add(dto);
        }
        return result;
    }
}
