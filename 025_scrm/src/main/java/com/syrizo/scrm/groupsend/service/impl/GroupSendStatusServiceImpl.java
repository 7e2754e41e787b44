/*
 * Derives the send status of message group-send tasks from per-recipient detail rows and keeps
 * both in step with results of the WeWork send operation. A result is matched to its detail row by
 * request id, turned into a detail status and remark, and written back. The owning task's status
 * is then recomputed from counts of its detail rows by status. getSendStatus reduces those counts
 * to one value, and freshTaskStatus stores a failed result as already sent before a batch update.
 * Detail status changes are also reported to the SOP task status service.
 */
package com.syrizo.scrm.groupsend.service.impl;

import cn.mirevo.link.common_dto.dto.OpBaseResponse;
import cn.mirevo.link.common_dto.dto.ResponseCodeType;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.service.SopTaskStatusService;
import com.syrizo.scrm.dal.groupsend.dto.GroupSendWeworkDto;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendWeworkMapper;
import com.syrizo.scrm.dal.wework.dto.SendDetailDto;
import com.syrizo.scrm.groupsend.service.GroupSendStatusService;
import com.syrizo.scrm.groupsend.utils.ResponseErrUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupSendStatusServiceImpl implements GroupSendStatusService {
    private static final Logger log = LoggerFactory.getLogger(GroupSendStatusServiceImpl.class);
    /**
     * Writes task-level send status, either as one batch of per-task rows or as one status for a
     * set of ids.
     */
    @Autowired
    MessageGroupSendTaskMapper groupSendTaskMapper;
    /**
     * Reads detail rows by request id and per-status counts per task, and writes detail status.
     */
    @Autowired
    MessageGroupSendDetailMapper groupSendDetailMapper;

    /**
     * Receives one run-status message (executed, success or fail) for each detail outcome.
     */
    @Autowired
    private SopTaskStatusService sopTaskStatusService;
    /**
     * Marks a task's WeWork-side rows as already sent after a detail succeeds.
     */
    @Resource
    private MessageGroupSendWeworkMapper messageGroupSendWeworkMapper;


    /**
     * Recomputes each task's status from its detail-row counts and writes all of them in one batch
     * update. Only ids returned by the count query are touched, so a task with no detail rows
     * keeps its old status. If nothing is collected, no update is issued.
     */
    @Override
    public void freshTaskStatus(Collection<Long> taskIds, Collection<Integer> sendStatusList) {
        log.info("freshTaskStatus with taskIds={},sendStatusList={}", taskIds, sendStatusList);
        List<MessageGroupSendTask> updateStatusTasks = Lists.newArrayList();
        List<Id2StatusCount> taskId2StatusCounts = groupSendDetailMapper.queryEveryStatusCountByTaskIds(taskIds);
        taskId2StatusCounts.forEach(statusCount -> {
            // getSendStatus assigns a value in every branch, so each counted task gets an update
            // row here.
            Integer status = getSendStatus(statusCount);
            if (status != null) {
                MessageGroupSendTask task = new MessageGroupSendTask();
                task.setId(statusCount.getId());
                //群发成功后，工作人员中没有失败的状态，只有已经发送和发送失败的状态
                //如果每个工作人员都发送完成了，任务的状态就是已经发送
                if (status == SendStatus.ALREADY_SEND.getValue() || status == SendStatus.SEND_FAIL.getValue()) {
                    task.setSendStatus(SendStatus.ALREADY_SEND.getValue());
                } else {
                    task.setSendStatus(status);
                }
                updateStatusTasks.add(task);
            }
        });
        if (CollectionUtils.isNotEmpty(updateStatusTasks)) {
            log.info("batchUpdateTask with ids={}", updateStatusTasks.stream().map(groupSendTask -> groupSendTask.getId()).collect(Collectors.toList()));
            // The returned row count is only logged; a count below the list size is not treated as
            // an error.
            int count = groupSendTaskMapper.batchUpdate(updateStatusTasks);
            log.info("update count={}", count);
        }
    }

    /**
     * Delegates to getSendStatus for the given counts.
     */
    public Integer calcSendStatus(Id2StatusCount statusCount, Integer fkType, MessageGroupSendTask task) {
        Integer status = getSendStatus(statusCount);
        return status;
    }

    /**
     * Checks are tried in order: in progress first, then finished (failed if any row failed), else
     * pending. Examples: to-be-sent 2, finished 3 gives SENDING; to-be-sent 0, sending 0, failed 1
     * gives SEND_FAIL; all counts zero gives ALREADY_SEND; to-be-sent 3 and nothing else gives
     * TO_BE_SEND.
     */
    public static Integer getSendStatus(Id2StatusCount statusCount) {
        Integer sendStatus = null;
        if (isSending(statusCount)) {
            sendStatus = SendStatus.SENDING.getValue();
        } else if (statusCount.getTobeSendCount() == 0 && statusCount.getSendingCount() == 0) {
            if (statusCount.getFailCount() > 0) {
                sendStatus = SendStatus.SEND_FAIL.getValue();
            } else {
                sendStatus = SendStatus.ALREADY_SEND.getValue();
            }
        } else {
            // Reached when rows are still waiting but none is in flight, finished or failed, so
            // the task has not started.
            sendStatus = SendStatus.TO_BE_SEND.getValue();
        }
        return sendStatus;
    }

    /**
     * A task counts as sending when a row is in flight, or when some rows still wait while others
     * have already finished or failed, meaning a partial run.
     */
    private static boolean isSending(Id2StatusCount statusCount) {
        return statusCount.getSendingCount() > 0 ||
                (statusCount.getTobeSendCount() > 0 && (statusCount.getFinishedCount() > 0 || statusCount.getFailCount() > 0));
    }


    /**
     * Marks every task referenced by the given details as SENDING in one update. The set drops
     * repeated task ids, and an empty list issues no update.
     */
    @Override
    public void updateTaskStatus(List<SendDetailDto> detailDtoList) {
        Set<Long> taskIds = Sets.newHashSet();
        for (SendDetailDto detailDto : detailDtoList) {
            taskIds.add(detailDto.getTaskId());
        }
        //更新任务状态
        if (CollectionUtils.isNotEmpty(taskIds)) {
            int count = groupSendTaskMapper.updateSendStatus(taskIds, SendStatus.SENDING.getValue());
            log.info("update task count={}", count);
        }
    }

    @Override
    public void handleWeworkOpResponse(OpBaseResponse opBaseResponse) {
        log.info("handleWeworkOpResponse opBaseResponse:{}", opBaseResponse);
        // Start time for the elapsed time logged at the end.
        long start = System.currentTimeMillis();
        String requestId = opBaseResponse.getRequestId();
        if (StringUtils.isBlank(requestId)) {
            return;
        }
        MessageGroupSendDetail sendDetail = groupSendDetailMapper.queryByRequestId(requestId);
        if (sendDetail == null) {
            log.warn("messageGroupSendDetail second query null, return, requestId = {}", requestId);
            return;

        }

        // The detail row must be written before the refresh, because refreshStatus recounts
        // statuses from the detail table and would otherwise miss this result.
        updateDetailByResponse(opBaseResponse, requestId, sendDetail);
        //更新状态
        refreshStatus(Lists.newArrayList(sendDetail.getTaskId()));
        log.info("消息群发 handleWeworkOpResponse time {}, requestId:{}", System.currentTimeMillis() - start, requestId);

    }

    /**
     * Recomputes the task status via freshTaskStatus, passing a list that holds only SENDING.
     */
    @Override
    public void refreshStatus(Collection<Long> taskIds) {
        log.info("refreshStatus with taskIds={}", taskIds);
        freshTaskStatus(taskIds, Lists.newArrayList(SendStatus.SENDING.getValue()));
    }


    /**
     * Success sets the completion time to now; every other case leaves it null. Listed failure
     * codes and any unlisted code give SEND_FAIL, and EXPIRE gives ALREADY_EXPIRE.
     * Concurrent-modify codes set the row back to TO_BE_SEND, so the recount treats it as waiting
     * again.
     */
    public void updateDetailByResponse(OpBaseResponse opBaseResponse, String requestId, MessageGroupSendDetail sendDetail) {
        Integer status;
        String remark;
        Date sendCompleteTime = null;
        Integer code = opBaseResponse.getCode();
        switch (ResponseCodeType.getInstance(code)) {
            case SUCCESS:
                status = SendStatus.ALREADY_SEND.getValue();
                remark = splitLongString(opBaseResponse.getMsg());
                sendCompleteTime = new Date();
                break;
            case WEWORK_OFFLINE:
            case REQUEST_PARAM_NOT_INVALID:
            case THRESHOLD_EXCEEDED:
            case INTERNAL_SERVER_ERROR:
            case SEND_TIME_OVER_24:
            case CANCEL:
                status = SendStatus.SEND_FAIL.getValue();
                remark = splitLongString(opBaseResponse.getMsg());
                break;
            case EXPIRE:
                status = SendStatus.ALREADY_EXPIRE.getValue();
                remark = "已过期";
                break;
            // Rate limiting stores a fixed user-facing remark instead of the response message.
            case WEWORK_REQUEST_FREQUENTLY:
                status = SendStatus.SEND_FAIL.getValue();
                remark = "微信返回：消息发送频繁。为了您的账号安全，系统已经自动停止发送，如须再次发送，请手动点击一键重发";
                break;
            case CONCURRENT_MODIFY:
            case BATCH_PUSH_CONCURRENT_MODIFY:
                status = SendStatus.TO_BE_SEND.getValue();
                remark = splitLongString(opBaseResponse.getMsg());
                break;
            default:
                // Raw code 2001 reaching the default case gets the same fixed remark as
                // WEWORK_REQUEST_FREQUENTLY. Other unlisted codes take their remark from
                // ResponseErrUtil.
                if (code == 2001) {
                    status = SendStatus.SEND_FAIL.getValue();
                    remark = "微信返回：消息发送频繁。为了您的账号安全，系统已经自动停止发送，如须再次发送，请手动点击一键重发";
                } else {
                    status = SendStatus.SEND_FAIL.getValue();
                    remark = ResponseErrUtil.getRemark(opBaseResponse);
                }
                break;
        }

        sendDetail.setStatus(status);
        sendDetail.setSendCompleteTime(sendCompleteTime);
        sendDetail.setRemark(remark);
        sendDetail.setRequestId(requestId);
        // The detail row is saved before any of the notifications below are sent.
        groupSendDetailMapper.updateByPrimaryKeySelective(sendDetail);

        // Each outcome sends at most one SOP message: SENDING as executed with the send time,
        // ALREADY_SEND as success with the completion time just set, and ALREADY_EXPIRE or
        // SEND_FAIL as fail with the remark. TO_BE_SEND sends none.
        if (status == SendStatus.SENDING.getValue()) {
            sopTaskStatusService.sendSopTaskStatusMsg(sendDetail.getTaskId(), sendDetail.getId(),
                    SopTaskType.GROUP_SEND, sendDetail.getReceiveId(), TaskRunStatusEnum.EXECUTED.getStatus(), null, sendDetail.getSendTime());
        } else if (status == SendStatus.ALREADY_SEND.getValue()) {
            // 已经发送成功，更新微信todo状态
            GroupSendWeworkDto dto = new GroupSendWeworkDto();
            // WeWork rows are matched by task, WeWork user number and send time, and passed as a
            // one-element batch.
            dto.setTaskId(sendDetail.getTaskId());
            dto.setWeworkUserNum(sendDetail.getSendWeworkNum());
            dto.setSendTime(sendDetail.getSendTime());
            log.info("updateDetailByResponse,batchUpdateSendStatusToAlreadySend,dto:{}", dto);
            messageGroupSendWeworkMapper.batchUpdateSendStatusToAlreadySend(Collections.singletonList(dto));

            sopTaskStatusService.sendSopTaskStatusMsg(sendDetail.getTaskId(), sendDetail.getId(),
                    SopTaskType.GROUP_SEND, sendDetail.getReceiveId(), TaskRunStatusEnum.SUCCESS.getStatus(), null, sendDetail.getSendCompleteTime());
        } else if (status == SendStatus.ALREADY_EXPIRE.getValue() || status == SendStatus.SEND_FAIL.getValue()) {
            sopTaskStatusService.sendSopTaskStatusMsg(sendDetail.getTaskId(), sendDetail.getId(),
                    SopTaskType.GROUP_SEND, sendDetail.getReceiveId(), TaskRunStatusEnum.FAIL.getStatus(), remark, null);
        }
    }

    /**
     * Null or empty input gives an empty string. A message containing errMsg keeps only the text
     * before its first occurrence, so "timeout errMsg: x" becomes "timeout ", and that text is not
     * capped. Any other message is cut to at most 100 characters.
     */
    private String splitLongString(String msg) {
        if (StringUtils.isEmpty(msg)) {
            return "";
        } else if (msg.contains("errMsg")) {
            return msg.split("errMsg")[0];
        } else {
            return StringUtils.substring(msg, 0, 100);
        }
    }

}
