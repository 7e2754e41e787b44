package com.syrizo.scrm.groupsend.service.impl;

import cn.mirevo.wework.sdk.api.external.MassMsgPushClient;
import cn.mirevo.wework.sdk.entity.ErrorCode;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.DeptModMsgType;
import com.syrizo.scrm.common.enums.GroupSendContactStatus;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.dto.DepartmentModMsg;
import com.syrizo.scrm.common.service.dto.UserModDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendWeworkMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkGroupMsgResultMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.IdReq;
import com.syrizo.scrm.groupsend.dto.response.ChatroomGroupSendStatisticRespDto;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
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
    private OrgService orgService;

    @Autowired
    private MessageGroupSendWeworkMapper grouSendWeworkMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private WeworkGroupMsgResultMapper weworkGroupMsgResultMapper;
    @Resource
    private WeworkChatRoomMapper weworkChatRoomMapper;
    @Autowired
    private MassMsgPushClient massMsgPushClient;

    @Autowired
    private GroupSendService self;


    @Override
    public void refreshGroupSendByNodeIds(DepartmentModMsg dto) {
        log.info("refreshGroupSendByNodeIds with dto={}", dto);
        // Any exception thrown here, including one from a handler, is only logged and is never
        // passed back to the message consumer.
        try {
            // 根据消息类型进行对应处理
            DeptModMsgType msgType = DeptModMsgType.get(dto.getMsgType());
            if (msgType == null) {
                log.warn("refreshGroupSendByNodeIds msgType={} not support", dto.getMsgType());
                return;
            }
            // 需更新的群发任务的请求和任务映射
            Map<AddOrModReq, MessageGroupSendTask> req2Task = Maps.newHashMap();
            switch (msgType) {
                // 添加成员
                case CREATE_USER:
                    handleCreateUser(dto, req2Task);
                    break;
                // 更新成员(部门变化)
                case UPDATE_USER:
                    handleUpdateUser(dto, req2Task);
                    break;
                // 删除成员
                case DELETE_USER:
                    handleDeleteUser(dto, req2Task);
                    break;
                // 删除部门
                case DELETE_DEPT:
                    if (CollectionUtils.isEmpty(dto.getDelDeptIds())) {
                        log.info("handleDeptDel: delDeptIds为空，bizId:{}", dto.getBizId());
                        return;
                    }
                    // A true result means there is nothing to refresh: no parent org ids, or no
                    // users in the message. In that case the method returns without replaying
                    // anything.
                    if (handleDeleteDept(dto, req2Task)) return;
                    break;
                default:
                    log.info("refreshGroupSendByNodeIds msgType={} not support", msgType.getDesc());
                    break;
            }
            // Each collected request is replayed through addOrModGroupSend one at a time; a
            // failure on one task is logged and does not stop the remaining tasks.
            req2Task.forEach((addOrModReq, groupSendTask) -> {
                try {
                    //设置操作人
                    CurrentUserInfo currentUserInfo = new CurrentUserInfo();
                    //后台更新任务
                    currentUserInfo.setId(-1L);
                    // The operator is rebuilt from the task's own bizId and corpId so that
                    // addOrModGroupSend runs under the tenant that owns the task, not under
                    // whoever sent the message.
                    currentUserInfo.setBizId(groupSendTask.getBizId());
                    currentUserInfo.setCorpId(groupSendTask.getCorpId());
                    LoginUtils.setCurrentUser(currentUserInfo);

                    // The call goes through the injected self reference instead of this, so it
                    // passes through the Spring proxy and keeps any behaviour that the proxy adds
                    // to addOrModGroupSend.
                    self.addOrModGroupSend(addOrModReq);
                } catch (Exception e) {
                    log.error("update groupsend with error, req={}", addOrModReq, e);
                }
            });
        } catch (Exception e) {
            log.error("onDepartmentMod error", e);
        }
    }

    @Override
    public ChatroomGroupSendStatisticRespDto chatroomGroupSendStatistic(String taskNum) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("chatroomGroupSendStatistic,operatorId::{},taskNum::{}", userInfo.getId(), taskNum);
        MessageGroupSendTask msgGroupSendTask = groupSendTaskMapper.queryByTaskNum(taskNum);
        // A task belonging to another bizId is rejected with the same error as a missing task.
        if (msgGroupSendTask == null || !Objects.equals(msgGroupSendTask.getBizId(), userInfo.getBizId())) {
            log.info("根据taskNum:{}未查询到群发任务", taskNum);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
        }
        // Only QYAPI tasks have chatroom statistics. For any other type the method returns null,
        // not an empty DTO.
        if (GroupSendTaskType.QYAPI.getValue() != msgGroupSendTask.getTaskType()) {
            return null;
        }
        ChatroomGroupSendStatisticRespDto respDto = new ChatroomGroupSendStatisticRespDto();
        //查询群发人员
        Map<String, Integer> weworkuserNum2SendStatusMap = grouSendWeworkMapper.querySendWeworkNumSendStatusByTaskId(msgGroupSendTask.getId());
        if (MapUtils.isEmpty(weworkuserNum2SendStatusMap)) {
            log.warn("根据群发任务id:{}未查询到群发成员", msgGroupSendTask.getId());
            //返回给前端，群发成员数量为0，群发群数量为0
            return respDto;
        }
        //查询群发人员的userId
        Map<String, String> weworkUserIds = weworkUserMapper
                .queryWeworkUserIdMapByNums(weworkuserNum2SendStatusMap.keySet());
        //已群发人员id 和 待群发人员id
        Set<String> sendWeworkUserIds = Sets.newHashSet();
        Set<String> notSendWeworkUserIds = Sets.newHashSet();
        for (Map.Entry<String, Integer> entry : weworkuserNum2SendStatusMap.entrySet()) {
            // Send status is compared with == on a boxed Integer. Statuses other than TO_BE_SEND
            // and ALREADY_SEND are left out of both sets.
            if (entry.getValue() == SendStatus.TO_BE_SEND.getValue()) {
                // A num with no matching user id adds null to the set, and null then counts as one
                // owner.
                notSendWeworkUserIds.add(weworkUserIds.get(entry.getKey()));
            } else if (entry.getValue() == SendStatus.ALREADY_SEND.getValue()) {
                sendWeworkUserIds.add(weworkUserIds.get(entry.getKey()));
            }
        }
        // 群送达数量
        int deliveredChatroomCount = 0;
        // 群未送达数量
        int notDeliveredChatroomCount = 0;
        // 查询未群发人员对应的群id个数
        if (CollectionUtils.isNotEmpty(notSendWeworkUserIds)) {
            // For owners that have not sent yet, every chatroom they own counts as not delivered.
            notDeliveredChatroomCount = weworkChatRoomMapper.selectCountByCorpIdAndOwners(userInfo.getCorpId(), notSendWeworkUserIds);
        }
        //根据群发任务id查询对应的msgId
        Set<String> msgIds = groupSendDetailMapper.queryMsgIdsByTaskId(msgGroupSendTask.getId());
        // Delivery results need both recorded msgIds and owners who have sent. Without them,
        // delivered stays 0 and not delivered holds only the unsent owners' rooms.
        if (CollectionUtils.isNotEmpty(msgIds) && CollectionUtils.isNotEmpty(sendWeworkUserIds)) {
            // 获取已群发人员对应的群id个数
            deliveredChatroomCount = weworkGroupMsgResultMapper.selectCountByMsgIdsAndStatus(userInfo.getCorpId(),
                    msgIds, sendWeworkUserIds, Collections.singletonList(GroupSendContactStatus.SENT.getValue()));
            // Rooms of sent owners whose result status is in NOT_DELIVERED_CONTACT_STATUS are
            // added to the count of rooms owned by unsent owners. For example, 4 + 2 gives 6.
            notDeliveredChatroomCount = notDeliveredChatroomCount
                    + weworkGroupMsgResultMapper.selectCountByMsgIdsAndStatus(userInfo.getCorpId(),
                    msgIds, sendWeworkUserIds, NOT_DELIVERED_CONTACT_STATUS);
        }

        respDto.setSendOwnerCount(CollectionUtils.isNotEmpty(sendWeworkUserIds) ? sendWeworkUserIds.size() : 0);
        respDto.setNotSendOwnerCount(CollectionUtils.isNotEmpty(notSendWeworkUserIds) ? notSendWeworkUserIds.size() : 0);
        respDto.setDeliveredChatroomCount(deliveredChatroomCount);
        respDto.setNotDeliveredChatroomCount(notDeliveredChatroomCount);
        return respDto;
    }

    // 处理部门删除
    private boolean handleDeleteDept(DepartmentModMsg dto, Map<AddOrModReq, MessageGroupSendTask> req2Task) {
        // The deleted department ids are mapped to parent org ids before they are compared with
        // the node ids saved in each task.
        Set<Long> delParentOrgIds = orgService.toParentOrgIds(dto.getBizId(), Sets.newHashSet(dto.getDelDeptIds()));
        if (CollectionUtils.isEmpty(delParentOrgIds)) {
            return true;
        }
        List<MessageGroupSendTask> list = groupSendTaskMapper.queryNotSendOrSending();
        log.info("queryNotSendOrSending with need check groupsend size={}", CollectionUtils.size(list));
        if (CollectionUtils.isEmpty(dto.getUserList())) {
            return true;
        }
        // Each task is tested once per user even though the test ignores userModDto. With N users
        // and M tasks the JSON is parsed N×M times, for example 3 users × 10 tasks gives 30
        // parses.
        for (UserModDto userModDto : dto.getUserList()) {
            for (MessageGroupSendTask groupSendTask : list) {
                AddOrModReq addOrModReq = JSON.parseObject(groupSendTask.getParamsJson(), AddOrModReq.class);
                // setTaskNum runs before the null check that follows it. If the JSON is the
                // literal "null", parseObject returns null and this line throws.
                addOrModReq.setTaskNum(groupSendTask.getNum());
                // 群发任务中没有节点
                if (Objects.isNull(addOrModReq) || Objects.isNull(addOrModReq.getGroupsendContact())
                        || CollectionUtils.isEmpty(addOrModReq.getGroupsendContact().getNodeIds())) {
                    continue;
                }
                // 交集
                if (CollectionUtils.isNotEmpty(
                        CollectionUtils.intersection(delParentOrgIds, addOrModReq.getGroupsendContact().getNodeIds()))) {
                    // A task is selected when any of its node ids is among the deleted parents.
                    // For example, delParentOrgIds {5,7} and nodeIds {7,9} intersect on 7.
                    req2Task.put(addOrModReq, groupSendTask);
                    continue;
                }
                log.info("group send task nodeIds not found, req={}", addOrModReq);
            }
        }
        return false;
    }

    // 处理删除用户的群发任务
    private void handleDeleteUser(DepartmentModMsg dto, Map<AddOrModReq, MessageGroupSendTask> req2Task) {
        // A userList of null would throw here. That exception is absorbed by the outer catch.
        List<String> weworkUserNums = Lists.newArrayList();
        for (UserModDto userModDto : dto.getUserList()) {
            weworkUserNums.add(userModDto.getWeworkUserNum());
        }
        // select 待排队或排队中的群发任务，以成员为维度取
        Map<String, List<Long>> sendWeworkNum2TaskIds =
                groupSendTaskMapper.queryNotSendOrSendingTaskByWeworkUserNum(weworkUserNums);
        log.info("queryNotSendOrSendingTaskByWeworkUserNum with need check groupsend size={}",
                CollectionUtils.size(sendWeworkNum2TaskIds));
        // Every pending task that includes a deleted member is refreshed unconditionally, with no
        // node check, so the member's removal is taken into account.
        sendWeworkNum2TaskIds.forEach((sendWeworkNum, taskIds) -> {
            for (Long taskId : taskIds) {
                MessageGroupSendTask groupSendTask = groupSendTaskMapper.selectByPrimaryKey(taskId);
                AddOrModReq addOrModReq = JSON.parseObject(groupSendTask.getParamsJson(), AddOrModReq.class);
                addOrModReq.setTaskNum(groupSendTask.getNum());
                req2Task.put(addOrModReq, groupSendTask);
            }
        });
    }

    // 处理更新用户的群发任务
    private void handleUpdateUser(DepartmentModMsg dto, Map<AddOrModReq, MessageGroupSendTask> req2Task) {
        List<MessageGroupSendTask> list = Lists.newArrayList();
        if (Objects.isNull(dto) || CollectionUtils.isEmpty(dto.getUserList())) {
            return;
        }
        for (UserModDto userModDto : dto.getUserList()) {
            if (CollectionUtils.isNotEmpty(userModDto.getAddDeptIds())) {
                // Pending tasks are loaded lazily, only once, and only when at least one user
                // gained departments. A query that returns an empty list runs again for the next
                // such user.
                if (CollectionUtils.isEmpty(list)) {
                    // select 排队中的群发任务
                    list = groupSendTaskMapper.queryNotSendOrSending();
                }
                log.info("queryNotSendOrSending with need check groupsend size={}", CollectionUtils.size(list));
                for (MessageGroupSendTask groupSendTask : list) {
                    AddOrModReq addOrModReq = JSON.parseObject(groupSendTask.getParamsJson(), AddOrModReq.class);
                    addOrModReq.setTaskNum(groupSendTask.getNum());
                    if (Objects.isNull(addOrModReq) || Objects.isNull(addOrModReq.getGroupsendContact())
                            || CollectionUtils.isEmpty(addOrModReq.getGroupsendContact().getNodeIds())
                            || Objects.isNull(userModDto) || Objects.isNull(userModDto.getParentNodeIds())) {
                        continue;
                    }
                    // 交集不为空，节点被选择了
                    if (CollectionUtils.isNotEmpty(CollectionUtils.intersection(userModDto.getParentNodeIds(),
                            addOrModReq.getGroupsendContact().getNodeIds()))) {
                        req2Task.put(addOrModReq, groupSendTask);
                        continue;
                    }
                    log.info("group send task nodeIds not found, req={}", addOrModReq);
                }
            }
            if (CollectionUtils.isNotEmpty(userModDto.getDelDeptIds())) {
                List<String> weworkUserNums = Lists.newArrayList();
                // The map holds only this one user. The lookup further down by sendWeworkNum
                // returns null if the mapper keys its result differently.
                Map<String, List<Long>> weworkUserNum2NodeIds = Maps.newHashMap();
                weworkUserNums.add(userModDto.getWeworkUserNum());
                weworkUserNum2NodeIds.put(userModDto.getWeworkUserNum(), userModDto.getParentNodeIds());
                // select 待排队或排队中的群发任务，以成员为维度取
                Map<String, List<Long>> sendWeworkNum2TaskIds =
                        groupSendTaskMapper.queryNotSendOrSendingTaskByWeworkUserNum(weworkUserNums);
                log.info("queryNotSendOrSendingTaskByWeworkUserNum with need check groupsend size={}",
                        CollectionUtils.size(sendWeworkNum2TaskIds));
                sendWeworkNum2TaskIds.forEach((sendWeworkNum, taskIds) -> {
                    for (Long taskId : taskIds) {
                        MessageGroupSendTask groupSendTask = groupSendTaskMapper.selectByPrimaryKey(taskId);
                        AddOrModReq addOrModReq =
                                JSON.parseObject(groupSendTask.getParamsJson(), AddOrModReq.class);
                        addOrModReq.setTaskNum(groupSendTask.getNum());
                        if (Objects.isNull(addOrModReq) || Objects.isNull(addOrModReq.getGroupsendContact())
                                || CollectionUtils.isEmpty(addOrModReq.getGroupsendContact().getNodeIds())) {
                            continue;
                        }
                        // 节点是群发任务的子节点，但不属于新部门的子节点
                        if (CollectionUtils.isEmpty(CollectionUtils.intersection(
                                weworkUserNum2NodeIds.get(sendWeworkNum), addOrModReq.getGroupsendContact().getNodeIds()))) {
                            req2Task.put(addOrModReq, groupSendTask);
                        }
                    }
                });
            }
        }
    }

    // 处理创建用户的群发任务
    private void handleCreateUser(DepartmentModMsg dto, Map<AddOrModReq, MessageGroupSendTask> req2Task) {
        // select 排队中的群发任务
        List<MessageGroupSendTask> list = groupSendTaskMapper.queryNotSendOrSending();
        log.info("queryNotSendOrSending with need check groupsend size={}", CollectionUtils.size(list));
        if (CollectionUtils.isEmpty(dto.getUserList())) {
            return;
        }
        for (UserModDto userModDto : dto.getUserList()) {
            for (MessageGroupSendTask groupSendTask : list) {
                AddOrModReq addOrModReq = JSON.parseObject(groupSendTask.getParamsJson(), AddOrModReq.class);
                addOrModReq.setTaskNum(groupSendTask.getNum());
                // 群发任务中没有节点
                if (Objects.isNull(addOrModReq) || Objects.isNull(addOrModReq.getGroupsendContact())
                        || CollectionUtils.isEmpty(addOrModReq.getGroupsendContact().getNodeIds())) {
                    continue;
                }
                // 交集不为空，节点被选择了
                if (CollectionUtils.isNotEmpty(CollectionUtils.intersection(userModDto.getParentNodeIds(),
                        addOrModReq.getGroupsendContact().getNodeIds()))) {
                    req2Task.put(addOrModReq, groupSendTask);
                    continue;
                }
                log.info("group send task nodeIds not found, req={}", addOrModReq);
            }
        }
    }

    @Override
    public void stopSend(IdReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("stopSend with req={},operatorId={}", req, currentUserInfo.getId());
        req.validate();
        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        // A task with a null isDeleted is treated as missing. Note that the value of isDeleted
        // itself is not checked.
        if (Objects.isNull(task) || task.getIsDeleted() == null) {
            log.info("stopSend query task is empty");
            return;
        }
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        // A task of another tenant is ignored silently rather than rejected.
        if (!Objects.equals(task.getBizId(), bizId)) {
            log.info("stopSend query task is empty");
            return;
        }
        // 非企业群发不处理
        if (task.getTaskType() != GroupSendTaskType.QYAPI.getValue()) {
            log.info("stopSend task is not QYAPI, taskId: {}", task.getId());
            return;
        }
        List<MessageGroupSendDetail> sendDetails = groupSendDetailMapper.getByTaskId(bizId, task.getId());
        if (CollectionUtils.isEmpty(sendDetails)) {
            log.info("stopSend query task details is empty");
            return;
        }
        Set<String> msgIds =
                sendDetails.stream().map(MessageGroupSendDetail::getMsgId).collect(Collectors.toSet());
        log.info("stopSend msgIds: {}", msgIds);
        for (String msgId : msgIds) {
            try {
                ErrorCode errorCode = massMsgPushClient.recallMsg(corpId, msgId);
                log.info("stopSend recall msgId: {}, result code: {}, msg: {}", msgId, errorCode.getErrCode(),
                        errorCode.getErrMsg());
                // Detail rows move to STOP_SEND only when the recall returns errcode 0. Failed
                // recalls keep their status.
                if (errorCode.getErrCode() == 0) {
                    groupSendDetailMapper.updateSendDetailStatus(
                            bizId, task.getId(), msgId, null, GroupSendContactStatus.STOP_SEND.getDesc(),
                            GroupSendContactStatus.STOP_SEND.getValue(), currentUserInfo.getId());
                }
            } catch (Exception e) {
                log.error("stopSend recallMsg error, msgId: {}", msgId, e);
            }
        }
        // The task is marked SEND_FAIL after the loop whatever each recall returned, even if every
        // recall failed.
        groupSendTaskMapper.updateSendStatus(Lists.newArrayList(task.getId()), SendStatus.SEND_FAIL.getValue());
    }
}
