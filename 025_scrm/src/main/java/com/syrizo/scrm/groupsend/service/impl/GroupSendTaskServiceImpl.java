/*
 * Keeps group-send tasks and their per-recipient detail rows in step with scheduling, enable and
 * disable actions, expiry, and the SOP records some tasks belong to. The scheduled `taskStart`
 * picks tasks due within the next minute and hands each to `GroupSendWrapService`. A wrapped
 * response carrying an op type is published to a Kafka topic. The
 * `generateGroupSendDetailAndUpdate` overloads build detail rows by task type and insert them in
 * batches of 50, after filling encrypted meeting parameters. They then call `updateGroupSendTask`,
 * which writes the count and status and re-derives SOP status. Disabling records a Redis hash
 * entry for the task before asking the remote operate service to cancel; enabling removes it again
 * for VIP task types.
 */
package com.syrizo.scrm.groupsend.service.impl;

import cn.mirevo.link.common_dto.dto.BaseResponse;
import cn.mirevo.link.common_dto.dto.ResponseCodeType;
import cn.mirevo.link.common_dto.enums.LinkOpType;
import cn.mirevo.link.service.OperateService;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendSource;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.QueryType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.enums.TaskStatus;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.service.ParamEncryService;
import com.syrizo.scrm.common.service.SopTaskStatusService;
import com.syrizo.scrm.common.service.dto.GroupSendEntity;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.service.dto.SelectedChatroom2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.resp.MeetingEncryRespDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.common.utils.KafkaClientUtils;
import com.syrizo.scrm.dal.groupsend.dto.FkTaskId2TaskStatusCountDto;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount2Dto;
import com.syrizo.scrm.dal.groupsend.dto.MinMaxDateDto;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSopMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.WeworkUserSendTargetPair;
import com.syrizo.scrm.groupsend.dto.request.AddOrModInnerGroupSendReq;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.UpdateGroupSendReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendWrapResp;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchChatroomRespDto;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.GroupSendTaskService;
import com.syrizo.scrm.groupsend.service.GroupSendWrapService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.service.MeetingCusParamEncryRelService;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every status change on a task that is linked to an SOP is followed by a recount of the SOP's
 * aggregate status, through `updateTaskStatusSop` or `updateSendStatusSop`. Detail rows are
 * created with -1 as creator and updater.
 */
@Service
public class GroupSendTaskServiceImpl implements GroupSendTaskService {

    private final static Logger log = LoggerFactory.getLogger(GroupSendTaskServiceImpl.class);

    @Autowired
    private MessageGroupSendTaskMapper groupSendTaskMapper;

    @Autowired
    private MessageGroupSopMapper sopMapper;

    @Autowired
    private MessageGroupSendDetailMapper groupSendDetailMapper;

    @Autowired
    private MultiSelectService multiSelectService;

    @Autowired
    private KafkaClientUtils kafkaClientUtils;

    /**
     * Kafka topic that `sendMessageToKafka` publishes `GroupSendEntity` JSON to.
     */
    @Value("${kafka.topic.meeting_group_send}")
    private String meetingGroupSendTopic;

    @Autowired
    private GroupSendWrapService groupSendWrapService;

    @Autowired
    private ParamEncryService paramEncryService;

    @Autowired
    private GroupSendService groupSendService;

    @Resource
    private MeetingCusParamEncryRelService meetingCusParamEncryRelService;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    /**
     * Not required, so Spring leaves this null when no `OperateService` bean exists;
     * `cancelWaitingMessageSend` calls `cancelTask` on it.
     */
    @Autowired(required = false)
    private OperateService operateService;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Name of the Redis hash whose field is a task id and whose value is "min:max" detail creation
     * times in epoch milliseconds. `cancelWaitingMessageSend` writes the field before cancelling
     * and deletes it if cancelling fails; `enableTask` deletes it for VIP task types.
     */
    @Autowired
    private String getGroupSendTaskKey;

    /**
     * Receives a FAIL run-status message for every system detail that `expireSystemGroupSend`
     * marks as expired.
     */
    @Autowired
    private SopTaskStatusService sopTaskStatusService;

    /**
     * 更新群发任务，有操作类型时推送消息到kafka
     * @param req
     */
    @Override
    public void updateWithOutParam(UpdateGroupSendReq req) {
        // The wrap service performs the update and returns null or a response without an op type
        // when no event needs publishing.
        GroupSendWrapResp resp = groupSendWrapService.updateWithOutParam(req);
        if (resp != null && resp.getOpType() != null) {
            sendMessageToKafka(resp.getTask(), resp.getOpType(), resp.isCreateByMeeting());
        }
    }

    /**
     * Publishes a task event only for tasks linked to another entity: a non-null `fkTaskId` and a
     * non-null, non-zero `fkType`. Any failure, from JSON writing or from sending, is logged and
     * swallowed, so a caller's database work is not rolled back because publishing failed.
     */
    private void sendMessageToKafka(MessageGroupSendTask task, int opType, boolean isCreateByMeeting) {
        if (task.getFkTaskId() == null || task.getFkType() == null || task.getFkType() == 0) {
            return;
        }
        try {
            GroupSendEntity entity = new GroupSendEntity();
            entity.setBizId(task.getBizId());
            entity.setCorpId(task.getCorpId());
            entity.setFkId(String.valueOf(task.getFkTaskId()));
            entity.setFkType(task.getFkType());
            entity.setTaskNum(task.getNum());
            entity.setTaskId(task.getId());
            entity.setOpType(opType);
            entity.setCreateByMeeting(isCreateByMeeting);
            log.info("push to kafka with groupsend entity={}", JSON.toJSONString(entity));
            // The task number is passed as the message key argument, with the Jackson-serialized
            // entity as the value; the log line above uses fastjson only for display.
            kafkaClientUtils.sendMessage(meetingGroupSendTopic, task.getNum(), JacksonUtils.getInstance().writeValueAsString(entity));
        } catch (Exception e) {
            log.error("sendMessage to {} with error", meetingGroupSendTopic, e);
        }
    }

    /**
     * 更新任务信息
     * @param req
     * @param groupSendTask
     * @param operatorId
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateGroupSend(AddOrModReq req, MessageGroupSendTask groupSendTask, Long operatorId) {
        log.info("updateGroupSend with req={},groupSendTask={},operatorId={}", req, groupSendTask, operatorId);
        groupSendTask.setSendTime(req.getSendTime());
        groupSendTask.setDeadline(req.getDeadlineTime());
        groupSendTask.setUpdateBy(operatorId);
        groupSendTask.setName(req.getTaskName());
        groupSendTask.setTimeoutGap(req.getChangeTimeoutGap());
        groupSendTask.setAutoChangeTaskType(req.getAutoChangeTaskType());
        // If serialization fails, the task keeps its previous content and paramsJson, and the
        // update below still runs with the other copied fields.
        try {
            groupSendTask.setContent(JacksonUtils.getInstance().writeValueAsString(req.getContentList()));
            groupSendTask.setParamsJson(JacksonUtils.getInstance().writeValueAsString(req));
        } catch (JsonProcessingException e) {
            log.error("保存json失败", e);
        }
        // Null count and status leave `sendCount` and `sendStatus` unchanged, but
        // `updateGroupSendTask` still stamps the update time and re-syncs SOP status for
        // SOP-linked tasks.
        updateGroupSendTask(groupSendTask, null, null);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void disableTask(String taskNum, Long operatorId) {
        // The order matters. The status is set to BANED before the SOP recount so the count sees
        // this task as disabled. Unfinished details are failed next, and only then is the remote
        // cancel requested. If cancelling throws, the task status is written back to NORMAL and
        // the exception is rethrown, which rolls back the transaction's writes because
        // `rollbackFor` is `Exception`.
        log.info("disableTask with taskNum={},operatorId={}", taskNum, operatorId);
        groupSendTaskMapper.updateTaskStatus(taskNum, TaskStatus.BANED.getValue(), operatorId);
        //获取当前任务
        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(taskNum);
        if (task.getFkType().equals(GroupSendFkType.SOP.getType())) {
            updateTaskStatusSop(task.getFkTaskId());
        }

        //被禁用任务未完成的明细置为失败
        List<MessageGroupSendDetail> details = groupSendDetailMapper.queryDetailListByTaskIdAndStatus(task.getId(), Sets.newHashSet(SendStatus.TO_BE_QUERY.getValue(), SendStatus.TO_BE_SEND.getValue(), SendStatus.SENDING.getValue()));
        if (CollectionUtils.isNotEmpty(details)) {
            List<Long> detailIds = details.stream().map(MessageGroupSendDetail::getId).collect(Collectors.toList());
            // All matching ids go in a single update call, with a fixed disable reason as the
            // failure text.
            groupSendDetailMapper.updateStatusAndSendTimeWhenFailByIds(detailIds, SendStatus.SEND_FAIL.getValue(), "禁用任务");
        }

        try {
            cancelWaitingMessageSend(task.getId());
        } catch (Exception e) {
            log.error("notice cancel waiting messageSend error", e);
            groupSendTaskMapper.updateTaskStatus(task.getNum(), TaskStatus.NORMAL.getValue(), operatorId);
            throw e;
        }
    }

    /**
     * Returns at once for a null task id, and also when the task has no details (no max creation
     * time), in which case the remote service is never called. Otherwise it stores the "min:max"
     * flag in Redis and asks the operate service to cancel the task's BATCHPUSH work. SUCCESS and
     * REQUEST_PARAM_NOT_INVALID (task unknown remotely) both count as done. Any other code raises
     * a `BusinessException`, and every failure removes the Redis flag before rethrowing.
     */
    public void cancelWaitingMessageSend(Long taskId){
        if(taskId == null){
            return;
        }
        StopWatchDto timer = new StopWatchDto("cancelWaitingMessageSend",true,log);
        timer.start("queryMinMaxCreateTime");
        MinMaxDateDto minMaxDateDto = groupSendDetailMapper.queryMinMaxCreateTime(taskId);
        timer.stop();
        if(minMaxDateDto == null || minMaxDateDto.getMax() == null){
            log.info("queryMinMaxCreateTime with empty");
            timer.print();
            return;
        }
        timer.start("setRedisVariable");
        // For example, a min time of 1700000000000 ms and a max of 1700000500000 ms give the value
        // "1700000000000:1700000500000", stored under the task id as a string.
        String value = minMaxDateDto.getMin().getTime() + ":" + minMaxDateDto.getMax().getTime();
        redisTemplate.opsForHash().put(getGroupSendTaskKey, String.valueOf(taskId), value);
        log.info("up task and time in redis.taskId={},value={}", taskId,value);
        timer.stop();

        try{
            timer.start("cancelOperation");
            BaseResponse<?> baseResponse = operateService.cancelTask(taskId, LinkOpType.BATCHPUSH);

            log.info("cancelTask with taskId={},baseResponse={}", taskId, baseResponse);
            // BATCH_PUSH_CONCURRENT_MODIFY becomes a "robot busy, retry later" business error,
            // which `disableTask` turns into a status reset and rollback.
            if(baseResponse.getCode() == ResponseCodeType.SUCCESS.getCode()){
                log.info("success");
            } else if(baseResponse.getCode() == ResponseCodeType.BATCH_PUSH_CONCURRENT_MODIFY.getCode()){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "机器人业务正忙,请稍后再试");
            } else if(baseResponse.getCode() == ResponseCodeType.REQUEST_PARAM_NOT_INVALID.getCode()){
                // The Redis flag written above is left in place on this path; only the catch block
                // removes it.
                log.info("taskId 在link不存在,不用取消");
            } else {
                log.error("调用取消接口异常, 返回值为:{}", baseResponse);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务取消异常");
            }
        }catch (Exception e){
            log.error("cancelTask with error" ,e);
            // Removing the flag on failure keeps Redis consistent with the task, which
            // `disableTask` resets to NORMAL when this throws.
            redisTemplate.opsForHash().delete(getGroupSendTaskKey, String.valueOf(taskId));
            throw e;
        }finally {
            // The timer is stopped on every path, but `print` runs only when no exception escaped.
            timer.stop();
        }
        timer.print();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void enableTask(String taskNum, Long operatorId) {
        // Does nothing if the task number matches no task. For task types listed in
        // `GroupSendServiceImpl.vipGroupSend`, the Redis flag left by a disable-time cancel is
        // deleted first; the logged count is 0 when no flag existed. The task is then set to
        // NORMAL and its SOP status recomputed.
        log.info("enableTask with taskNum={},operatorId={}", taskNum, operatorId);
        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(taskNum);
        if(Objects.isNull(task)){
            return;
        }
        if (GroupSendServiceImpl.vipGroupSend.contains(task.getTaskType())) {
            Long count = redisTemplate.opsForHash().delete(getGroupSendTaskKey, String.valueOf(task.getId()));
            log.info("remove groupSendTaskKey flag, count={}", count);
        }
        groupSendTaskMapper.updateTaskStatus(taskNum, TaskStatus.NORMAL.getValue(), operatorId);
        // The SOP recount runs after the status update, so this task already counts as enabled.
        if (task.getFkType().equals(GroupSendFkType.SOP.getType())) {
            updateTaskStatusSop(task.getFkTaskId());
        }
    }

    /**
     * 将需要生成明细的任务生成明细数据
     */
    @Override
    public void taskStart() {
        log.info("groupSend taskSend start");
        // The cutoff is the current time plus 60 seconds, so tasks due within the next minute are
        // also passed to `queryStartTask`.
        Date now = new Date();
        now = DateUtils.addSeconds(now, 60);
        List<MessageGroupSendTask> needStartGroupSendTasks = groupSendTaskMapper.queryStartTask(now);
        if (CollectionUtils.isEmpty(needStartGroupSendTasks)) {
            return;
        }
        List<Long> taskIds = needStartGroupSendTasks.stream().map(MessageGroupSendTask::getId).collect(Collectors.toList());

        log.info("ready to generate detail with taskIds={}", taskIds);
        for (MessageGroupSendTask task : needStartGroupSendTasks) {
            // Meeting-timeout tasks are skipped until the shifted time reaches their `sendTime`.
            // For example, at 10:00:00 the cutoff is 10:01:00: a `sendTime` of 10:02:00 is
            // skipped, while 10:00:40 is generated now.
            if (GroupSendFkType.UN_ARRIVE_MEETING.getType() == task.getFkType() &&
                now.before(task.getSendTime())) {
                log.info("超时未送达任务：num:{} 现在还未到触发时间，等待触发时间再生成detail: sendTime:{} ", task.getNum(), DateUtil.dateToDateString(task.getSendTime()));
                continue;
            }

            // The shifted time, not the real current time, is passed on to detail generation.
            GroupSendWrapResp resp = groupSendWrapService.warpGenerateDetail(task, now);
            // An event is sent only when the wrap service returned a task and an op type, and
            // never here for UN_ARRIVE_MEETING tasks.
            if (resp != null && resp.getOpType() != null && Objects.nonNull(resp.getTask())) {
                //超时未送达任务不在这里推送消息
                if (GroupSendFkType.UN_ARRIVE_MEETING.getType() != task.getFkType()) {
                    sendMessageToKafka(resp.getTask(), resp.getOpType(), resp.isCreateByMeeting());
                    log.info("sendMessageToKafka with param={}", JSON.toJSONString(resp));
                }
            }
        }
        log.info("groupSend taskSend end");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public GroupSendWrapResp generateGroupSendDetailAndUpdate(MessageGroupSendTask task, AddOrModReq req) {
        // Task types SIDEBAR, QYAPI and the three VIP types resolve recipients via
        // `calShouldSendDetails`. CLIENT gets one detail per sender, and any other type produces
        // no details. With no details, the task is closed as ALREADY_SEND with count 0, unless it
        // is a meeting-timeout task whose request asks not to update status. The returned response
        // always has op type 2; its flag is false when nothing was inserted and true otherwise.
        // The last field is true only when the request source is MEETING_SERVICE.
        log.info("generateGroupSendDetailAndUpdate with taskId={},req={}", task.getId(), req);
        List<MessageGroupSendDetail> details = Lists.newArrayList();
        switch (GroupSendTaskType.getType(task.getTaskType())) {
            case SIDEBAR:
            case QYAPI:
            case VIP_GROUP_SEND_CHATROOM:
            case VIP_GROUP_SEND_CUSTOMER:
            case VIP_GROUP_SEND_NOTICE: {
                calShouldSendDetails(task, req, details);
                break;
            }
            case CLIENT: {
                calClientSendDetails(task, req, details);
                break;
            }
            default:{
                break;
            }
        }
        log.info("generate taskDetail,taskId={},detailCount={}", task.getId(), details.size());
        if (CollectionUtils.isEmpty(details)) {
            //如果不存在发送明细，则认为本次任务执行完毕，更新状态
            //超时未送达任务且不需要更新任务状态时，不更新为执行完毕
            if (!(GroupSendFkType.UN_ARRIVE_MEETING.getType() == task.getFkType() && req.getNotUpdateTaskStatus())) {
                updateGroupSendTask(task, 0, SendStatus.ALREADY_SEND.getValue());
            }
            return new GroupSendWrapResp(task, 2, false,
               req.getSource() != null && req.getSource().equals(GroupSendSource.MEETING_SERVICE.getType()));
        }

        // For example, 120 details become batches of 50, 50 and 20. Each batch is encrypted by
        // `fillExtField` and inserted before the next batch is handled.
        List<List<MessageGroupSendDetail>> partition = Lists.partition(details, 50);
        for (List<MessageGroupSendDetail> messageGroupSendDetails : partition) {
            fillExtField(task, messageGroupSendDetails);
            groupSendDetailMapper.batchInsert(messageGroupSendDetails);
        }
        // The send count is the total detail count across all batches, and the status becomes
        // SENDING.
        updateGroupSendTask(task, details.size(), SendStatus.SENDING.getValue());
        return new GroupSendWrapResp(task, 2, true,
           req.getSource() != null && req.getSource().equals(GroupSendSource.MEETING_SERVICE.getType()));
    }

    /**
     * 已确认, 群发计算核对明今
     *
     * @param task
     * @param req
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void generateGroupSendDetailAndUpdate(MessageGroupSendTask task,
                                                 AddOrModInnerGroupSendReq req) {
        // Takes recipients as given in the request, not through multi-select searches. SIDEBAR and
        // VIP_GROUP_SEND_CUSTOMER build one detail per sender/target pair. QYAPI does the same
        // unless the receive type is CHATROOM, in which case it builds one placeholder detail per
        // sender, as CLIENT does. Other types build nothing. Unlike the other overload, it returns
        // nothing and never skips the status update when empty.
        log.info("generateGroupSendDetailAndUpdate2 with task={},req={}", task, req);
        List<MessageGroupSendDetail> details = Lists.newArrayList();
        switch (GroupSendTaskType.getType(task.getTaskType())) {
            case SIDEBAR:
                buildReceiveDetails(task, req, details);
                break;
            case QYAPI:
                // 判断群发类型是群还是单聊
                if (req.getReceiveType().equals(ReceiveType.CHATROOM.getType())){
                    buildClientGroupsendDetails(task, req, details);
                    break;
                }
                buildReceiveDetails(task, req, details);
                break;
            case VIP_GROUP_SEND_CUSTOMER:
                buildReceiveDetails(task, req, details);
                break;
            case CLIENT:
                buildClientGroupsendDetails(task, req, details);
                break;
            default:
                break;
        }
        log.info("generate taskDetail,taskId={},detailCount={}", task.getId(), details.size());
        if (CollectionUtils.isEmpty(details)) {
            //如果不存在发送明细，则认为本次任务执行完毕，更新状态
            updateGroupSendTask(task, 0, SendStatus.ALREADY_SEND.getValue());
        } else {
            // Uses the same 50-row batching and per-batch ext-field filling as the `AddOrModReq`
            // overload.
            List<List<MessageGroupSendDetail>> partition = Lists.partition(details, 50);
            for (List<MessageGroupSendDetail> messageGroupSendDetails : partition) {
                fillExtField(task, messageGroupSendDetails);
                groupSendDetailMapper.batchInsert(messageGroupSendDetails);
            }
            updateGroupSendTask(task, details.size(), SendStatus.SENDING.getValue());
        }
    }

    /**
     * Builds one detail per sender number in the request, each with the placeholder receiver
     * "emptyReceiverId". The receive type is CONTACT when the request's query type is CONTACT and
     * CHATROOM for any other value. One timestamp is shared by all rows.
     */
    private void calClientSendDetails(MessageGroupSendTask task, AddOrModReq req, List<MessageGroupSendDetail> details) {
        Date nowTime = new Date();
        for (String weworkUserNum : req.getWeworkUserNums()) {
            MessageGroupSendDetail detail = new MessageGroupSendDetail();
            detail.setCorpId(task.getCorpId());
            detail.setSendTime(task.getSendTime());
            detail.setBizId(task.getBizId());
            detail.setCreateBy(-1L);
            detail.setCreateTime(nowTime);
            // Meeting-linked details start with an empty ext field, which `fillExtField` then
            // overwrites per batch.
            if (task.getFkType() == GroupSendFkType.MEETING.getType()) {
                String param = "";
                detail.setExtField1(param);
            }
            // `fillExtField` treats this placeholder as a real receiver id, since it only maps
            // "${customstr}" to a null target.
            detail.setReceiveId("emptyReceiverId");
            if(req.getQueryType().equals(QueryType.CONTACT.getType())){
                detail.setReceiveType(ReceiveType.CONTACT.getType());
            } else {
                detail.setReceiveType(ReceiveType.CHATROOM.getType());
            }

            detail.setSendWeworkNum(weworkUserNum);
            detail.setStatus(SendStatus.TO_BE_SEND.getValue());
            detail.setTaskId(task.getId());
            detail.setUpdateBy(-1L);
            detail.setUpdateTime(nowTime);
            detail.setTaskType(task.getTaskType());
            detail.setDeadline(task.getDeadline());
            details.add(detail);
        }
    }

    /**
     * The switch follows the task's stored query type, while the recipient filters come from the
     * request. CONTACT and QRCODE rerun their search with the request id cleared. CHAT_ROOM runs
     * the chatroom search unless the request's task type is QYAPI. Detail rows and the task's
     * query request id are set only when a search returns a non-empty list, and any other query
     * type adds nothing.
     */
    private void calShouldSendDetails(MessageGroupSendTask task, AddOrModReq req, List<MessageGroupSendDetail> details) {
        switch (QueryType.getByType(task.getQueryType())) {
            case CONTACT: {
                //超时未送达任务直接使用请求中的接收对象，不使用筛选条件
                if (GroupSendFkType.UN_ARRIVE_MEETING.getType() == task.getFkType()) {
                    // The request's sender/contact pairs are wrapped in a fresh response object so
                    // the shared contact-detail builder can be reused without running a search.
                    MultiSearchContactResp contactResp = new MultiSearchContactResp();
                    contactResp.setList(req.getWeworkUserDtos());
                    buildContactDetails(task, details, contactResp);
                    task.setQueryRequestId(contactResp.getRequestId());
                    break;
                } else {
                    //新建群发时如果存在requestId ，则重新计算一次
                    req.getGroupsendContact().setRequestId(null);
                    MultiSearchContactResp contactResp = multiSelectService.multiSearchContact(req.getGroupsendContact(), true);
                    if (CollectionUtils.isNotEmpty(contactResp.getList())) {
                        buildContactDetails(task, details, contactResp);
                        task.setQueryRequestId(contactResp.getRequestId());
                    }
                    break;
                }
            }
            case CHAT_ROOM: {
                // 企业微信API群发按成员生成明细
                if (req.getTaskType().equals(GroupSendTaskType.QYAPI.getValue())){
                    calClientSendDetails(task, req, details);
                    task.setQueryRequestId(null);
                    break;
                }
                else {
                    MultiSearchChatroomRespDto chatroomResp = multiSelectService.multiSearchChatroom(req.getGroupsendChatRoom(), true);
                    if (CollectionUtils.isNotEmpty(chatroomResp.getList())) {
                        buildChatroomDetails(task, details, chatroomResp);
                        task.setQueryRequestId(chatroomResp.getRequestId());
                    }
                    break;
                }
            }
            case QRCODE: {
                // Clearing the request id on the QR-code filter has the same role as on the
                // contact filter above.
                req.getGroupsendQrCodeContact().setRequestId(null);
                MultiSearchContactResp qrContactResp = multiSelectService.multiSearchQrcode(req.getGroupsendQrCodeContact(), true);
                if (CollectionUtils.isNotEmpty(qrContactResp.getList())) {
                    buildContactDetails(task, details, qrContactResp);
                    task.setQueryRequestId(qrContactResp.getRequestId());
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateGroupSendTask(MessageGroupSendTask task, Integer sendCount, Integer sendStatus) {
        // A null `sendStatus` or `sendCount` leaves that field unchanged on the task object before
        // the selective update. For SOP-linked tasks, it then recomputes the SOP's send status
        // from all its tasks. A non-null count is also copied to the SOP, so inserting 120 details
        // writes 120 to both records.
        task.setUpdateTime(new Date());
        if (sendStatus != null) {
            task.setSendStatus(sendStatus);
        }
        if (sendCount != null) {
            task.setSendCount(sendCount);
        }
        groupSendTaskMapper.updateByPrimaryKeySelective(task);
        //更新sop对应的发送状态和发送数
        if (task.getFkType().equals(GroupSendFkType.SOP.getType())) {
            updateSendStatusSop(Lists.newArrayList(task.getId()));
            if (sendCount != null) {
                sopMapper.updateSendCount(task.getFkTaskId(), Long.valueOf(sendCount));
            }
        }
    }

    /**
     * 填充加密后参数
     *
     * @param task
     * @param details
     */
    private void fillExtField(MessageGroupSendTask task, List<MessageGroupSendDetail> details) {
        // Runs only for meeting-linked tasks and leaves other details untouched. It builds one
        // `MeetingParams` per detail, encrypts them in one batch, and records the results, where a
        // failure is only logged. It then maps each result back to its detail by a joined key. A
        // detail whose key has no result gets a null ext field. `Collectors.toMap` throws
        // `IllegalStateException` if two results produce the same key, which fails the surrounding
        // transaction.
        if (task.getFkType().equals(GroupSendFkType.MEETING.getType())) {
            List<MeetingParams> paramsList = details.stream().map(detail -> {
                if (task.getFkType().equals(GroupSendFkType.MEETING.getType())) {
                    String receiveId = null;
                    // A receiver id of "${customstr}" is sent as a null target id, and the map
                    // keys below turn a null target back into "${customstr}", so both sides meet
                    // on the same key.
                    if (!detail.getReceiveId().equals("${customstr}")) {
                        receiveId = detail.getReceiveId();
                    }
                    return new MeetingParams(task.getFkTaskId(), task.getNum(), detail.getSendWeworkNum(), receiveId, detail.getReceiveType(), 0L);
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            List<MeetingEncryRespDto> meetingEncryRespDtoList = paramEncryService.batchGenerateEncryMeetingParam(paramsList);

            // 新增加密参数db
            try {
                meetingCusParamEncryRelService.batchInsertWhenGroupTaskFillExtField(task.getBizId(), meetingEncryRespDtoList);
            } catch (Exception e) {
                log.error("fillExtField 插入meetingCusParamEncryRel异常", e);
            }

            // Keys are group-send number, meeting id, sender number and target id joined with
            // "$$". For example, task number T1, meeting 7, sender u1 and target c1 give
            // "T1$$7$$u1$$c1".
            Map<String, String> encryKey2Params = meetingEncryRespDtoList.stream().
                    collect(Collectors.toMap(encryResp -> StringUtils.join(new Object[]{
                                    encryResp.getGroupSendNum(), encryResp.getMeetingId(),
                                    encryResp.getWeworkUserNum(),
                                    encryResp.getTargetId() == null ? "${customstr}" : encryResp.getTargetId()
                            }, "$$")
                            , MeetingEncryRespDto::getEncryParam));

            for (MessageGroupSendDetail item : details) {
                // The detail-side key uses the task number and `fkTaskId` in the same positions,
                // so they must render to the same strings as the response's group-send number and
                // meeting id for a match.
                String key = StringUtils.join(new Object[]{task.getNum(), task.getFkTaskId(),
                        item.getSendWeworkNum(), item.getReceiveId() == null ?
                                "${customstr}" : item.getReceiveId()
                }, "$$");
                item.setExtField1(encryKey2Params.get(key));
            }
        }
    }

    /**
     * Builds one detail per chatroom/sender pair returned by the chatroom search, carrying both
     * string and digit ids for the chatroom and the sender.
     */
    private void buildChatroomDetails(MessageGroupSendTask task, List<MessageGroupSendDetail> details, MultiSearchChatroomRespDto chatroomResp) {
        for (SelectedChatroom2WeworkUserDto selectedChatroom2WeworkUserDto : chatroomResp.getList()) {
            Date nowTime = new Date();
            MessageGroupSendDetail item = new MessageGroupSendDetail();
            item.setCorpId(task.getCorpId());
            item.setSendTime(task.getSendTime());
            item.setBizId(task.getBizId());
            item.setCreateBy(-1L);
            item.setCreateTime(nowTime);
            if (task.getFkType() == 1) {
                item.setExtField1("");
            }
            item.setReceiveId(selectedChatroom2WeworkUserDto.getChatroomId());
            item.setReceiveDigitId(selectedChatroom2WeworkUserDto.getChatroomDigitId());
            item.setReceiveType(ReceiveType.CHATROOM.getType());
            item.setSendWeworkNum(selectedChatroom2WeworkUserDto.getWeworkNum());
            item.setUserDigitId(selectedChatroom2WeworkUserDto.getWeworkUserDigitId());

            item.setStatus(SendStatus.TO_BE_SEND.getValue());
            item.setTaskId(task.getId());
            item.setUpdateBy(-1L);
            item.setUpdateTime(nowTime);
            item.setTaskType(task.getTaskType());
            item.setDeadline(task.getDeadline());
            details.add(item);
        }
    }

    /**
     * 按客户列表构建单聊发送明细
     *
     * @param task
     * @param details
     * @param contactResp
     */
    private void buildContactDetails(MessageGroupSendTask task, List<MessageGroupSendDetail> details, MultiSearchContactResp contactResp) {
        // A null response or an empty list adds nothing. Otherwise it builds one CONTACT detail
        // per contact/sender pair, each with its own creation timestamp.
        log.info("buildContactDetails,task:{}", task.getId());
        if(Objects.isNull(contactResp)){
            return;
        }
        if(CollectionUtils.isEmpty(contactResp.getList())){
            return;
        }
        for (SelectedContact2WeworkUserDto selectedContact2WeworkUserDto : contactResp.getList()) {
            log.info("buildContactDetails,selectedContact2WeworkUserDto:{}", selectedContact2WeworkUserDto);
            Date nowTime = new Date();
            MessageGroupSendDetail item = new MessageGroupSendDetail();
            item.setCorpId(task.getCorpId());
            item.setSendTime(task.getSendTime());
            item.setBizId(task.getBizId());
            item.setCreateBy(-1L);
            item.setCreateTime(nowTime);
            if (task.getFkType() == GroupSendFkType.MEETING.getType()) {
                item.setExtField1("");
            }

            item.setReceiveId(selectedContact2WeworkUserDto.getContactId());
            item.setReceiveDigitId(selectedContact2WeworkUserDto.getContactDigitId());
            item.setReceiveType(ReceiveType.CONTACT.getType());
            item.setSendWeworkNum(selectedContact2WeworkUserDto.getWeworkNum());
            item.setUserDigitId(selectedContact2WeworkUserDto.getWeworkUserDigitId());
            item.setStatus(SendStatus.TO_BE_SEND.getValue());
            item.setTaskId(task.getId());
            item.setUpdateBy(-1L);
            item.setUpdateTime(nowTime);
            item.setDeadline(task.getDeadline());
            item.setTaskType(task.getTaskType());
            details.add(item);
        }
    }

    @Override
    public void taskExpire() {
        // Both steps share one `now`. Sidebar and client tasks are closed with their details
        // first, then system-send details expire one by one with SOP notices.
        log.info("groupSend taskExpire start");
        Date now = new Date();
        //侧边栏和客户端群发任务过期
        expireSidebarAndClientGroupSend(now);

        //系统群发明细过期
        expireSystemGroupSend(now);
        log.info("groupSend taskExpire end");
    }

    /**
     * 将过期的明细置为已过期，通知sop任务状态，然后更新任务状态
     */
    private void expireSystemGroupSend(Date now) {
        // The mapper returns expired detail id to task id. Ids are updated in batches of 100, so
        // 250 ids give batches of 100, 100 and 50. Every detail id gets a FAIL run-status message
        // tagged with its task. Finally the affected task ids, deduplicated through a set, have
        // their status recomputed by `GroupSendService`.
        Map<Long, Long> expireId2TaskId = groupSendDetailMapper.querySystemSendExpireIds(now);
        if (MapUtils.isNotEmpty(expireId2TaskId)) {
            log.info("expire systemSend count={}", expireId2TaskId.size());
            List<List<Long>> partition2 = Lists.partition(Lists.newArrayList(expireId2TaskId.keySet()), 100);
            for (List<Long> ids : partition2) {
                groupSendDetailMapper.updateStatusByIds(ids, SendStatus.ALREADY_EXPIRE.getValue(), SendStatus.ALREADY_EXPIRE.getDesc(), null, null);
                for (Long id : ids) {
                    Long taskId = expireId2TaskId.get(id);
                    sopTaskStatusService.sendSopTaskStatusMsg(taskId, id, SopTaskType.GROUP_SEND, null, TaskRunStatusEnum.FAIL.getStatus(), SendStatus.ALREADY_EXPIRE.getDesc(), null);
                }
            }
            Set<Long> needUpdateTaskIds = new HashSet<>(expireId2TaskId.values());
            groupSendService.updateTaskStatus(needUpdateTaskIds);
        }
    }

    /**
     * Returns true when no task has expired and false after expiring some. The tasks themselves
     * are marked ALREADY_SEND, not expired, and their SOP status is re-derived. Only their detail
     * rows are set to ALREADY_EXPIRE, in batches of 100.
     */
    private boolean expireSidebarAndClientGroupSend(Date now) {
        List<Long> expireTaskIds = groupSendTaskMapper.queryExpireTask(now,
                Lists.newArrayList(GroupSendTaskType.SIDEBAR.getValue(), GroupSendTaskType.CLIENT.getValue()));
        log.info("expire task count={}", expireTaskIds.size());

        if (CollectionUtils.isEmpty(expireTaskIds)) {
            return true;
        }
        groupSendTaskMapper.updateSendStatus(expireTaskIds, SendStatus.ALREADY_SEND.getValue());

        //更新对应的sop
        updateSendStatusSop(expireTaskIds);

        //更新子任务状态
        List<Long> detailIds = groupSendDetailMapper.queryExpireIdsByTaskIds(expireTaskIds);
        log.info("expire taskDetail count={}", detailIds.size());

        List<List<Long>> partition = Lists.partition(detailIds, 100);
        for (List<Long> ids : partition) {
            groupSendDetailMapper.updateStatusByIds(ids, SendStatus.ALREADY_EXPIRE.getValue(), SendStatus.ALREADY_EXPIRE.getDesc(), null, null);
        }
        return false;
    }

    private void updateTaskStatusSop(Long sopId) {
        //获取sopId 对应的所有enable的sop，无就不操作，有就判断是否都是禁用、否则全部更新为启用
        FkTaskId2TaskStatusCountDto fkTaskId2TaskStatusCountDto = groupSendTaskMapper.queryTaskStatusCountByFkIdAndFkType(sopId, GroupSendFkType.SOP.getType());
        if (fkTaskId2TaskStatusCountDto == null) {
            return;
        }
        //有禁用的，并且都是禁用的，更新为禁用
        if (fkTaskId2TaskStatusCountDto.getBandCount() > 0 && fkTaskId2TaskStatusCountDto.getNotEndBandCount().equals(fkTaskId2TaskStatusCountDto.getBandCount())) {
            sopMapper.updateTaskStatus(sopId, TaskStatus.BANED.getValue(), -1L);
            //有启用的，更新为启用
        } else if (fkTaskId2TaskStatusCountDto.getEnableCount() > 0) {
            sopMapper.updateTaskStatus(sopId, TaskStatus.NORMAL.getValue(), -1L);
        }
    }

    @Override
    public void updateSendStatusSop(List<Long> taskIds) {
        //拿到fkType ==sop的fkId
        List<Long> fkTaskIds = groupSendTaskMapper.queryFkIdByFkType(taskIds, GroupSendFkType.SOP.getType());
        if (CollectionUtils.isNotEmpty(fkTaskIds)) {
            //查询对应的执行状态
            List<Id2StatusCount2Dto> fkTaskId2Process = groupSendTaskMapper.queryStatusByTaskIds(fkTaskIds, GroupSendFkType.SOP.getType());
            // An SOP with all tasks finished and at least one task is marked ALREADY_SEND. One
            // with fewer finished than total is marked SENDING. For example, 4 of 4 is finished, 2
            // of 4 is sending, and 0 of 0 falls into neither set and is left as is.
            Set<Long> finishedSopIds = fkTaskId2Process.stream().filter(status -> status.getFinishedCount().equals(status.getAllCount()) && status.getAllCount() > 0)
                    .map(Id2StatusCount2Dto::getId).collect(Collectors.toSet());
            Set<Long> sendingSopIds = fkTaskId2Process.stream().filter(status -> status.getFinishedCount() < status.getAllCount())
                    .map(Id2StatusCount2Dto::getId).collect(Collectors.toSet());
            //都执行完成，则更新sop已发送
            if (CollectionUtils.isNotEmpty(finishedSopIds)) {
                log.info("update sop with already_send sopTaskIds={}", finishedSopIds);
                sopMapper.updateSendStatus(finishedSopIds, SendStatus.ALREADY_SEND.getValue());
                // Finished SOPs take their send count from the value the mapper reports for their
                // last task, not from a sum over all their tasks.
                Map<Long, Integer> sopId2SendCount = groupSendTaskMapper.queryLastTaskSendCount(finishedSopIds, GroupSendFkType.SOP.getType());
                sopId2SendCount.forEach((sopId, sendCount) -> sopMapper.updateSendCount(sopId, Long.valueOf(sendCount)));
            }
            //被执行中有sop任务，则更新sop为执行中
            if (CollectionUtils.isNotEmpty(sendingSopIds)) {
                log.info("update sop with sending sopTaskIds={}", sendingSopIds);
                sopMapper.updateSendStatus(sendingSopIds, SendStatus.SENDING.getValue());
            }
        }
    }

    /**
     * Builds one detail per sender/target pair in the request. Every row takes the request's
     * single receive type, and each row gets its own timestamp.
     */
    private void buildReceiveDetails(MessageGroupSendTask task, AddOrModInnerGroupSendReq req, List<MessageGroupSendDetail> details) {
        for (WeworkUserSendTargetPair pair : req.getSendTargetPairs()) {
            Date nowTime = new Date();
            MessageGroupSendDetail item = new MessageGroupSendDetail();
            item.setCorpId(task.getCorpId());
            item.setSendTime(task.getSendTime());
            item.setBizId(task.getBizId());
            item.setCreateBy(-1L);
            item.setCreateTime(nowTime);
            if (task.getFkType() == 1) {
                item.setExtField1("");
            }
            item.setReceiveId(pair.getTargetId());
            item.setReceiveType(req.getReceiveType());
            item.setReceiveDigitId(pair.getTargetDigitId());
            item.setSendWeworkNum(pair.getWeworkUserNum());
            item.setUserDigitId(pair.getWeworkDigitId());
            item.setStatus(SendStatus.TO_BE_SEND.getValue());
            item.setTaskId(task.getId());
            item.setUpdateBy(-1L);
            item.setUpdateTime(nowTime);
            item.setDeadline(task.getDeadline());
            item.setTaskType(task.getTaskType());
            details.add(item);
        }
    }

    /**
     * Builds one detail per sender number with the placeholder receiver "emptyReceiverId" and the
     * request's receive type; all rows share one timestamp.
     */
    private void buildClientGroupsendDetails(MessageGroupSendTask task, AddOrModInnerGroupSendReq req, List<MessageGroupSendDetail> details) {
        Date nowTime = new Date();
        for (String weworkUserNum : req.getWeworkUserNums()) {
            MessageGroupSendDetail detail = new MessageGroupSendDetail();
            detail.setCorpId(task.getCorpId());
            detail.setSendTime(task.getSendTime());
            detail.setBizId(task.getBizId());
            detail.setCreateBy(-1L);
            detail.setCreateTime(nowTime);
            if (task.getFkType() == 1) {
                detail.setExtField1("");
            }
            detail.setReceiveId("emptyReceiverId");
            detail.setReceiveType(req.getReceiveType());
            detail.setSendWeworkNum(weworkUserNum);
            detail.setStatus(SendStatus.TO_BE_SEND.getValue());
            detail.setTaskId(task.getId());
            detail.setUpdateBy(-1L);
            detail.setUpdateTime(nowTime);
            detail.setTaskType(task.getTaskType());
            detail.setDeadline(task.getDeadline());
            details.add(detail);
        }
    }

    @Override
    public void updateGroupSend2(AddOrModInnerGroupSendReq req, MessageGroupSendTask groupSendTask, Long operatorId) {
        log.info("updateGroupSend2 with req={},groupSendTask={},operatorId={}", req, groupSendTask, operatorId);
        groupSendTask.setSendTime(req.getSendTime());
        groupSendTask.setDeadline(req.getDeadlineTime());
        groupSendTask.setUpdateBy(operatorId);
        groupSendTask.setName(req.getTaskName());
        groupSendTask.setAutoChangeTaskType(req.getAutoChangeTaskType());
        try {
            groupSendTask.setContent(JacksonUtils.getInstance().writeValueAsString(req.getContentList()));
            groupSendTask.setParamsJson(JacksonUtils.getInstance().writeValueAsString(req));
        } catch (JsonProcessingException e) {
            log.error("生成json失败", e);
        }
        updateGroupSendTask(groupSendTask, null, null);
    }
}
