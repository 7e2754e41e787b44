/*
 * Runs the scheduled group send. It loads pending send details, marks as failed those past their
 * deadline, sent from an offline account or beyond the daily per-account quota, and queues the
 * rest on TaskJobExecutor as one job per sender account and task. Each queued GroupSendRunnable
 * checks its detail again when it runs, pushes the message through MessageService.batchPush and
 * writes the outcome back to the detail row. Rows in the detail table and a Redis hash of
 * disabled-task time ranges are the state shared across runs. Manual retries reset failed details
 * and their task to the sending state so that later scheduled runs can pick them up.
 */
package com.syrizo.scrm.groupsend.service.impl;

import cn.mirevo.link.common_dto.dto.BaseResponse;
import cn.mirevo.link.common_dto.dto.ResponseCodeType;
import cn.mirevo.link.common_dto.enums.LinkOpType;
import cn.mirevo.link.common_dto.enums.OpPlatform;
import cn.mirevo.link.service.ConversationService;
import cn.mirevo.link.service.MessageService;
import cn.mirevo.link.service.push.request.BaseSendReq;
import cn.mirevo.link.service.push.request.BatchPushMessageReq;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.DateUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.enums.TaskStatus;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTaskCriteria;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.wework.dto.SendDetailDto;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.SendMessageDto;
import com.syrizo.scrm.groupsend.dto.SendRetryReqDto;
import com.syrizo.scrm.groupsend.dto.response.GroupSendRequestDto;
import com.syrizo.scrm.groupsend.service.GroupSendStatusService;
import com.syrizo.scrm.groupsend.service.GroupSendVipExecuteService;
import com.syrizo.scrm.utils.exec.ITaskRunnable;
import com.syrizo.scrm.utils.exec.TaskJob;
import com.syrizo.scrm.utils.exec.TaskJobExecutor;
import com.syrizo.scrm.utils.exec.TaskJobRun;
import com.syrizo.scrm.utils.exec.TaskJobType;
import com.syrizo.scrm.vip.dto.enums.MessageSendRetryType;
import com.syrizo.scrm.vip.dto.enums.SystemParamName;
import com.syrizo.scrm.vip.service.WeworkOperateService;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

import static com.syrizo.scrm.common.enums.SendStatus.SENDING;
import static com.syrizo.scrm.common.enums.SendStatus.SEND_FAIL;
import static com.syrizo.scrm.common.enums.SendStatus.TO_BE_QUERY;
import static com.syrizo.scrm.common.enums.SendStatus.TO_BE_SEND;

/**
 * 群发执行服务，根据发送时间条件，在发送时间到达后，执行群发
 */
@Service
public class GroupSendVipExecuteServiceImpl implements GroupSendVipExecuteService {
    private static final Logger log = LoggerFactory.getLogger(GroupSendVipExecuteServiceImpl.class);
    @Qualifier("stringRedisTemplate")
    @Autowired
    private RedisTemplate redisTemplate;
    /**
     * Autowired by type as a String bean; it names the Redis hash that checkTaskDisable reads,
     * with one field per task id.
     */
    @Autowired
    private String getGroupSendTaskKey;
    @Autowired
    private GroupSendStatusService groupSendStatusService;
    @Autowired
    private MessageGroupSendTaskMapper groupSendTaskMapper;
    @Autowired
    private MessageGroupSendDetailMapper groupSendDetailMapper;
    @Autowired
    private WeworkOperateService weworkOperateService;
    @Autowired
    private MessageService messageService;
    @Autowired
    private ConversationService conversationService;
    @Autowired
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private SettingService settingService;

    /**
     * These remarks are written into a detail's remark column when that detail is marked
     * SEND_FAIL, so users can see why it was not sent.
     */
    private static final String NOT_MANAGER_FAIL_REMARK = "无管理企微号在该群中";
    private static final String NOT_IN_CHATROOM_REMARK = "不在群内";
    private static final String BLACK_LIST_FAIL_REMARK = "联系人在系统黑名单中，取消发送";
    private static final String ZOMBIE_FANS_FAIL_REMARK = "联系人是僵尸粉，取消发送";
    private static final String NOT_FRIEND_REMARK = "联系人非好友，取消发送";
    private static final String EXCEED_LIMIT_FAIL_REMARK = "超出每天群发消息限额";
    private static final String NOT_ONLINE_FAIL_REMARK = "企微不在线";
    private static final String NO_MANAGE_WEWORK_IN_CHATROOM = "无绑定或管理的企微号在群中";
    private static final String EXCEED_DEADLINE = "超过终止发送时间,停止发送";

    /**
     * Each step narrows the same pending list in order: first deadline, then offline sender, then
     * daily quota. Offline details are dropped before quota counting, so they never take up
     * in-memory quota slots.
     */
    @Override
    public void executeSendTaskWithTime() {
        log.info("executeSendTaskWithTime start");
        //1. 查询有发送任务的企微号
        List<String> weworkIds = groupSendDetailMapper.queryNeedSendWeworkIds();
        if (CollectionUtils.isEmpty(weworkIds)) {
            log.info("没有要群发的企微号");
            return;
        }
        //2. 查询产生的相关待发送消息记录
        List<SendDetailDto> groupSendDetailList = Lists.newArrayList();
        // Sender ids are queried three at a time, and the detail lists are merged into one.
        List<List<String>> partitionList = Lists.partition(weworkIds, 3);
        for (List<String> subList : partitionList) {
            List<SendDetailDto> temResult = groupSendDetailMapper.queryWeworkNeedSendDetail(subList);
            groupSendDetailList.addAll(temResult);
        }

        if (CollectionUtils.isEmpty(groupSendDetailList)) {
            log.info("没有要群发的消息");
            return;
        }

        // 超过 截止时间 发送, 不发送,将消息状态置为发送失败
        groupSendDetailList = exceedDeadline(groupSendDetailList);

        // 是否离线的处理
        updateOfflineWechatMessageSendStatus(groupSendDetailList);

        // 根据企微号的 每日群发消息 过滤 群发消息
        groupSendDetailList = filterOverLimit(groupSendDetailList);
        // This runs on the filtered list before the empty check, so task status is refreshed even
        // when every pending detail was just marked failed.
        groupSendStatusService.updateTaskStatus(groupSendDetailList);

        if (CollectionUtils.isEmpty(groupSendDetailList)) {
            log.info("没有要发送的消息，exit");
            return;
        }

        //3. 获取任务对应的消息内容
        Map<Long, String> idContentMap = queryContentMap(groupSendDetailList);
        //4. 发送消息
        sendMessage(groupSendDetailList, idContentMap);
        log.info("executeSendTaskWithTime end");
    }


    //1. 返回处于离线状态的企微的 detailId
    //2. 将出于离线状态的企微的消息移出 List
    private Set<Long> updateOfflineWechatMessageSendStatus(List<? extends SendDetailDto> messageGroupSendDetailList) {
        if (CollectionUtils.isEmpty(messageGroupSendDetailList)) {
            return new HashSet<>();
        }
        // Groups sender ids by bizId, so there is one online-status query per business instead of
        // one per detail.
        Map<Long, Set<String>> bizId2WeworkIds = messageGroupSendDetailList.stream().collect(Collectors.groupingBy(
                SendDetailDto::getBizId, Collectors.mapping(
                        MessageGroupSendDetail::getUserDigitId, Collectors.toSet())));

        Set<String> offlineWechatIdSet = Sets.newHashSet();
        bizId2WeworkIds.forEach((bizId, sendWechatIdSet) -> {
            Map<String, Boolean> wechatOnlineMap = weworkOperateService.queryWeworkIsOnline(bizId, Lists.newArrayList(sendWechatIdSet));
            // Only entries explicitly mapped to false count as offline. A sender missing from the
            // returned map stays in the send list.
            Set<String> set = wechatOnlineMap.entrySet().stream().filter(a -> !a.getValue()).map(a -> a.getKey()).collect(Collectors.toSet());
            offlineWechatIdSet.addAll(set);
        });

        log.info("sendMessageTimingTask offlineWechatIds = {}", JSON.toJSONString(offlineWechatIdSet));
        if (CollectionUtils.isEmpty(offlineWechatIdSet)) {
            return new HashSet<>();
        }

        //1. 获取离线企微发送的消息详情id列表
        Set<Long> offlineDetailIds = messageGroupSendDetailList.stream()
                .filter(a -> offlineWechatIdSet.contains(a.getUserDigitId()))
                .map(a -> a.getId())
                .collect(Collectors.toSet());

        //2. 更新对应详情状态
        groupSendDetailMapper.updateStatusByIds(offlineDetailIds, SEND_FAIL.getValue(), NOT_ONLINE_FAIL_REMARK, null, null);
        log.info("sendMessageTimingTask update offline detailIds = {}", offlineDetailIds);
        // Removes the details in place rather than returning a new list, so the caller's list must
        // be mutable. The caller keeps using this same shortened list.
        if (CollectionUtils.isNotEmpty(offlineDetailIds)) {
            messageGroupSendDetailList.removeIf(e -> offlineDetailIds.contains(e.getId()));
        }
        return offlineDetailIds;
    }


    /**
     * 每个企微的每天发送量进行限制
     *
     * @param groupSendDetailList 待发送消息列表
     */
    private List<SendDetailDto> filterOverLimit(List<SendDetailDto> groupSendDetailList) {
        if (CollectionUtils.isEmpty(groupSendDetailList)) {
            return Lists.newArrayList();
        }
        // A single timestamp is shared by both quota passes, so contact and chatroom counts use
        // the same calendar day.
        Date now = new Date();
        // 超出限制的 detail
        Map<Long, List<SendDetailDto>> bizId2Details = groupSendDetailList.stream().collect(Collectors.groupingBy(a -> a.getBizId()));
        Set<Long> overLimitDetailIds = Sets.newHashSet();

        // 好友
        SystemParamName contactParamName = SystemParamName.EVERYDAY_GROUP_SEND_WEWORK_NUM_UPPER_LIMIT;
        ReceiveType contactReceiveType = ReceiveType.CONTACT;
        // 将会超出限制的 detail 收集起来
        collectOverLimit(groupSendDetailList, now, bizId2Details, overLimitDetailIds, contactParamName, contactReceiveType);

        // 群聊
        SystemParamName chatRoomParamName = SystemParamName.EVERYDAY_GROUP_SEND_ROOM_NUM_UPPER_LIMIT;
        ReceiveType chatRoomReceiveType = ReceiveType.CHATROOM;
        // 将会超出限制的 detail 收集起来
        collectOverLimit(groupSendDetailList, now, bizId2Details, overLimitDetailIds, chatRoomParamName, chatRoomReceiveType);

        // 将超出限制的 detail 状态置为发送失败
        if (CollectionUtils.isNotEmpty(overLimitDetailIds)) {
            List<Long> detailIds = Lists.newArrayList(overLimitDetailIds);
            List<List<Long>> partitions = Lists.partition(detailIds, 50);
            partitions.stream().forEach(subList ->
                    groupSendDetailMapper.updateStatusByIds(subList, SEND_FAIL.getValue(), EXCEED_LIMIT_FAIL_REMARK, null, null)
            );
        }
        // Returns a new list that leaves out every detail collected by either pass. Failed ids are
        // written in chunks of 50 beforehand.
        return groupSendDetailList.stream().filter(a -> !overLimitDetailIds.contains(a.getId())).collect(Collectors.toList());
    }

    /**
     * Adds to overLimitDetailIds the ids of details of the given receive type that would push
     * their sender past the daily limit for their bizId. The limit is read from settings, with
     * 1000 passed as the default. The count map starts from today's sent count in the database and
     * is incremented in memory for each pending detail, so earlier details in list order claim the
     * quota first. The returned map must be mutable because counts are put back into it.
     */
    private void collectOverLimit(List<SendDetailDto> groupSendDetailList,
                                  Date now,
                                  Map<Long, List<SendDetailDto>> bizId2Details,
                                  Set<Long> overLimitDetailIds,
                                  SystemParamName paramName,
                                  ReceiveType receiveType) {
        bizId2Details.forEach((bizId, details) -> {
            Integer total = settingService.getIntegerOrDefault(bizId, paramName.getKey(), 1000);
            Set<String> robotIds = details.stream().map(a -> a.getUserDigitId()).collect(Collectors.toSet());
            Map<String, Integer> robotIds2SendCount = groupSendDetailMapper.querySendCountToday(receiveType.getType(), robotIds, DateUtil.getStartOfDay(now), DateUtil.getEndOfDay(now));
            List<Long> overLimitIds = details.stream().filter(a -> {
                if (a.getReceiveType() == receiveType.getType()) {
                    Integer sendCount = robotIds2SendCount.getOrDefault(a.getUserDigitId(), 0);
                    sendCount = sendCount + 1;
                    robotIds2SendCount.put(a.getUserDigitId(), sendCount);
                    // For example, with total 1000 and 999 already sent today, the first pending
                    // detail makes the count 1000 and 1000 - 1000 = 0 is kept. The next one makes
                    // 1001, giving -1, and is marked over the limit.
                    return total - sendCount < 0;
                }
                return false;
            }).map(a -> a.getId()).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(overLimitIds)) {
                overLimitDetailIds.addAll(overLimitIds);
            }
        });
    }


    /**
     * 超过终止发送时间
     *
     * @param groupSendDetailList 群发消息
     * @return 过滤 超过终止发送时间的
     */
    private List<SendDetailDto> exceedDeadline(List<SendDetailDto> groupSendDetailList) {
        // An empty or null list is returned as is, with no database writes.
        if (CollectionUtils.isEmpty(groupSendDetailList)) {
            return groupSendDetailList;
        }
        List<SendDetailDto> exceedDeadlineList = Lists.newArrayList();
        groupSendDetailList = groupSendDetailList.stream().filter(a -> {
            // A null deadline means no cutoff. A deadline equal to the current millisecond already
            // counts as expired.
            if (a.getDeadline() != null && a.getDeadline().getTime() <= System.currentTimeMillis()) {
                exceedDeadlineList.add(a);
                return false;
            }
            return true;
        }).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(exceedDeadlineList)) {
            List<Long> detailIds = exceedDeadlineList.stream().map(a -> a.getId()).collect(Collectors.toList());
            // The expired ids are failed in batches of 50 so the generated IN clause stays
            // bounded.
            List<List<Long>> partitions = Lists.partition(detailIds, 50);
            partitions.stream().forEach(subList ->
                    groupSendDetailMapper.updateStatusByIds(subList, SEND_FAIL.getValue(), EXCEED_DEADLINE, null, null)
            );
        }
        return groupSendDetailList;
    }


    /**
     * 查询任务对应的content字段，构造成map传过来
     *
     * @param groupSendDetailList
     * @return
     */
    private Map<Long, String> queryContentMap(List<SendDetailDto> groupSendDetailList) {
        // Each task's content is loaded once, no matter how many details share it.
        List<Long> taskIds = groupSendDetailList.stream().map(a -> a.getTaskId())
                .distinct()
                .collect(Collectors.toList());
        MessageGroupSendTaskCriteria criteria = new MessageGroupSendTaskCriteria();
        criteria.createCriteria().andIdIn(taskIds);
        List<MessageGroupSendTask> messageGroupSendTasks = groupSendTaskMapper.selectByExample(criteria);
        // The map is keyed by task id, and its values are the JSON array later parsed into
        // UniformMsgDto elements. A task with no matching row is simply absent, so its details get
        // a null content.
        return messageGroupSendTasks.stream()
                .collect(Collectors.toMap(MessageGroupSendTask::getId, MessageGroupSendTask::getContent));
    }


    /**
     * The statuses that still allow a detail to be sent. They are used both when jobs are built
     * and when each job runs.
     */
    private static final Set<Integer> tobeSendStatusSet = Sets.newHashSet(TO_BE_SEND.getValue(), TO_BE_QUERY.getValue());

    /**
     * Groups the details by sender digit id, fills in each detail's weworkUserId from the matching
     * WeworkUser, and keeps only details still in tobeSendStatusSet. It then builds one TaskJob
     * per (sender, task) pair, holding one TaskJobRun per detail, and hands every job to
     * TaskJobExecutor. Sending happens there, not on this thread.
     */
    private void sendMessage(List<? extends SendDetailDto> messageGroupSendDetailList, Map<Long, String> subTaskIdContentMap) {
        log.info("sendMessage begin");
        // A null content map stops everything, even when there are details to send.
        if (CollectionUtils.isEmpty(messageGroupSendDetailList) || subTaskIdContentMap == null) {
            return;
        }
        Set<Long> detailIds = messageGroupSendDetailList.stream().map(a -> a.getId()).collect(Collectors.toSet());
        log.info("sendMessageTimingTask send message, detailIds = {}", detailIds);
        /*
         * 企微维度的多线程任务
         */
        Map<String, List<SendDetailDto>> weworkId2Details = messageGroupSendDetailList.stream().collect(Collectors.groupingBy(MessageGroupSendDetail::getUserDigitId));

        List<WeworkUser> weworkUsers = weworkUserMapper.queryByDigitIds(weworkId2Details.keySet());
        Map<String, WeworkUser> digitId2WeworkUser = weworkUsers.stream().collect(Collectors.toMap(a -> a.getWeworkDigitId(), a -> a));
        Map<Long, Set<String>> buId2Urls = Maps.newHashMap();

        List<TaskJob> taskJobList = Lists.newArrayList();
        for (Map.Entry<String, List<SendDetailDto>> entry : weworkId2Details.entrySet()) {
            String sendWeworkId = entry.getKey();
            List<SendDetailDto> messageGroupSendDetails = entry.getValue();
            if (CollectionUtils.isEmpty(messageGroupSendDetails)) {
                log.warn("not found detail sendWeworkId:{}", sendWeworkId);
                continue;
            }
            WeworkUser weworkUser = digitId2WeworkUser.get(sendWeworkId);
            // If no WeworkUser matches, weworkUserId is left as it was. For chatroom details a
            // blank value later fails them with NOT_MANAGER_FAIL_REMARK.
            if (Objects.nonNull(weworkUser)) {
                for (SendDetailDto sendDetailDto : messageGroupSendDetails) {
                    sendDetailDto.setWeworkUserId(weworkUser.getWeworkUserId());
                }
            }

            // Details moved out of the to-be-sent states are skipped here. The same status rule is
            // checked again in run(), just before sending.
            messageGroupSendDetails = messageGroupSendDetails.stream().filter(t -> tobeSendStatusSet.contains(t.getStatus())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(messageGroupSendDetails)) {
                log.warn("not found TO_BE_SEND detail sendWeworkId:{}", sendWeworkId);
                continue;
            }
            /*
                任务中的job执行是按照taskId来的
             */
            Map<Long, List<SendDetailDto>> taskId2Details = messageGroupSendDetails.stream().collect(Collectors.groupingBy(a -> a.getTaskId()));
            for (Map.Entry<Long, List<SendDetailDto>> taskEntry : taskId2Details.entrySet()) {
                Long taskId = taskEntry.getKey();
                List<SendDetailDto> sendDetailDtos = taskEntry.getValue();
                // The bizId is read from the first detail of the task group and used as the key
                // for the URL lookup for the whole group.
                Long bizId = sendDetailDtos.get(0).getBizId();
                List<GroupSendRunnable> runnables = Lists.newArrayList();
                sendDetailDtos.forEach(dto -> {
                    String content = subTaskIdContentMap.get(dto.getTaskId());
                    Set<String> urls = buId2Urls.get(bizId);
                    runnables.add(new GroupSendRunnable(dto, content, urls));
                });
                List<TaskJobRun> list = Lists.newArrayList();
                runnables.forEach(runnable -> {
                    list.add(new TaskJobRun(runnable));
                });
                // The job is keyed by task id, job type and sender id, so details from one sender
                // for one task are submitted together.
                TaskJob taskJob = new TaskJob(taskId, TaskJobType.GROUPSEND, sendWeworkId, list);
                taskJobList.add(taskJob);
                log.info("taskJobList add groupsend,taskId={} sendWeworkId={}, jobSize:{}", taskId, sendWeworkId, list.size());
            }
        }
        if (CollectionUtils.isNotEmpty(taskJobList)) {
            for (TaskJob taskJob : taskJobList) {
                TaskJobExecutor.addTaskJob(taskJob);
            }
        }

    }

    /**
     * Carries one detail, its task content and a URL set to a TaskJobRun. Fields are set once in
     * the constructor and only read afterwards.
     */
    class GroupSendRunnable implements ITaskRunnable {
        SendDetailDto sendDetailDto;
        String content;
        Set<String> urls;

        public SendDetailDto getSendDetailDto() {
            return sendDetailDto;
        }

        public String getContent() {
            return content;
        }

        public Set<String> getUrls() {
            return urls;
        }

        public GroupSendRunnable(SendDetailDto sendDetailDto, String content, Set<String> urls) {
            this.sendDetailDto = sendDetailDto;
            this.content = content;
            this.urls = urls;
        }

        /**
         * Runs some time after queuing, so it checks the task and the detail again before sending.
         * Exceptions are logged and swallowed so one failed detail does not reach the executor.
         */
        @Override
        public void run() {
            try {
                long startTime = System.currentTimeMillis();
                // A task disabled after the job was queued stops this detail here, and its status
                // is left unchanged.
                boolean ifTaskDisable = checkTaskDisable(sendDetailDto);
                if (ifTaskDisable) {
                    log.info("任务已经禁用,退出,taskId={}", sendDetailDto.getTaskId());
                    return;
                }
                // Deadlines are checked again at run time because time may have passed while the
                // job waited in the executor queue. An expired detail is marked SEND_FAIL.
                if (sendDetailDto != null && sendDetailDto.getDeadline() != null && sendDetailDto.getDeadline().getTime() <= System.currentTimeMillis()) {
                    log.info("超过终止发送时间,停止发送");
                    updateSendDetailToFinal(sendDetailDto, EXCEED_DEADLINE);
                    return;
                }
                // 重新查询数据库，确认详情仍处于待发送状态
                boolean isTobeSend = checkDetailTobesend(sendDetailDto);
                // The database row decides, not the in-memory copy, so a detail already sent,
                // failed or deleted by another path is skipped.
                if (!isTobeSend) {
                    log.info("groupsend detail状态已变化,无需发送,detailId={}", sendDetailDto.getId());
                    return;
                }
                // Chatroom details go through the membership checks. Any other receive type is
                // sent as a contact message.
                if (sendDetailDto.getReceiveType() == ReceiveType.CHATROOM.getType()) {
                    log.info("chatroom groupsend SendDetailDto={}", sendDetailDto);
                    sendChatRoomMessage(sendDetailDto, content, urls);
                } else {
                    log.info("contact groupsend SendDetailDto={}", sendDetailDto);
                    sendContactMessage(sendDetailDto, content, urls);
                }
                log.info("send message with SendDetailDto={},wasteTime={}", sendDetailDto, System.currentTimeMillis() - startTime);
            } catch (Exception e) {
                log.error("send with error", e);
            }
        }

    }

    /**
     * The Redis hash field for the task holds "start:end" as epoch milliseconds. The task counts
     * as disabled when the detail's createTime lies in that range, with both ends included. For
     * example, the value "1000:2000" with createTime 1500 disables it, while createTime 2001 does
     * not. A missing or blank field means the task is enabled.
     */
    private boolean checkTaskDisable(SendDetailDto sendDetailDto) {
        boolean ifTaskDisable = false;
        Object value = redisTemplate.opsForHash().get(getGroupSendTaskKey, String.valueOf(sendDetailDto.getTaskId()));
        if (value != null) {
            String timeRange = (String) value;
            if (StringUtils.isNotBlank(timeRange)) {
                String[] timeParts = timeRange.split(":");
                Date startTime = new Date(Long.valueOf(timeParts[0]));
                Date endTime = new Date(Long.valueOf(timeParts[1]));
                if (sendDetailDto.getCreateTime().getTime() >= startTime.getTime() && sendDetailDto.getCreateTime().getTime() <= endTime.getTime()) {
                    ifTaskDisable = true;
                }
            }
        }
        return ifTaskDisable;
    }

    /**
     * True only when the row still exists, has a status in tobeSendStatusSet and has isDeleted
     * equal to 0.
     */
    private boolean checkDetailTobesend(SendDetailDto sendDetailDto) {
        MessageGroupSendDetail detail = groupSendDetailMapper.selectByPrimaryKey(sendDetailDto.getId());
        if (detail != null && tobeSendStatusSet.contains(detail.getStatus()) && detail.getIsDeleted() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void executeSendTaskWithChatRoomCondition() {
    }

    /**
     * 发送群聊消息
     */
    private void sendChatRoomMessage(SendDetailDto sendDetailDto, String content, Set<String> urls) {
        // The sender digit id and the receiver digit id address the push, while weworkUserId and
        // receiveId are used for the membership lookup.
        String sendWeworkId = sendDetailDto.getUserDigitId();
        String weworkUserId = sendDetailDto.getWeworkUserId();
        String receiveId = sendDetailDto.getReceiveId();
        String receiveDigitId = sendDetailDto.getReceiveDigitId();
        // Without a resolved weworkUserId the membership check cannot run, so the detail fails at
        // once.
        if (StringUtils.isBlank(weworkUserId)) {
            updateSendDetailToFinal(sendDetailDto, NOT_MANAGER_FAIL_REMARK);
            return;
        }
        //检查是否在群内
        Integer isDelete = weworkChatRoomRelationMapper.queryChatRoomStatus(sendDetailDto.getCorpId(), receiveId, weworkUserId);
        // A missing relation row and a flag of 1 are treated alike: the sender is not in the
        // chatroom.
        if (isDelete == null || isDelete == 1) {
            updateSendDetailToFinal(sendDetailDto, NOT_IN_CHATROOM_REMARK);
            return;
        }

        // SENDING is written before the push, so a second run for the same detail fails
        // checkDetailTobesend and does not send twice.
        sendDetailDto.setStatus(SENDING.getValue());
        updateDetail(sendDetailDto);
        //发送消息，返回状态和消息
        try {
            GroupSendRequestDto sendRequestDto = sendMultMessageReturnStatusAndMsg(sendDetailDto, sendWeworkId, receiveDigitId, content, urls);
            // SENDING stores the requestId for later result matching, SEND_FAIL is final, and
            // TO_BE_SEND puts the detail back into the sendable set with the reason as its remark.
            switch (SendStatus.getType(sendRequestDto.getStatus())) {
                case SENDING:
                    sendDetailDto.setStatus(SENDING.getValue());
                    sendDetailDto.setRequestId(sendRequestDto.getRequestId());
                    updateDetail(sendDetailDto);
                    break;
                case SEND_FAIL:
                    updateSendDetailToFinal(sendDetailDto, sendRequestDto.getMsg());
                    break;
                case TO_BE_SEND:
                    sendDetailDto.setStatus(TO_BE_SEND.getValue());
                    sendDetailDto.setRemark(sendRequestDto.getMsg());
                    updateDetail(sendDetailDto);
                    break;
                // Any other status writes nothing more, so the detail stays at SENDING from the
                // write before the push.
                default:
                    break;
            }
        } catch (Exception e) {
            log.error("group send chatRoom error 发送消息失败：", e);
            updateSendDetailToFinal(sendDetailDto, buildErrorMsg(e));
        }
    }

    /**
     * Works like sendChatRoomMessage but without the manager and membership checks. SENDING is
     * still written before the push, and the result is mapped to the same three statuses.
     */
    private void sendContactMessage(SendDetailDto sendDetailDto, String content, Set<String> urls) {

        sendDetailDto.setStatus(SENDING.getValue());
        updateDetail(sendDetailDto);
        try {
            GroupSendRequestDto sendRequestDto = sendMultMessageReturnStatusAndMsg(sendDetailDto, sendDetailDto.getUserDigitId(), sendDetailDto.getReceiveDigitId(), content, urls);
            switch (SendStatus.getType(sendRequestDto.getStatus())) {
                case SENDING:
                    sendDetailDto.setStatus(SENDING.getValue());
                    sendDetailDto.setRequestId(sendRequestDto.getRequestId());
                    updateDetail(sendDetailDto);
                    break;
                case SEND_FAIL:
                    updateSendDetailToFinal(sendDetailDto, sendRequestDto.getMsg());
                    break;
                case TO_BE_SEND:
                    sendDetailDto.setStatus(TO_BE_SEND.getValue());
                    sendDetailDto.setRemark(sendRequestDto.getMsg());
                    updateDetail(sendDetailDto);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            log.error("sendContactMessageNow single 发送消息失败：detailId: {}", sendDetailDto.getId(), e);
            updateSendDetailToFinal(sendDetailDto, buildErrorMsg(e));
        }
    }

    /**
     * 更新数据库中发送详情状态
     */
    private void updateDetail(MessageGroupSendDetail detail) {
        // updateTime is stamped on every write. Database errors are only logged, so a failed write
        // leaves the row unchanged while the caller carries on.
        detail.setUpdateTime(new Date());
        try {
            groupSendDetailMapper.updateByPrimaryKeySelective(detail);
        } catch (Exception e) {
            log.error("group send messages id:", detail.getId());
            log.error("group send message ", e);
        }
    }


    /**
     * 将发送详情状态置为发送失败，并记录原因
     */
    private void updateSendDetailToFinal(MessageGroupSendDetail detail, String reason) {
        // Mutates the passed object as well as the row, so callers that keep the object see
        // SEND_FAIL and the reason.
        detail.setStatus(SEND_FAIL.getValue());
        detail.setRemark(reason);
        updateDetail(detail);
    }


    /**
     * Falls back to a generic message when the exception or its message is absent or blank.
     */
    private String buildErrorMsg(Exception e) {
        String errorMsg = "发送消息失败";
        if (Objects.nonNull(e) && StringUtils.isNotBlank(e.getMessage())) {
            errorMsg = e.getMessage();
        }
        // Caps the remark at 50 characters using commons-lang abbreviate. An 80-character message
        // becomes its first 47 characters followed by "...".
        return StringUtils.abbreviate(errorMsg, 50);
    }

    /**
     * 发送消息，构造requestId和msg
     *
     * @param sendDetailDto
     * @param weworkId
     * @param targetId
     * @param content
     * @return
     */
    private GroupSendRequestDto sendMultMessageReturnStatusAndMsg(SendDetailDto sendDetailDto, String weworkId, String targetId, String content, Set<String> urls) {
        // Any exception, including malformed JSON content, is turned into a SEND_FAIL result by
        // the outer catch rather than thrown.
        try {
            //将content从json转换成UniformMsgDto
            List<UniformMsgDto> groupMessageConentDtos = JSON.parseArray(content, UniformMsgDto.class);
            // This format-error result is returned when the content parses to no messages or
            // builds no send DTOs.
            GroupSendRequestDto result = GroupSendRequestDto.build(SEND_FAIL.getValue(), "群发消息内容格式错误");
            if (CollectionUtils.isEmpty(groupMessageConentDtos)) {
                log.error("sendMultMessage error groupMessageConentDtos empty,taskId:{}", sendDetailDto.getTaskId());
                return result;
            }

            //封装MessageDto，并提交发送
            List<SendMessageDto> sendMessageDtoList = buildMessage(groupMessageConentDtos, weworkId, targetId, sendDetailDto);
            if (CollectionUtils.isEmpty(sendMessageDtoList)) {
                log.warn("sendMultMessage sendMessageDtoList empty,taskId:{}", sendDetailDto.getTaskId());
                return result;
            }
            BaseResponse<List<BaseResponse>> response = batchSendMessageReturnRequestIdOrErrorMsg(sendMessageDtoList);
            log.info("groupsend response:{}", JSON.toJSONString(response));
            //成功时取 response.data 中最后一个 baseResponse 作为本次发送结果
            BaseResponse baseResponse;
            // On overall success, the last entry of response.data is taken as the result for the
            // whole batch. A failed top-level response is itself used as the result.
            if (response.getCode() == ResponseCodeType.SUCCESS.getCode()) {
                if (CollectionUtils.isEmpty(response.getData())) {
                    log.error("response.data is null,response={}", response);
                    return null;
                }
                // This loop only logs entries without a requestId. It checks no more entries than
                // there were messages sent, and it does not change the result.
                for (int i=0;i< response.getData().size()&&i<sendMessageDtoList.size();i++){
                    BaseResponse item = response.getData().get(i);
                    if (StringUtils.isBlank(item.getRequestId())){
                        log.warn("requestId is empty,response={}",item);
                    }
                }
                baseResponse = response.getData().get(response.getData().size() - 1);
            } else {
                baseResponse = response;
            }
            Integer code = baseResponse.getCode();
            Integer status;
            String remark;
            // The response code is mapped to a detail status. SUCCESS becomes SENDING because
            // delivery is confirmed later through the requestId. The concurrent-modify codes
            // become TO_BE_SEND so the detail can be sent again. Every other code becomes
            // SEND_FAIL.
            switch (ResponseCodeType.getInstance(code)) {
                case SUCCESS:
                    status = SENDING.getValue();
                    remark = baseResponse.getMsg();
                    break;
                case WEWORK_OFFLINE:
                case REQUEST_PARAM_NOT_INVALID:
                case INTERNAL_SERVER_ERROR:
                case SEND_TIME_OVER_24:
                case CANCEL:
                    status = SEND_FAIL.getValue();
                    remark = baseResponse.getMsg();
                    break;
                case THRESHOLD_EXCEEDED:
                    status = SEND_FAIL.getValue();
                    remark = ResponseCodeType.THRESHOLD_EXCEEDED.getDesc();
                    break;
                case WEWORK_REQUEST_FREQUENTLY:
                    status = SEND_FAIL.getValue();
                    remark = "微信返回：消息发送频繁。为了您的账号安全，系统已经自动停止发送，如须再次发送，请手动点击一键重发";
                    break;
                // Both concurrent-modification codes are treated as temporary, so the detail
                // returns to TO_BE_SEND instead of failing.
                case CONCURRENT_MODIFY:
                case BATCH_PUSH_CONCURRENT_MODIFY:
                    status = TO_BE_SEND.getValue();
                    remark = baseResponse.getMsg();
                    break;
                default:
                    // Code 2001 has no enum case here, but it gets the same remark as
                    // WEWORK_REQUEST_FREQUENTLY. Any other unlisted code fails with the response's
                    // own message.
                    if (code == 2001) {
                        status = SEND_FAIL.getValue();
                        remark = "微信返回：消息发送频繁。为了您的账号安全，系统已经自动停止发送，如须再次发送，请手动点击一键重发";
                    } else {
                        status = SEND_FAIL.getValue();
                        remark = baseResponse.getMsg();
                    }
                    break;
            }
            return GroupSendRequestDto.build(status, remark, baseResponse, baseResponse.getRequestId());

        } catch (Exception e) {
            log.error("群发消息服务调用异常，content={}", content, e);
            return GroupSendRequestDto.build(SEND_FAIL.getValue(), StringUtils.abbreviate("群发消息服务调用异常," + e.getMessage(), 50));
        }
    }


    /**
     * 批量发送消息,返回失败信息
     *
     * @param sendMessageDtos
     * @return
     */
    private BaseResponse<List<BaseResponse>> batchSendMessageReturnRequestIdOrErrorMsg(List<SendMessageDto> sendMessageDtos) {
        log.info("批量发送消息，messageDtos:{}", JSON.toJSONString(sendMessageDtos));
        // An empty list returns null without any push.
        if (CollectionUtils.isEmpty(sendMessageDtos)) {
            log.warn("empty messages");
            return null;
        }
        List<SendMessageDto> batchPushMsgs = Lists.newArrayList();
        List<SendMessageDto> noticeList = Lists.newArrayList();
        //处理消息顺序
        for (SendMessageDto sendMessageDto : sendMessageDtos) {
            // Notice messages are moved to the front and the others keep their order. For example,
            // [text, notice, image] becomes [notice, text, image]. The equality check here is
            // case-sensitive.
            if (StringUtils.equals(sendMessageDto.getMsgType(), JsMsgType.NOTICE.getValue())) {
                noticeList.add(sendMessageDto);
            } else {
                batchPushMsgs.add(sendMessageDto);
            }
        }
        // Exactly one batchPush call is made either way. The only difference is whether notices
        // lead the list.
        if (CollectionUtils.isNotEmpty(noticeList)) {
            if (CollectionUtils.isNotEmpty(batchPushMsgs)) {
                noticeList.addAll(batchPushMsgs);
            }
            //批量推送消息
            return batchPushMsg(noticeList);
        }
        //批量推送消息
        return batchPushMsg(batchPushMsgs);
    }

    /**
     * 批量发送消息
     *
     * @param sendMessageDtos
     * @return
     */
    private BaseResponse<List<BaseResponse>> batchPushMsg(List<SendMessageDto> sendMessageDtos) {
        List<BaseSendReq> baseSendDtos = Lists.newArrayList();
        String notice = null;
        for (SendMessageDto sendMessageDto : sendMessageDtos) {
            // While no non-empty notice has been taken, each notice-type message (matched ignoring
            // case) is taken as the request's notice and left out of the list. After that, later
            // notices are converted like ordinary messages. Messages whose conversion returns null
            // are dropped.
            if (StringUtils.isEmpty(notice) && StringUtils.equalsIgnoreCase(JsMsgType.NOTICE.getValue(), sendMessageDto.getMsgType())) {
                notice = sendMessageDto.getContent();
                continue;
            }
            BaseSendReq baseSendReq = sendMessageDto.convert2BaseSendReq();
            if (Objects.nonNull(baseSendReq)) {
                baseSendDtos.add(baseSendReq);
            }
        }
        // Target, sender, corp, biz, task, detail and deadline all come from the first message.
        // This is valid because buildMessage stamps the same values from a single detail on every
        // message. The list must be non-empty.
        SendMessageDto sendMessageDto = sendMessageDtos.get(0);
        BatchPushMessageReq req = new BatchPushMessageReq();
        req.setTargetId(sendMessageDto.getTargetId());
        // The push type is 0 for a contact target and 1 for any other receive type.
        if (ReceiveType.CONTACT.getType() == sendMessageDto.getTargetType()) {
            req.setType(0);
        } else {
            req.setType(1);
        }
        req.setList(baseSendDtos);
        req.setNotice(notice);
        req.setWeworkId(sendMessageDto.getWeworkId());
        req.setOpPlatform(OpPlatform.MANAGER.getType());
        req.setCorpId(sendMessageDto.getCorpId());
        req.setControl(true);
        req.setBizId(sendMessageDto.getBizId());
        req.setSendDate(new Date());
        req.setTaskType(LinkOpType.BATCHPUSH);
        req.setTaskId(sendMessageDto.getTaskId());
        req.setDetailId(sendMessageDto.getDetailId());
        req.setDeadline(sendMessageDto.getDeadline());
        log.info("req={}", req);
        return messageService.batchPush(req);
    }

    /**
     * 封装消息
     *
     * @param groupMessageConentDtos
     * @param weworkId
     * @param targetId
     * @param sendDetailDto
     * @return
     */
    private List<SendMessageDto> buildMessage(List<UniformMsgDto> groupMessageConentDtos, String weworkId, String targetId, SendDetailDto sendDetailDto) {
        // One SendMessageDto is built per content element, each carrying the same task id, detail
        // id, sender, target, receive type and deadline, so one detail's messages form one batch.
        List<SendMessageDto> list = Lists.newArrayList();
        for (UniformMsgDto uniformMsgDto : groupMessageConentDtos) {
            SendMessageDto item = new SendMessageDto(uniformMsgDto, sendDetailDto.getTaskId(),
                    sendDetailDto.getId(), weworkId,
                    sendDetailDto.getBizId(), sendDetailDto.getCorpId(), targetId, sendDetailDto.getReceiveType(), sendDetailDto.getDeadline());
            list.add(item);
        }
        return list;
    }

    /**
     * The current user is read before validation and is used only in the log line. A type that
     * matches neither TASK nor DETAIL is silently ignored.
     */
    @Override
    public void sendRetryMessage(SendRetryReqDto params) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("sendRetryMessage with params={},userId={}", params, currentUser.getId());
        // 参数校检
        params.validate();

        Long id = params.getId();
        Integer type = params.getType();
        // TASK retries every failed or expired detail of the task, while DETAIL retries a single
        // detail.
        switch (MessageSendRetryType.getType(type)) {
            case TASK:
                this.sendRetryTaskMessage(id);
                break;
            case DETAIL:
                this.sendRetryDetailMessage(id);
                break;
            default:
                break;
        }
    }

    /**
     * 重发详情消息
     *
     * @param detailId 详情id
     */
    private void sendRetryDetailMessage(Long detailId) {

        // A missing detail or one still SENDING is rejected with a BusinessException. The task
        // must exist and be NORMAL, otherwise Preconditions throws an IllegalArgumentException.
        MessageGroupSendDetail messageGroupSendDetail = groupSendDetailMapper.selectByPrimaryKey(detailId);
        // 1.校验
        if (messageGroupSendDetail == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "重发消息不存在");
        }
        // 1.1 正在发送中
        if (messageGroupSendDetail.getStatus().equals(SendStatus.SENDING.getValue())) {
            log.info("send retry detail message is sending, id = {}", detailId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "消息正在发送中");
        }

        log.info("send retry detail message before, {}", JSON.toJSONString(messageGroupSendDetail));

        // 查询到任务
        MessageGroupSendTask messageGroupSendTask = groupSendTaskMapper.selectByPrimaryKey(messageGroupSendDetail.getTaskId());
        // Task checks run before any write, so a rejected retry leaves the detail unchanged.
        Preconditions.checkArgument(messageGroupSendTask != null, "重发消息任务不存在");
        // 发送任务已被禁用, 不可重试
        Preconditions.checkArgument(messageGroupSendTask.getTaskStatus().equals(TaskStatus.NORMAL.getValue()), "任务已禁用,不可重试");

        // 1.2 修改详情为待发送状态
        messageGroupSendDetail.setStatus(SendStatus.TO_BE_SEND.getValue());
        // requestId, completion time and remark are cleared so the old result cannot be matched to
        // or shown for the new attempt. The full, non-selective update is used so that these nulls
        // are also written.
        messageGroupSendDetail.setRequestId(null);
        messageGroupSendDetail.setSendCompleteTime(null);
        messageGroupSendDetail.setRemark(null);
        groupSendDetailMapper.updateByPrimaryKey(messageGroupSendDetail);

        // 2.1 修改任务状态为发送中
        if (!messageGroupSendTask.getSendStatus().equals(SendStatus.SENDING.getValue())) {
            // The task is switched to SENDING only if it is not already, and then the status
            // service is asked to recompute the task's status.
            groupSendTaskMapper.refreshTaskSendStatusBySendStatus(Lists.newArrayList(messageGroupSendTask.getId()), SendStatus.SENDING.getValue(), true);
        }

        // 3.刷新一次状态
        groupSendStatusService.refreshStatus(Sets.newHashSet(messageGroupSendDetail.getTaskId()));

    }


    /**
     * 重发任务消息
     *
     * @param taskId 任务id
     */
    private void sendRetryTaskMessage(Long taskId) {

        // 1.校验
        MessageGroupSendTask messageGroupSendTask = groupSendTaskMapper.selectByPrimaryKey(taskId);
        // Only ALREADY_EXPIRE and SEND_FAIL details are retried. Pending or sending details are
        // left as they are, and an empty result throws a BusinessException.
        Preconditions.checkArgument(messageGroupSendTask != null, "重发消息任务不存在");
        // 发送任务已被禁用, 不可重试
        Preconditions.checkArgument(messageGroupSendTask.getTaskStatus().equals(TaskStatus.NORMAL.getValue()), "任务已禁用,不可重试");

        // 1.1 查询要重发消息的详情id列表

        // 根据taskId查询所有的 已过期 和 发送失败 的消息详情
        List<MessageGroupSendDetail> messageGroupSendDetailList =
                groupSendDetailMapper.queryDetailListByTaskIdAndStatus(taskId, Sets.newHashSet(SendStatus.ALREADY_EXPIRE.getValue(),
                        SendStatus.SEND_FAIL.getValue()));

        // 1.2 根据详情id更新状态
        if (CollectionUtils.isEmpty(messageGroupSendDetailList)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "没有需要重发的消息");
        }

        // The details were queried by this task id, so this list holds that id, and it is used for
        // the task status update.
        List<Long> taskIds = messageGroupSendDetailList.stream().map(a -> a.getTaskId()).distinct().collect(Collectors.toList());

        // 待重发的消息id集合
        Set<Long> retryDetailIds = messageGroupSendDetailList.stream().map(a -> a.getId()).collect(Collectors.toSet());
        log.info("send retry subTask message, retryDetailIds = {}", retryDetailIds);
        if (CollectionUtils.isEmpty(retryDetailIds)) {
            log.info("没有失败的消息需要重发, taskId={}", taskId);
            return;
        }

        // 重置所有待重发消息详情的状态
        List<List<Long>> partition = Lists.partition(Lists.newArrayList(retryDetailIds), 300);
        // The detail statuses are reset in chunks of 300 ids. The task is then set to SENDING and
        // its arrival count is reset, so counts rebuild as the retried details complete.
        for (int i = 0; i < partition.size(); i++) {
            groupSendDetailMapper.resetDetailStatus(partition.get(i), SendStatus.TO_BE_SEND.getValue(), null);
        }

        // 1.3 将本次有失败消息重发的群发消息由完成状态调整为发送
        groupSendTaskMapper.updateSendStatus(taskIds, SENDING.getValue());

        // 重置群发任务的到达人数
        groupSendTaskMapper.reSetArriveNum(Lists.newArrayList(taskId));
    }
}
