package com.syrizo.scrm.groupsend.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.QueryType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.service.SopTaskStatusService;
import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTaskCriteria;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.GroupSendMarkReq;
import com.syrizo.scrm.groupsend.dto.request.IdReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.SendListReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendMarkResp;
import com.syrizo.scrm.groupsend.dto.response.SendListResp;
import com.syrizo.scrm.groupsend.service.GroupSendDetailService;
import com.syrizo.scrm.groupsend.service.GroupSendFillService;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.GroupSendTaskService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.material.dto.request.QueryMaterialReqDto;
import com.syrizo.scrm.material.dto.response.MaterialListRespDto;
import com.syrizo.scrm.material.service.MaterialManagerService;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingCusParamEncryRelService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupSendServiceImpl implements GroupSendService {

    private static final Logger log = LoggerFactory.getLogger(GroupSendServiceImpl.class);

    @Autowired
    private MessageGroupSendTaskMapper groupSendTaskMapper;
    @Autowired
    private MessageGroupSendDetailMapper groupSendDetailMapper;
    @Autowired
    private GroupSendDetailService groupSendDetailService;
    @Autowired
    private GroupSendTaskService groupSendTaskService;
    @Autowired
    private MultiSelectService multiSelectService;
    @Autowired
    private WeworkUserService weworkUserService;
    @Autowired
    private MaterialManagerService materialManagerService;
    @Autowired
    private GroupSendFillService fillService;
    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private MeetingMapper meetingMapper;

    @Resource
    private MeetingCacheService meetingCacheService;

    @Resource
    private SopTaskStatusService sopTaskStatusService;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Resource
    private ParamEncryMapper paramEncryMapper;

    @Resource
    private MeetingCusParamEncryRelService meetingCusParamEncryRelService;

    private final ExecutorService threadPool = new ThreadPoolExecutor(size, size * 2, 10, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(2048), new NamedThreadFactory("groupSendService"), new ThreadPoolExecutor.CallerRunsPolicy());

    @Override
    public AddOrModReq taskParamDetail(IdReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("taskParamDetail with req={},operatorId={}", req, currentUserInfo.getId());
        req.validate();

        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (Objects.isNull(task) || task.getIsDeleted() == null) {
            return null;
        }
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();

        AddOrModReq result = null;
        try {
            result = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
        } catch (IOException e) {
        }
        if (task.getFkType().equals(GroupSendFkType.MEETING.getType())) {
            Meeting meeting = meetingMapper.selectByPrimaryKey(task.getFkTaskId());
            result.setInviteInfoType(meeting.getInviteInfoType());
            log.info("taskParamDetail get meeting: {}", task.getFkTaskId());
        }
        result.setTaskNum(task.getNum());
        result.setSendCount(task.getSendCount());
        if (CollectionUtils.isNotEmpty(result.getWeworkUserNums())) {
            List<WeworkUserDto> weworkUserDtos = weworkUserService.queryWeworkUserInfoByNums(Lists.newArrayList(result.getWeworkUserNums()));
            result.setWeworkUserInfos(weworkUserDtos);
        }
        if (task.getFkType().equals(GroupSendFkType.UN_ARRIVE_MEETING.getType())) {
            //需要特殊处理,转换拿到所有未到客户
            MultiSearchContactReq contactReq = convert(task, result.getGroupsendContact());
            result.setGroupsendContact(contactReq);
        }
        if (task.getTaskType() != GroupSendTaskType.CLIENT.getValue()) {  //非客户端群发才需要补偿信息
            switch (QueryType.getByType(result.getQueryType())) {
                case QRCODE:
                    result.setGroupsendQrCodeContact(fillService.fillQrCode(bizId, corpId, result.getGroupsendQrCodeContact()));
                    break;
                case CONTACT: {
                    result.setGroupsendContact(fillService.fillContact(bizId, corpId, result.getGroupsendContact()));
                    break;
                }
                case CHAT_ROOM: {
                    if (!task.getTaskType().equals(GroupSendTaskType.QYAPI.getValue())) {
                        result.setGroupsendChatRoom(fillService.fillChatroom(corpId, result.getGroupsendChatRoom()));
                    } else {
                        result.setGroupsendChatRoom(null);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return result;
    }

    public MultiSearchContactReq convert(MessageGroupSendTask task, MultiSearchContactReq originMultiContact) {
        List<MessageGroupSendDetail> sendDetails = groupSendDetailMapper.queryByTaskId(task.getId(), null, null, null);
        Set<String> alreadyReceiveContactIds = sendDetails.stream().map(item -> item.getReceiveId()).collect(Collectors.toSet());
        Set<String> sendWeworkNum = sendDetails.stream().map(item -> item.getSendWeworkNum()).collect(Collectors.toSet());
        Map<String, String> weworkUserNum2IdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(sendWeworkNum);
        if (MapUtils.isEmpty(weworkUserNum2IdMap)) {
            log.warn("根据weworkUserNums:{}未获取到weworkUserIds", sendWeworkNum);
        }
        Collection<String> weworkUserIds = weworkUserNum2IdMap.values();
        Integer onlyVip = 0;
        if (vipGroupSend.contains(task.getTaskType())) {
            onlyVip = 1;
        }
        List<WeworkContactRelation> allContactRel = multiSelectService.searchAllContact(task.getCorpId(), weworkUserIds, alreadyReceiveContactIds, onlyVip);
        Set<String> allContactIds = allContactRel.stream().map(WeworkContactRelation::getContactId).collect(Collectors.toSet());

        MultiSearchContactReq groupsendContact = Optional.ofNullable(originMultiContact).orElseGet(MultiSearchContactReq::new);
        if (CollectionUtils.isNotEmpty(groupsendContact.getExcludeContactIds())) {
            allContactIds.addAll(groupsendContact.getExcludeContactIds());
        }
        groupsendContact.setExcludeContactIds(allContactIds);
        groupsendContact.setWeworkUserNums(Lists.newArrayList(sendWeworkNum));
        return groupsendContact;
    }

    @Override
    public GroupSendMarkResp markSend(GroupSendMarkReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("markSend with req={},operatorId={}", req, currentUserInfo);
        req.validate();
        MessageGroupSendDetail groupSendDetail = groupSendDetailMapper.selectByPrimaryKey(req.getDetailId());
        if (groupSendDetail == null || groupSendDetail.getIsDeleted() == 1) {
            return new GroupSendMarkResp(1, "detail不存在");
        }
        MessageGroupSendTask task = groupSendTaskMapper.selectByPrimaryKey(groupSendDetail.getTaskId());
        if (task == null || task.getIsDeleted() == 1) {
            return new GroupSendMarkResp(1, "任务不存在");
        }
        if (task.getSendStatus().equals(SendStatus.ALREADY_SEND.getValue())) {
            return new GroupSendMarkResp(1, "任务已结束");
        }
        if (GroupSendFkType.MEETING.getType() == task.getFkType().intValue()) {
            threadPool.submit(() -> {
                try {
                    doBusinessByMeetingDelivery(task, groupSendDetail);
                } catch (Exception e) {
                    log.error("markSend,doBusinessByMeetingDelivery error", e);
                }
            });
        }
        groupSendDetailService.updateSendCompleteByIds(task, Lists.newArrayList(req.getDetailId()), SendStatus.ALREADY_SEND.getValue());
        List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(Lists.newArrayList(task.getId()), null, null);
        Id2StatusCount id2StatusCount = id2StatusCounts.get(0);
        //判断整体发送任务是否完成
        if (task.getSendStatus().equals(SendStatus.SENDING.getValue())
                && id2StatusCount.getAllCount().equals(id2StatusCount.getExpireCount() + id2StatusCount.getFinishedCount())) {
            groupSendTaskService.updateGroupSendTask(task, null, SendStatus.ALREADY_SEND.getValue());
        } else if (task.getSendStatus().equals(SendStatus.TO_BE_SEND.getValue())
                && id2StatusCount.getAllCount() > id2StatusCount.getTobeSendCount()) {
            groupSendTaskService.updateGroupSendTask(task, null, SendStatus.SENDING.getValue());
        }

        sopTaskStatusService.sendSopTaskStatusMsg(task.getId(), groupSendDetail.getId(), SopTaskType.GROUP_SEND, groupSendDetail.getReceiveId(), TaskRunStatusEnum.EXECUTED.getStatus(), null, new Date());

        return new GroupSendMarkResp(0, "标记成功");
    }

    private void doBusinessByMeetingDelivery(MessageGroupSendTask task, MessageGroupSendDetail groupSendDetail) {
        log.info("doBusinessByMeetingDelivery,taskId:{},groupSendDetail:{}", task.getId(), groupSendDetail.getId());
        WeworkContact weworkContact = weworkContactMapper.queryWeworkContact(task.getBizId(),task.getCorpId(),groupSendDetail.getReceiveId());
        if(weworkContact==null){
            log.info("doBusinessByMeetingDelivery,weworkContact is null");
            return;
        }
        if(StringUtils.isBlank(weworkContact.getUnionid())){
            log.info("doBusinessByMeetingDelivery,weworkContact unionId is null");
            return;
        }
        Meeting meeting = meetingMapper.selectByPrimaryKey(task.getFkTaskId());
        if(meeting==null){
            log.info("doBusinessByMeetingDelivery,meeting is null");
            return;
        }
        String extField1 = groupSendDetail.getExtField1();
        String customerStr = extField1.replaceAll("&customstr=", "");

        ParamEncry select = new ParamEncry();
        select.setNum(customerStr);
        select.setType(NumberUtils.INTEGER_ONE);
        ParamEncry paramEncry = paramEncryMapper.selectOne(select);
        if(paramEncry==null){
            log.info("doBusinessByMeetingDelivery,meetingParams is null");
            return;
        }
        meetingCusParamEncryRelService.insertWhenInsertParamEncry(meeting.getBizId(),customerStr,meeting.getId(),weworkContact.getContactId(),0L);
        meetingCacheService.setMeetingParamWhenSidebarGenInvite(meeting.getBizId(),meeting.getId(),weworkContact.getUnionid(), paramEncry, meeting.getEndTime());
    }

    @Override
    public void updateTaskStatus(Collection<Long> taskIds) {
        log.info("updateTaskStatus with taskIds={}", taskIds);
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }
        Map<Long, MessageGroupSendTask> taskId2Task = groupSendTaskMapper.queryByIds(taskIds).stream().collect(Collectors.toMap(task -> task.getId(), task -> task));
        List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(taskIds, null, null);
        for (Id2StatusCount id2StatusCount : id2StatusCounts) {
            MessageGroupSendTask task = taskId2Task.get(id2StatusCount.getId());
            //判断整体发送任务是否完成
            if (task.getSendStatus().equals(SendStatus.SENDING.getValue())
                    && id2StatusCount.getAllCount().equals(id2StatusCount.getExpireCount() + id2StatusCount.getFinishedCount())) {
                groupSendTaskService.updateGroupSendTask(task, null, SendStatus.ALREADY_SEND.getValue());
            } else if (task.getSendStatus() <= SendStatus.TO_BE_SEND.getValue() && id2StatusCount.getAllCount() > id2StatusCount.getTobeSendCount()) {
                groupSendTaskService.updateGroupSendTask(task, null, SendStatus.SENDING.getValue());
            }
        }
    }

    @Override
    public List<SendListResp> sendList(SendListReq req) {
        StopWatchDto timer = new StopWatchDto("sendList", true, log);
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        if (StringUtils.isEmpty(req.getWeworkUserNum())) {
            timer.start("getWeworkUserNumById");
            String weworkUserNum = weworkUserService.getWeworkUserNumById(currentUserInfo.getCorpId(), currentUserInfo.getWeworkUserId());
            timer.stop();
            req.setWeworkUserNum(weworkUserNum);
        }
        // 如果corpId为空，则使用登陆用户的corpId
        if (req.getCorpId() == null) {
            req.setCorpId(currentUserInfo.getCorpId());
        }
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();

        log.info("sendList with req={},operatorId={}", req, currentUserInfo.getId());
        req.validate();
        List<Integer> sendStatusList = Lists.newArrayList();
        sendStatusList.add(SendStatus.TO_BE_SEND.getValue());
        sendStatusList.add(SendStatus.TO_BE_QUERY.getValue());
        sendStatusList.add(SendStatus.SENDING.getValue());
        timer.start("queryTaskIdByWeworkNumAndTime");
        List<Integer> taskType = null;
        List<Long> sortedTaskIds = groupSendTaskMapper
                .queryNeedSendTasks(corpId, req.getSendTime()
                        , sendStatusList
                        , req.getWeworkUserNum(), req.getPageDto());
        timer.stop();
        if (req.getPageDto() != null) {
            timer.start("queryCountByWeworkNumAndTime");
            int count = groupSendTaskMapper
                    .countNeedSendTasks(corpId, req.getSendTime()
                            , sendStatusList
                            , req.getWeworkUserNum());
            timer.stop();
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(sortedTaskIds.size());
        }


        if (CollectionUtils.isEmpty(sortedTaskIds)) {
            timer.print();
            return Lists.newArrayList();
        }

        Set<Long> taskIds = sortedTaskIds.stream().collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(taskIds)) {
            timer.print();
            return Lists.newArrayList();
        }
        timer.start("queryStatusByTaskIds");
        List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(taskIds, req.getWeworkUserNum(), Lists.newArrayList(GroupSendTaskType.SIDEBAR.getValue(), GroupSendTaskType.CLIENT.getValue()));
        timer.stop();

        //查询任务
        timer.start("selectBySimple");
        MessageGroupSendTaskCriteria taskCriteria = new MessageGroupSendTaskCriteria();

        taskCriteria.createCriteria().andIdIn(Lists.newArrayList(taskIds));
        List<MessageGroupSendTask> taskList = groupSendTaskMapper.selectByExample(taskCriteria);
        timer.stop();
        //查询素材
        List<QueryMaterialReqDto> reqDtos = taskList.stream().map(task -> {
            QueryMaterialReqDto dto = new QueryMaterialReqDto();
            dto.setFkId(task.getId());
            dto.setFkType(1);
            return dto;
        }).collect(Collectors.toList());
        timer.start("query");
        List<MaterialListRespDto> materialListRespDtoList = materialManagerService.query(bizId, corpId, reqDtos);
        timer.stop();
        Map<Long, MaterialListRespDto> taskId2MaterialList = materialListRespDtoList.stream().collect(Collectors.toMap(material -> material.getFkId(), material -> material));
        Map<Long, MessageGroupSendTask> taskId2Task = taskList.stream().collect(Collectors.toMap(task -> task.getId(), task -> task));
        //查询账号名称
        Set<Long> userIds = taskList.stream().map(task -> task.getCreateBy()).collect(Collectors.toSet());
        timer.start("queryWeworkUserByUserIds");
        Map<Long, WeworkUserInfo> userId2EntityMap = weworkUserService.queryWeworkUserByUserIds(currentUserInfo.getCorpId(), userIds);
        timer.stop();
        List<SendListResp> respList = Lists.newArrayList();
        //查询detailList
        timer.start("queryTopNDetailInTask");
        List<MessageGroupSendDetail> details = groupSendDetailMapper
                .queryTopNDetailInTask(taskIds, req.getWeworkUserNum(), req.getSendStatus(), 10);
        timer.stop();


        timer.start("buildResult");
        buildResult(req.getCorpId(), currentUserInfo, sortedTaskIds, taskId2MaterialList, taskId2Task, userId2EntityMap, respList, details, id2StatusCounts);
        timer.stop();
        timer.print();
        return respList;
    }


}
