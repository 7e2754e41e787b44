package com.syrizo.scrm.groupsend.service.impl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.excel.ExcelHeader;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.BackendExcelUtils;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount;
import com.syrizo.scrm.dal.groupsend.dto.MsgGroupSendTaskQueryDto;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.groupsend.dto.request.GroupSendDetailStatusReq;
import com.syrizo.scrm.groupsend.dto.request.GroupSendTaskListReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendDetailStatusRespDto;
import com.syrizo.scrm.groupsend.dto.response.GroupSendTaskListRespDto;
import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkUserNameRespDto;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class GroupSendServiceImpl implements GroupSendService {

    @Autowired
    private MessageGroupSendTaskMapper groupSendTaskMapper;
    @Autowired
    private MessageGroupSendDetailMapper groupSendDetailMapper;

    @Autowired
    private UserRoleCommonService userRoleCommonService;


    @Autowired
    private MultiSelectService multiSelectService;

    @Autowired
    private WeworkUserService weworkUserService;

    @Autowired
    private UserMapper userMapper;


    @Override
    public List<GroupSendTaskListRespDto> taskList(GroupSendTaskListReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("taskList with req={},operatorId={}", req, currentUserInfo.getId());
        List<Long> createBy = Lists.newArrayList();

        // 创建人编号转id
        if (CollectionUtils.isNotEmpty(req.getCreateBy())) {
            List<User> users = userMapper.getUserInfoByNums(req.getCreateBy());
            createBy = users.stream().map(a -> a.getId()).collect(Collectors.toList());
            // 传了这个字段过来，如果这边转换为空，就返回空集合了
            if (CollectionUtils.isEmpty(createBy)) {
                return Lists.newArrayList();
            }
        }

        MsgGroupSendTaskQueryDto param = req.to(createBy);
        param.setManageUserIds(userRoleCommonService.getManageUserIds());
        param.setBizId(currentUserInfo.getBizId());
        param.setCorpId(currentUserInfo.getCorpId());
        //不展示未开始并且发送不到自己的
        param.setHideNotStartedUnArrive(YnEnum.YES.getValue());
        List<MessageGroupSendTask> groupSendTaskList = groupSendTaskMapper.queryByParam(param);

        if (CollectionUtils.isEmpty(groupSendTaskList)) {
            return new ArrayList<>();
        }
        if (req.getPageDto() != null) {
            req.getPageDto().setCount(groupSendTaskMapper.queryTaskListCount(param));
            req.getPageDto().setCurPageCount(groupSendTaskList.size());
        }
        //获取关联的成员
        Set<Long> userIdSet = groupSendTaskList.stream().map(a -> a.getCreateBy()).collect(Collectors.toSet());
        userIdSet.addAll(groupSendTaskList.stream().map(a -> a.getUpdateBy()).collect(Collectors.toSet()));
        userIdSet.addAll(groupSendTaskList.stream().map(a -> a.getCreateBy()).collect(Collectors.toSet()));
        //查询关联的成员信息
        Map<Long, WeworkUserInfo> userId2EntityMap = weworkUserService.queryWeworkUserByUserIds(currentUserInfo.getCorpId(), userIdSet);

        List<Long> taskIds = groupSendTaskList.stream().map(a -> a.getId()).collect(Collectors.toList());
        //查询任务的完成时间
        Map<Long, Date> taskFinishTimeMap = groupSendDetailMapper.queryTaskFinishTime(taskIds);
        List<MessageGroupSendDetail> notStartDetails = groupSendDetailMapper.queryNotStartTaskDetailsByTaskId(taskIds);
        Map<Long, List<WeworkUserNameRespDto>> taskId2WeworkUserNameRespDto = Maps.newHashMap();

        // 每个任务已生成明细的发送对（发送成员##接收方）
        Map<Long, Set<String>> taskId2SendPair = notStartDetails.stream()
                .collect(
                        Collectors.groupingBy(a -> a.getTaskId(),
                                Collectors.mapping(a -> StringUtils.join(new String[]{a.getSendWeworkNum(), a.getReceiveId()}, "##"), Collectors.toSet())));

        if (CollectionUtils.isNotEmpty(req.getTaskTypes()) && CollectionUtils.containsAny(req.getTaskTypes(), vipGroupSend)) {
            Map<Long, List<String>> taskId2WeworkNums = groupSendDetailMapper.queryWeworkUserNumByTaskIds(taskIds);
            // 查询发送成员的姓名
            Set<String> sendWeworkNums = taskId2WeworkNums.values().stream().flatMap(a -> a.stream()).collect(Collectors.toSet());
            Map<String, WeworkUserNameRespDto> userNum2Dto = weworkUserService.getWeworkUserNames(Lists.newArrayList(sendWeworkNums)).stream().collect(Collectors.toMap(WeworkUserNameRespDto::getWeworkUserId, Function.identity()));
            taskId2WeworkNums.forEach((taskId, weworkUserNums) -> {
                List<WeworkUserNameRespDto> list1 = weworkUserNums.stream().map(a -> userNum2Dto.get(a)).collect(Collectors.toList());
                taskId2WeworkUserNameRespDto.put(taskId, list1);
            });
        }

        Map<Long, MsgGroupSendTaskProcessRespDto> taskId2Dto = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(taskIds)) {
            List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(taskIds, null, null);
            taskId2Dto = id2StatusCounts.stream().collect(Collectors.toMap(Id2StatusCount::getId, a -> {
                MsgGroupSendTaskProcessRespDto dto = new MsgGroupSendTaskProcessRespDto();
                dto.setTobeSendTaskNum(a.getTobeSendCount());
                dto.setExpireTaskNum(a.getExpireCount());
                dto.setAlreadySendTaskNum(a.getFinishedCount());
                dto.calAllTaskNumAndComplateTaskNum();
                return dto;
            }));
        }

        List<GroupSendTaskListRespDto> resultList = Lists.newArrayList();
        for (MessageGroupSendTask task : groupSendTaskList) {
            Date finishTime = taskFinishTimeMap.get(task.getId());
            MsgGroupSendTaskProcessRespDto dto = null;
            if (task.getSendStatus() <= SendStatus.TO_BE_SEND.getValue()) {
                dto = taskId2Dto.get(task.getId());
                if (dto != null) {
                    // 待发送数为多选发送对中尚未生成明细的数量
                    Set<String> sendPair = multiSelectService.queryMultiSelectSendPair(task);
                    Set<String> oldSendPair = taskId2SendPair.getOrDefault(task.getId(), Sets.newHashSet());
                    Collection<String> unionSet = CollectionUtils.union(sendPair, oldSendPair);
                    Collection<String> notCreateSet = CollectionUtils.subtract(unionSet, oldSendPair);
                    dto.setTobeSendTaskNum(notCreateSet.size());
                    dto.calAllTaskNumAndComplateTaskNum();
                } else {
                    dto = new MsgGroupSendTaskProcessRespDto();
                    dto.setTobeSendTaskNum(task.getSendCount());
                    dto.calAllTaskNumAndComplateTaskNum();
                }
            } else {
                dto = taskId2Dto.get(task.getId());
                // 没有对应的统计数据时给个默认值
                if (Objects.isNull(dto)) {
                    dto = new MsgGroupSendTaskProcessRespDto();
                    dto.setTobeSendTaskNum(task.getSendCount());
                    dto.calAllTaskNumAndComplateTaskNum();
                }
            }

            int stopSend = 0;
            if (task.getSendStatus().equals(SendStatus.SENDING.getValue()) && task.getTaskStatus() == 1 && task.getTaskType() == GroupSendTaskType.QYAPI.getValue()) {
                stopSend = 1;
            }
            List<WeworkUserNameRespDto> list = taskId2WeworkUserNameRespDto.get(task.getId());
            GroupSendTaskListRespDto item = buildGroupSendTaskListRespDto(userId2EntityMap, task, dto, list, finishTime, stopSend);
            resultList.add(item);
        }

        return resultList;
    }


    @Override
    public Map<String, MsgGroupSendTaskProcessRespDto> buildTaskProcessDto(List<MessageGroupSendTask> taskList) {
        Map<String, MsgGroupSendTaskProcessRespDto> respDtoMap = Maps.newHashMap();
        if (CollectionUtils.isEmpty(taskList)) {
            return respDtoMap;
        }
        List<Long> taskIds = taskList.stream().map(a -> a.getId()).collect(Collectors.toList());

        List<MessageGroupSendDetail> notStartDetails = groupSendDetailMapper.queryNotStartTaskDetailsByTaskId(taskIds);

        Map<Long, Set<String>> taskId2SendPair = notStartDetails.stream()
                .collect(
                        Collectors.groupingBy(a -> a.getTaskId(),
                                Collectors.mapping(a -> StringUtils.join(new String[]{a.getSendWeworkNum(), a.getReceiveId()}, "##"), Collectors.toSet())));
        Map<Long, MsgGroupSendTaskProcessRespDto> taskId2Dto = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(taskIds)) {
            List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(taskIds, null, null);
            taskId2Dto = id2StatusCounts.stream().collect(Collectors.toMap(Id2StatusCount::getId, a -> {
                MsgGroupSendTaskProcessRespDto dto = new MsgGroupSendTaskProcessRespDto();
                dto.setTobeSendTaskNum(a.getTobeSendCount());
                dto.setExpireTaskNum(a.getExpireCount());
                dto.setAlreadySendTaskNum(a.getFinishedCount());
                dto.calAllTaskNumAndComplateTaskNum();
                return dto;
            }));
        }
        for (MessageGroupSendTask task : taskList) {
            MsgGroupSendTaskProcessRespDto dto = null;
            if (task.getSendStatus() <= SendStatus.TO_BE_SEND.getValue()) {
                dto = taskId2Dto.get(task.getId());
                if (dto != null) {
                    // 待发送数为多选发送对中尚未生成明细的数量
                    Set<String> sendPair = multiSelectService.queryMultiSelectSendPair(task);
                    Set<String> oldSendPair = taskId2SendPair.getOrDefault(task.getId(), Sets.newHashSet());
                    Collection<String> unionSet = CollectionUtils.union(sendPair, oldSendPair);
                    Collection<String> notCreateSet = CollectionUtils.subtract(unionSet, oldSendPair);

                    dto.setTobeSendTaskNum(notCreateSet.size());
                    dto.calAllTaskNumAndComplateTaskNum();
                } else {
                    dto = new MsgGroupSendTaskProcessRespDto();
                    dto.setTobeSendTaskNum(task.getSendCount());
                    dto.calAllTaskNumAndComplateTaskNum();
                }
            } else {
                dto = taskId2Dto.get(task.getId());
            }
            respDtoMap.put(task.getNum(), dto);
        }
        return respDtoMap;
    }

    @Override
    public void statusExport(GroupSendDetailStatusReq req, HttpServletResponse response) throws IOException {
        List<GroupSendDetailStatusRespDto> statusRespDtos = taskStatus(req);

        statusRespDtos.stream().forEach(item -> {
            if (Objects.nonNull(item.getStatusValue())) {
                SendStatus type = SendStatus.getType(item.getStatusValue());
                List<Integer> failType = Lists.newArrayList(SendStatus.SEND_FAIL.getValue(), SendStatus.ALREADY_EXPIRE.getValue());
                if (failType.contains(type.getValue())) {
                    item.setStatusStr(SendStatus.SEND_FAIL.getDesc());
                }
                List<Integer> toBeSend = Lists.newArrayList(SendStatus.TO_BE_SEND.getValue(), SendStatus.TO_BE_SEND.getValue());
                if (toBeSend.contains(type.getValue())) {
                    item.setStatusStr(SendStatus.TO_BE_SEND.getDesc());
                }

            }
        });


        BackendExcelUtils.doListToExcel(response, statusRespDtos, buildExportHeader(), "群发详情", "群发详情");

    }

    private List<ExcelHeader> buildExportHeader() {
        List<ExcelHeader> headers = Lists.newArrayList();
        headers.add(new ExcelHeader("sendWeworkNickName", "发送方"));
        headers.add(new ExcelHeader("receiveName", "接收方"));
        headers.add(new ExcelHeader("sendTime", "可发送开始时间"));
        headers.add(new ExcelHeader("deadlineTime", "可发送截止时间"));
        headers.add(new ExcelHeader("sendCompleteTime", "实际发送时间"));
        headers.add(new ExcelHeader("statusStr", "消息发送状态"));
        headers.add(new ExcelHeader("remark", "失败原因"));
        return headers;

    }

    private GroupSendTaskListRespDto buildGroupSendTaskListRespDto(Map<Long, WeworkUserInfo> userId2EntityMap, MessageGroupSendTask task, MsgGroupSendTaskProcessRespDto dto, List<WeworkUserNameRespDto> list, Date finishTime, int stopSend) {
        GroupSendTaskListRespDto item = new GroupSendTaskListRespDto();
        item.setTaskNum(task.getNum());
        item.setFkTaskId(task.getFkTaskId());
        item.setSendStatus(SendStatus.getTypeForWeb(task.getSendStatus()).getValue());
        item.setSendTime(task.getSendTime());
        item.setSendType(task.getSendType());
        item.setFkType(task.getFkType());
        item.setContent(task.getContent());
        item.setDeadlineTime(task.getDeadline());
        item.setTaskName(task.getName());
        item.setTaskStatus(task.getTaskStatus());
        item.setQueryType(task.getQueryType());
        WeworkUserInfo userInfo = userId2EntityMap.get(task.getUpdateBy());
        item.setUpdatorName(userInfo != null ? userInfo.getNameFirst() : "");
        item.setUpdateTime(task.getUpdateTime());
        WeworkUserInfo creatorInfo = userId2EntityMap.get(task.getCreateBy());
        item.setCreatorName(creatorInfo != null ? creatorInfo.getNameFirst() : "");
        item.setCreateTime(task.getCreateTime());
        item.setTaskType(task.getTaskType());
        item.setProcessDto(dto);
        item.setWeworkUserList(list);
        item.setTaskId(task.getId());
        item.setFinishTime(finishTime);
        item.setStopSendStatus(stopSend);

        return item;
    }


    @Override
    public List<GroupSendDetailStatusRespDto> taskStatus(GroupSendDetailStatusReq req) {
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        log.info("taskStatus with req={},operatorId={}", req, currentUserInfo.getId());
        if (StringUtils.isBlank(req.getTaskNum())) {
            return Lists.newArrayList();
        }
        req.validate();

        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null || task.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务不存在");
        }
        Long existsDetailId = groupSendDetailMapper.existsTask(task.getId());
        List<GroupSendDetailStatusRespDto> result = Lists.newArrayList();
        if (task.getTaskType().equals(GroupSendTaskType.CLIENT.getValue())) {
            if (task.getSendStatus() < SendStatus.SENDING.getValue() && (Objects.isNull(req.getDetailStatus()) || req.getDetailStatus().equals(SendStatus.TO_BE_SEND.getValue()))) {
                return fillSendWeworkUserInfo(req, task, result);
            }
        }

        if (existsDetailId != null && task.getSendStatus() <= SendStatus.TO_BE_SEND.getValue() && !task.getTaskStatus().equals(GroupSendTaskType.CLIENT.getValue()) && req.getDetailStatus() != null) {
            //有detail且未开始
            if (req.getDetailStatus().equals(SendStatus.TO_BE_SEND.getValue())) {
                List<GroupSendDetailStatusRespDto> result1 = queryNotStartDetail(req, currentUserInfo, task, result);
                return result1 != null ? result1 : result;
            } else if (req.getDetailStatus().equals(SendStatus.ALREADY_SEND.getValue())) {
                // 已发送状态
                queryDetail(req, task, result);
                return result;
            }
            return result;
        } else if (existsDetailId == null && task.getSendStatus() <= SendStatus.TO_BE_SEND.getValue() && !task.getTaskStatus().equals(GroupSendTaskType.CLIENT.getValue())) {
            //无detail且未开始
            if (task.getFkType().equals(GroupSendFkType.UN_ARRIVE_MEETING.getType())) {
                return Lists.newArrayList();
            }
            List<GroupSendDetailStatusRespDto> result1 = queryNotStartDetail(req, currentUserInfo, task, result);
            if (result1 != null) {
                return result1;
            }
        }
        queryDetail(req, task, result);
        return result;
    }

}
