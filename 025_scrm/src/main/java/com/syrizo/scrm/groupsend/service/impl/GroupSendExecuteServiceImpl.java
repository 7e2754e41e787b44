/*
 * Runs bulk "customer group send" tasks through the enterprise-messaging mass-message API, then
 * later reconciles the results the platform reports back. systemTaskSendStart loads pending
 * API-type tasks and their uploaded materials, then sendTask splits each task's recipients by
 * sender and turns the task content into MassMsgParams through buildMassMsgParams and
 * fillAttachment. updateTaskAndDetail records each call's outcome: some recipients fail, some are
 * converted to sidebar to-do items with a reminder, and the rest move to SENDING with the returned
 * msgId. freshSendTime later matches stored WeworkGroupMsgResult rows to those msgIds, marks
 * details as sent or failed or converted, notifies SOP task tracking, and refreshes task status.
 */
package com.syrizo.scrm.groupsend.service.impl;

import cn.mirevo.wework.sdk.api.external.MassMsgPushClient;
import cn.mirevo.wework.sdk.entity.external.massmsg.MassMsgParams;
import cn.mirevo.wework.sdk.entity.external.massmsg.MassMsgResp;
import cn.mirevo.wework.sdk.entity.external.msg.Attachment;
import cn.mirevo.wework.sdk.entity.external.msg.File;
import cn.mirevo.wework.sdk.entity.external.msg.Image;
import cn.mirevo.wework.sdk.entity.external.msg.Link;
import cn.mirevo.wework.sdk.entity.external.msg.MiniProgram;
import cn.mirevo.wework.sdk.entity.external.msg.Text;
import cn.mirevo.wework.sdk.entity.external.msg.Video;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.jsmsg.JsNewsDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.AutoChangeTaskType;
import com.syrizo.scrm.common.enums.GroupSendContactStatus;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.QueryType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.service.SopTaskStatusService;
import com.syrizo.scrm.dal.groupsend.dto.GroupSendMsgDto;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.WeworkGroupMsgResult;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkGroupMsgResultMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardStageMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.groupsend.service.GroupSendDetailService;
import com.syrizo.scrm.groupsend.service.GroupSendExecuteService;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.material.dto.request.QueryMaterialReqDto;
import com.syrizo.scrm.material.dto.response.MaterialListRespDto;
import com.syrizo.scrm.material.dto.response.MaterialRespDto;
import com.syrizo.scrm.material.service.MaterialManagerService;
import com.syrizo.scrm.remind.dto.req.AddRemindReqDto;
import com.syrizo.scrm.remind.dto.req.RemindDetailReqDto;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.service.MeetingUrlService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import org.springframework.stereotype.Service;

/**
 * Stateless apart from the lock and injected collaborators; every database change goes through the
 * injected mappers and services, so a caller sees the results only after each method returns.
 */
@Service
public class GroupSendExecuteServiceImpl implements GroupSendExecuteService {

    private static final Logger log = LoggerFactory.getLogger(GroupSendExecuteServiceImpl.class);

    @Autowired
    private MessageGroupSendTaskMapper groupSendTaskMapper;
    @Autowired
    private MessageGroupSendDetailMapper groupSendDetailMapper;
    @Autowired
    private GroupSendDetailService groupSendDetailService;
    @Autowired
    private MassMsgPushClient massMsgPushClient;
    @Autowired
    private WeworkUserService weworkUserService;
    @Autowired
    private MaterialManagerService materialManagerService;
    @Autowired
    private WeworkGroupMsgResultMapper msgResultMapper;
    @Autowired
    private GroupSendService groupSendService;
    @Autowired
    private RemindService remindService;
    @Autowired
    private MarketingRewardMapper marketingRewardMapper;
    @Autowired
    private MarketingRewardStageMapper marketingRewardStageMapper;
    @Autowired
    private SopTaskStatusService sopTaskStatusService;
    @Autowired
    private MeetingMapper meetingMapper;
    @Autowired
    private MeetingUrlService meetingUrlService;
    @Resource
    private MeetingUrlCommonService meetingUrlCommonService;
    @Resource
    private MeetingCacheService meetingCacheService;

    /**
     * Reminder text placed on every to-do reminder this class creates, both at send time and
     * during reconciliation.
     */
    private static final String REMIND_STR = "您有一项「客户群发」待办，请前往侧边栏【示例助手】—【待办事项】尽快完成哦~";
    /**
     * Instance-wide monitor used by systemTaskSendStart so that overlapping invocations on this
     * bean run one after another instead of sending the same pending details twice; it does not
     * coordinate separate JVMs.
     */
    private final Object lock = new Object();

    /**
     * Entry point for sending. It holds the lock for the whole run, so a slow run delays the next
     * one rather than overlapping with it.
     */
    @Override
    public void systemTaskSendStart() {
        log.info("systemTaskSendStart start");
        synchronized (lock) {
            // Selects only tasks that still have API-type details in TO_BE_SEND. An empty result
            // returns at once and never touches the material service.
            List<Long> taskIds = groupSendDetailMapper.queryNeedSendTaskIds(GroupSendTaskType.QYAPI.getValue(), SendStatus.TO_BE_SEND.getValue());
            if (CollectionUtils.isEmpty(taskIds)) {
                return;
            }
            log.info("有个{}任务待发送", taskIds.size());
            long startTime = System.currentTimeMillis();
            // Tasks are loaded once here only to resolve materials; sendTask re-reads each task by
            // primary key, so the copy it sends reflects the row as of that moment.
            List<MessageGroupSendTask> tasks = groupSendTaskMapper.queryByIds(taskIds);
            // 每个task的信息
            Map<Long, MaterialListRespDto> taskId2MaterialList = getTaskMaterial(tasks);
            // Tasks are sent one after another in the order the detail query returned them.
            // Per-recipient API failures are caught inside sendTask; an exception from a mapper or
            // service would end the rest of this loop.
            for (Long taskId : taskIds) {
                sendTask(taskId2MaterialList, taskId);
            }
            log.info("systemTaskSendStart end,wasteTime={}", System.currentTimeMillis() - startTime);

        }
    }

    /**
     * Builds a task-id to material-list map. It makes one material query per corpId and merges the
     * results, then keys them by fkId, which is set to the task id in each request.
     */
    private Map<Long, MaterialListRespDto> getTaskMaterial(List<MessageGroupSendTask> tasks) {
        List<QueryMaterialReqDto> reqDtos = tasks.stream().map(a -> {
            QueryMaterialReqDto dto = new QueryMaterialReqDto();
            dto.setFkId(a.getId());
            // fkType 1 is the foreign-key kind used for group-send tasks in the material lookup;
            // the value is passed through unchanged.
            dto.setFkType(1);
            return dto;
        }).collect(Collectors.toList());
        List<MaterialListRespDto> materialListRespDtoList = Lists.newArrayList();
        // Material queries are scoped by corp, so tasks are grouped by corpId first. For example,
        // tasks 5 and 7 in corp A and task 9 in corp B give two query calls.
        Map<String, List<MessageGroupSendTask>> corpId2List = tasks.stream().collect(Collectors.groupingBy(MessageGroupSendTask::getCorpId));
        corpId2List.forEach((corpId, list) -> {
            // The bizId of the first task in each corp group stands for the whole group.
            Long bizId = list.get(0).getBizId();
            List<MaterialListRespDto> temList = materialManagerService.query(bizId, corpId, reqDtos);
            materialListRespDtoList.addAll(temList);
        });
        // Collectors.toMap rejects duplicate keys, so this relies on the material service
        // returning at most one list per fkId across all corp queries.
        return materialListRespDtoList.stream().collect(Collectors.toMap(MaterialListRespDto::getFkId, a -> a));
    }

    /**
     * Sends one task. Its not-yet-sent API details are grouped by sender number, and each sender's
     * recipients are pushed in batches of up to 10000. Each batch makes one massMsgSend call and
     * then one updateTaskAndDetail call that records the outcome.
     */
    private void sendTask(Map<Long, MaterialListRespDto> taskId2MaterialList, Long taskId) {
        // The task row supplies corpId, content, queryType, fkType and the auto-change settings
        // used by the builders and by updateTaskAndDetail.
        MessageGroupSendTask task = groupSendTaskMapper.selectByPrimaryKey(taskId);

        // 查询需要执行的客户
        List<MessageGroupSendDetail> details = groupSendDetailMapper.queryNotSendSystemSendByTaskIds(Lists.newArrayList(taskId),
                GroupSendTaskType.QYAPI.getValue());
        //按发送者分组
        Map<String, List<MessageGroupSendDetail>> sendWeworkNums2List = details.stream().collect(Collectors.groupingBy(MessageGroupSendDetail::getSendWeworkNum));
        // A task with no material entry, or an empty material list, leaves url2MediaId empty.
        // Image, video, file and mini-program attachments then get null media ids.
        MaterialListRespDto materialListRespDto = taskId2MaterialList.get(taskId);
        Map<String, String> url2MediaId = Maps.newHashMap();
        // When two materials share a fileUrl, the merge function (a, b) -> a keeps the first
        // mediaId.
        if (materialListRespDto != null && CollectionUtils.isNotEmpty(materialListRespDto.getMaterialReqDtoList())) {
            url2MediaId = materialListRespDto.getMaterialReqDtoList().stream().collect(Collectors.toMap(MaterialRespDto::getFileUrl, MaterialRespDto::getMediaId, (a, b) -> a));
        }

        // The sender numbers come from the grouping keys, so the lookup covers exactly the senders
        // that have pending details for this task.
        List<String> weworkUserNums = new ArrayList<>(sendWeworkNums2List.keySet());
        // 只是weworkUser对应的Id，不是外部联系人Id
        Map<String, String> userNum2UserId = weworkUserService.getWeworkUserIdMapByNums(weworkUserNums);

        // Sender display names fill the "{成员昵称}" placeholder in meeting content; a sender with no
        // name record gets an empty string.
        Map<String, String> userNum2WeworkUserName =
                weworkUserService.queryWeworkUserInfoByNums(weworkUserNums).stream()
                        .collect(Collectors.toMap(a -> a.getWeworkNum(), a -> a.getWeworkName()));
        // The lambda below needs an effectively final reference, and url2MediaId is reassigned
        // above, so it is copied here.
        Map<String, String> finalUrl2MediaId = url2MediaId;

        // Each sender is handled independently. A return inside this lambda only skips the current
        // sender and moves on to the next.
        sendWeworkNums2List.forEach((sendWeworkUserNum, list) -> {
            String weworkUserId = userNum2UserId.getOrDefault(sendWeworkUserNum, "");
            String weworkUserName = userNum2WeworkUserName.getOrDefault(sendWeworkUserNum, "");
            // Without a platform user id the sender cannot be named in the request. Its details
            // are left untouched in TO_BE_SEND, so a later run picks them up again.
            if (StringUtils.isBlank(weworkUserId)) {
                log.error("业务异常:weworkUserId is empty, userNum={}", sendWeworkUserNum);
                return;
            }
            // The grouping was built from all not-yet-sent details. This keeps only those still
            // exactly TO_BE_SEND, and a sender left with none is skipped.
            list = list.stream().filter(a -> a.getStatus().equals(SendStatus.TO_BE_SEND.getValue())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(list)) {
                log.info("list is empty");
                return;
            }
            // Lists.partition returns consecutive views of at most 10000 elements. For example,
            // 23000 details become batches of 10000, 10000 and 3000, each sent as its own request
            // and getting its own msgId.
            List<List<MessageGroupSendDetail>> partition = Lists.partition(list, 10000);
            for (List<MessageGroupSendDetail> subList : partition) {
                // 构建参数
                MassMsgParams massMsgParams = buildMassMsgParams(task, finalUrl2MediaId, sendWeworkUserNum, subList, weworkUserId, weworkUserName);
                // msgId stays null whenever the call throws, so failed batches store no msgId on
                // their detail rows.
                String msgId = null;
                List<String> failList = Lists.newArrayList();
                List<String> neetChangedList = Lists.newArrayList();
                String remark;
                // Exactly one of the branches below assigns remark, and together they set how
                // updateTaskAndDetail splits the batch. failList always ends as SEND_FAIL.
                // neetChangedList is converted to a sidebar to-do when the task's auto-change type
                // is CHANGE, and is failed when it is DEFAULT.
                try {
                    log.info("massMsgParam={}", massMsgParams);
                    // The request goes to the task's corp. A successful response still carries a
                    // per-recipient failList, which is taken as the needs-change list.
                    MassMsgResp resp = massMsgPushClient.massMsgSend(task.getCorpId(), massMsgParams);
                    log.info("massMsgSend with resp={}", resp);
                    msgId = resp.getMsgId();
                    neetChangedList = resp.getFailList();
                    // On success the only recipients affected by remark are the platform's
                    // failList entries, and they get the LIMITED description.
                    remark = GroupSendContactStatus.LIMITED.getDesc();
                } catch (WeworkException e) {
                    log.error("call massMsgSend use massMsgParams={} with weworkError", massMsgParams, e);
                    if (e.getErrorCode().equals(41048)) {
                        // For error code 41048 the whole batch is treated like the success-path
                        // failList: every receiver goes to the needs-change list with the LIMITED
                        // remark.
                        List<String> externalUserIds = subList.stream().map(MessageGroupSendDetail::getReceiveId).collect(Collectors.toList());
                        neetChangedList.addAll(externalUserIds);
                        remark = GroupSendContactStatus.LIMITED.getDesc();
                        log.info("collect 41048 failList");
                    } else if (e.getErrorCode().equals(84061)) {
                        // For error code 84061 the whole batch fails outright, and its remark is
                        // the NOT_FRIEND description, which getByDesc later maps back to a contact
                        // status.
                        List<String> externalUserIds = subList.stream().map(MessageGroupSendDetail::getReceiveId).collect(Collectors.toList());
                        failList.addAll(externalUserIds);
                        remark = GroupSendContactStatus.NOT_FRIEND.getDesc();
                        log.info("collect 84061 failList");
                    } else {
                        // Any other platform error fails the whole batch.
                        List<String> externalUserIds = subList.stream().map(MessageGroupSendDetail::getReceiveId).collect(Collectors.toList());
                        failList.addAll(externalUserIds);
                        // abbreviate caps the stored remark at 64 characters, including the
                        // trailing "..." when it cuts the text.
                        remark = StringUtils.abbreviate(e.getErrorMsg(), 64);
                        log.info("collect weworkException failList");
                    }
                } catch (Exception e) {
                    // Non-platform exceptions, for example network or mapping errors, fail the
                    // whole batch the same way, with the exception message as the remark.
                    log.error("call massMsgSend use massMsgParams={} with error", massMsgParams, e);
                    List<String> externalUserIds = subList.stream().map(MessageGroupSendDetail::getReceiveId).collect(Collectors.toList());
                    failList.addAll(externalUserIds);
                    // A null exception message gives a null remark, because abbreviate passes null
                    // through.
                    remark = StringUtils.abbreviate(e.getMessage(), 64);
                    log.info("collect exception failList");
                }

                // Runs for every batch, whether it succeeded or failed, so each batch's details
                // leave TO_BE_SEND in this run.
                updateTaskAndDetail(task, subList, msgId, neetChangedList, failList, remark);
            }
        });
    }

    /**
     * Writes one batch's outcome. Details in the needs-change list become sidebar to-dos when the
     * task is QYAPI with auto-change CHANGE, and failed details become SEND_FAIL with remark and
     * contact status. Every other detail in the batch becomes SENDING with msgId. Finally the task
     * is marked SENDING and its overall status is recalculated.
     */
    private void updateTaskAndDetail(MessageGroupSendTask task, List<MessageGroupSendDetail> list,
                                     String msgId, List<String> neetChangedList, List<String> failList, String remark) {
        // 处理失败的客户
        log.info("updateTaskAndDetail msgId={}, failList={},needChangedList={}, remark={}", msgId, failList, neetChangedList, remark);
        // Collects the ids of every detail already handled as converted or failed, so the success
        // step below can exclude them.
        Set<Long> ids = Sets.newHashSet();
        List<RemindDetailReqDto> remindDetailReqDtos = Lists.newArrayList();
        // Lets the SOP notification and reminder code go from a detail id back to its receiver.
        // Detail ids are primary keys, so toMap sees no duplicates.
        Map<Long, MessageGroupSendDetail> detailId2Entity =
                list.stream().collect(Collectors.toMap(MessageGroupSendDetail::getId, a -> a));
        // When both lists are empty the whole batch skips straight to the success update.
        if (CollectionUtils.isNotEmpty(failList) || CollectionUtils.isNotEmpty(neetChangedList)) {
            // Copied into sets so that the contains checks below are hash lookups, and so that
            // finalFailSet can be extended without changing the caller's list.
            Set<String> finalFailSet = Sets.newHashSet(failList);
            Set<String> finalNeetChangedList = Sets.newHashSet(neetChangedList);
            // Conversion happens only for API tasks configured to auto-change. Only receivers in
            // the needs-change list are matched, and failList receivers are never converted.
            if (task.getTaskType().equals(GroupSendTaskType.QYAPI.getValue())
                    && task.getAutoChangeTaskType().equals(AutoChangeTaskType.CHANGE.getType())) {
                // 需要转待办发送，变更detail信息（待完成），并和保留的发成功的任务积累一起创建提醒信息
                Set<Long> updateIds = list.stream().filter(a -> finalNeetChangedList.contains(a.getReceiveId())).map(MessageGroupSendDetail::getId).collect(Collectors.toSet());
                // deadline stays null unless timeoutGap is positive. For example, a timeoutGap of
                // 24 gives a deadline 24 hours after this moment.
                Date deadline = null;
                if (task.getTimeoutGap() != null && task.getTimeoutGap() > 0) {
                    deadline = DateUtils.addHours(new Date(), task.getTimeoutGap());
                }
                // The matched details switch to the SIDEBAR task type with the deadline, so they
                // are no longer picked up by the API sender.
                groupSendDetailMapper.updateTaskTypeByIds(updateIds, GroupSendTaskType.SIDEBAR.getValue(), deadline);

                // Reminder entries are only collected here; they are sent as one reminder for the
                // whole batch after all updates.
                collectNeetRemindDetail(updateIds, remindDetailReqDtos, detailId2Entity);
                ids.addAll(updateIds);
            }

            // With the DEFAULT type, needs-change receivers are failed along with failList. A type
            // that is neither CHANGE nor DEFAULT leaves them untouched here, so the success step
            // marks them SENDING.
            if (task.getAutoChangeTaskType() == AutoChangeTaskType.DEFAULT.getType()) {
                finalFailSet.addAll(finalNeetChangedList);
            }

            // Each detail is matched by receiveId against the combined fail set.
            if (CollectionUtils.isNotEmpty(finalFailSet)) {
                Set<Long> updateIds =
                        list.stream().filter(a -> finalFailSet.contains(a.getReceiveId())).map(MessageGroupSendDetail::getId).collect(Collectors.toSet());
                // Turns the remark back into a contact status; free-text error messages match no
                // description, so the contact status is written as null.
                GroupSendContactStatus contactStatus = GroupSendContactStatus.getByDesc(remark);
                // msgId is written as null for failed details, so reconciliation by msgId never
                // touches them again.
                groupSendDetailMapper.updateStatusByIds(updateIds, SendStatus.SEND_FAIL.getValue(), remark, null, contactStatus != null ? contactStatus.getValue() : null);
                // 通知SOP任务
                for (Long subTaskId : updateIds) {
                    // Each failed detail is reported to SOP tracking as FAIL with the same remark.
                    MessageGroupSendDetail detail = detailId2Entity.get(subTaskId);
                    sopTaskStatusService.sendSopTaskStatusMsg(task.getId(), subTaskId, SopTaskType.GROUP_SEND, detail.getReceiveId(), TaskRunStatusEnum.FAIL.getStatus(), remark, null);
                }
                ids.addAll(updateIds);
            }
        }
        // At most one reminder is created per batch, and only when at least one detail was
        // converted.
        if (CollectionUtils.isNotEmpty(remindDetailReqDtos)) {
            AddRemindReqDto addRemindReqDto = new AddRemindReqDto(-1L, task.getBizId(), task.getCorpId(), 2, 1, REMIND_STR, task.getId(), -1L, 0, remindDetailReqDtos);
            remindService.addRemind(addRemindReqDto);
        }

        // Success is everything left over. For example, receivers a, b, c with a platform failList
        // of [b] and auto-change CHANGE give b a sidebar to-do and a reminder, while a and c
        // become SENDING with msgId. With DEFAULT, b becomes SEND_FAIL with the LIMITED remark
        // instead.
        List<Long> successIds = list.stream().map(MessageGroupSendDetail::getId).filter(id -> !ids.contains(id)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(successIds)) {
            groupSendDetailMapper.updateStatusByIds(successIds, SendStatus.SENDING.getValue(), null, msgId, null);
        }
        // The task becomes SENDING even when every detail in the batch failed; updateTaskStatus
        // then recomputes it from the detail rows.
        groupSendTaskMapper.updateSendStatus(Lists.newArrayList(task.getId()), SendStatus.SENDING.getValue());
        // Called once per batch, so a task split into three batches has its status recalculated
        // three times.
        groupSendService.updateTaskStatus(Lists.newArrayList(task.getId()));
    }

    /**
     * Turns converted detail ids into reminder entries. An id with no entity in the batch map is
     * skipped, and the last argument is 2 for chatroom receivers and 1 for all others.
     */
    private void collectNeetRemindDetail(Set<Long> ids, List<RemindDetailReqDto> remindDetailReqDtos,
                                         Map<Long, MessageGroupSendDetail> detailId2Entity) {
        for (Long id : ids) {
            MessageGroupSendDetail detail = detailId2Entity.get(id);
            if (Objects.isNull(detail)) {
                continue;
            }
            RemindDetailReqDto remindDetailReqDto;
            if (detail.getReceiveType().equals(ReceiveType.CHATROOM.getType())) {
                remindDetailReqDto = new RemindDetailReqDto(detail.getSendWeworkNum(), new Date(), detail.getReceiveId(), 2);
            } else {
                remindDetailReqDto = new RemindDetailReqDto(detail.getSendWeworkNum(), new Date(), detail.getReceiveId(), 1);
            }

            remindDetailReqDtos.add(remindDetailReqDto);
        }
    }

    /**
     * 构建参数
     */
    private MassMsgParams buildMassMsgParams(MessageGroupSendTask task, Map<String, String> finalUrl2MediaId,
                                             String sendWeworkUserNum, List<MessageGroupSendDetail> list, String weworkUserId,
                                             String weworkUserName) {
        // Builds one API request for one sender and one batch. It chooses group or single chat
        // from the task's queryType, sets the sender, and fills the text and attachments from the
        // task's JSON content.
        MassMsgParams massMsgParams = new MassMsgParams();
        List<String> externalUserIds = Lists.newArrayList();
        String chatType;
        // For chat-room tasks the external user list stays empty, so the receivers of the batch
        // are not named in the request; only single-chat tasks list each receiveId.
        if (task.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
            chatType = "group";
        } else {
            chatType = "single";
            externalUserIds = list.stream().map(MessageGroupSendDetail::getReceiveId).collect(Collectors.toList());
        }
        // The batch is never empty here, because sendTask skips empty lists and partitions never
        // yield empty views. The first detail's extField1 supplies the ${customstr} value for the
        // whole batch.
        String params = list.get(0).getExtField1();
        massMsgParams.setChatType(chatType);
        // The literal sender number "emptyUserNum" produces an empty sender field instead of the
        // looked-up user id.
        if ("emptyUserNum".equals(sendWeworkUserNum)) {
            massMsgParams.setSender("");
        } else {
            massMsgParams.setSender(weworkUserId);
        }

        massMsgParams.setExternalUserId(externalUserIds);

        // Task content is re-parsed for every batch, so the in-place changes fillAttachment makes
        // to meeting entries do not carry over into the next batch.
        List<UniformMsgDto> msgList = JSONArray.parseArray(task.getContent(), UniformMsgDto.class);
        // text只能收集成一个，但是其他可以收集多个
        Text text = new Text();
        List<Attachment> attachments = Lists.newArrayList();
        // text and attachments are filled in place; nothing is returned.
        fillAttachment(finalUrl2MediaId, msgList, text, attachments, params, task, sendWeworkUserNum, weworkUserName);
        massMsgParams.setText(text);
        massMsgParams.setAttachments(attachments);
        return massMsgParams;
    }

    /**
     * Walks the task's message entries in order and fills the shared text and attachment list.
     * Text-like types, such as plain text, friend-fission wording and meetings, set the text or
     * add a link. Other types become image, video, mini-program, file or link attachments, with
     * media ids resolved by URL.
     */
    private void fillAttachment(Map<String, String> finalUrl2MediaId, List<UniformMsgDto> msgList,
                                Text text, List<Attachment> attachments, String params, MessageGroupSendTask task,
                                String weworkUserNum, String weworkUserName) {
        // Reward counts are loaded once per call, and only for friend-fission tasks; for other
        // tasks both maps stay empty, so every remaining reward computes to 0.
        Map<Integer, Integer> stageRewardCountMap = Maps.newHashMap();
        Map<Integer, Integer> receiveStageRewardCountMap = Maps.newHashMap();
        if (task.getFkType().equals(GroupSendFkType.FRIEND_FISSION.getType())) {
            stageRewardCountMap = marketingRewardStageMapper.getStageRewardCountByPlanId(task.getFkTaskId());
            receiveStageRewardCountMap = marketingRewardMapper.getReceiveStageRewardCountByPlanId(task.getFkTaskId());
        }

        log.info("fillAttachment msgList = {}", msgList);
        // Entries whose msgType is unknown to JsMsgType are logged and skipped, without ending the
        // loop.
        for (UniformMsgDto dto: msgList) {
            JsMsgType jsMsgType = JsMsgType.get(dto.getMsgType());
            if (jsMsgType == null) {
                log.warn("不支持的msgType:{}", dto.getMsgType());
                continue;
            }
            // Each text-like branch ends with continue, so the attachment switch below only sees
            // non-text types.
            if (jsMsgType.isText()) {
                if (jsMsgType == JsMsgType.MEETING) {
                    String meetingContent = dto.getContent();
                    // The meeting is looked up by the task's fkTaskId, so for meeting messages
                    // that id is a meeting key.
                    Meeting meeting = meetingMapper.selectByPrimaryKey(task.getFkTaskId());
                    // 会议的链接类型
                    if (Objects.nonNull(meeting) && meeting.getInviteInfoType() == 1) {
                        // With invite type 1 the meeting content is a JSON news object, so
                        // placeholders are replaced inside the JSON text before it is parsed.
                        log.info("meetingContent replace before {}", meetingContent);
                        // With live delivery switched on, the plain meeting URL is replaced by a
                        // per-sender authorised URL. The inviting sender is also cached until the
                        // meeting's end time, and a failed cache write is only logged and does not
                        // stop the send.
                        if (meeting.getLiveDeliverySwitch() == 1) {
                            String wechatAuthMeetingCommerceUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(),
                                    null, meeting.getNum(), weworkUserNum, false, meeting.getRoomId(), meeting.getMeetingUrl(), meeting.getLiveDeliveryAuthMode());
                            meetingContent = meetingContent.replace(meeting.getMeetingUrl(), wechatAuthMeetingCommerceUrl);
                            try {
                                meetingCacheService.setInviteUserId(meeting.getBizId(), weworkUserNum, meeting.getEndTime(), null);
                            } catch (Exception e) {
                                log.error("setInviteUserId error", e);
                            }
                        }
                        // In this link branch ${customstr} is always removed and never filled with
                        // the detail's extField1, unlike the text branch below.
                        if (meetingContent.contains("${customstr}")) {
                            meetingContent = meetingContent.replace("${customstr}", "");
                        }
                        if (meetingContent.contains("{成员昵称}")) {
                            meetingContent = meetingContent.replace("{成员昵称}", weworkUserName);
                        }
                        log.info("meetingContent replace after {}", meetingContent);
                        // If parsing fails, the empty JsNewsDto created here is kept, so the link
                        // attachment is built with null title, description, picture and URL.
                        JsNewsDto newsDto = new JsNewsDto();
                        try {
                            newsDto = JacksonUtil.str2Obj(meetingContent, JsNewsDto.class);
                        } catch (IOException e) {
                            log.error("parse JsNewsDto ", e);
                        }
                        // The entry is rewritten in place as a NEWS message so that collectNews
                        // can read it like any other news entry.
                        dto.setContent(null);
                        dto.setMsgType(JsMsgType.NEWS.getValue());
                        dto.setNews(newsDto);
                        attachments.add(GroupSendExecuteServiceImpl.this.collectNews(dto));
                        continue;
                    } else {
                        // Text-mode meeting content. ${customstr} is filled with extField1 when
                        // both are non-blank and removed otherwise, and {成员昵称} becomes the
                        // sender's name.
                        log.info("meetingContent text replace before {}", meetingContent);
                        if (StringUtils.isNotBlank(params) && StringUtils.isNotBlank(meetingContent)) {
                            meetingContent = meetingContent.replace("${customstr}", params);
                        }
                        if (meetingContent.contains("{成员昵称}")) {
                            meetingContent = meetingContent.replace("{成员昵称}", weworkUserName);
                        }
                        // Covers the case where params was blank, so no ${customstr} is left in
                        // the text that is sent.
                        if (meetingContent.contains("${customstr}")) {
                            meetingContent = meetingContent.replace("${customstr}", "");
                        }
                        // The URL replacement happens after placeholder substitution, so a URL
                        // inside the filled-in text is also swapped. Unlike the link branch, this
                        // runs even when meeting is null for other invite types only if it exists.
                        if (Objects.nonNull(meeting) && meeting.getLiveDeliverySwitch() == 1) {
                            String wechatAuthMeetingCommerceUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(),
                                    null, meeting.getNum(), weworkUserNum, false, meeting.getRoomId(), meeting.getMeetingUrl(), meeting.getLiveDeliveryAuthMode());
                            meetingContent = meetingContent.replace(meeting.getMeetingUrl(), wechatAuthMeetingCommerceUrl);
                            try {
                                meetingCacheService.setInviteUserId(meeting.getBizId(), weworkUserNum, meeting.getEndTime(), null);
                            } catch (Exception e) {
                                log.error("setInviteUserId error", e);
                            }
                        }
                        log.info("meetingContent text replace after {}", meetingContent);
                        // This overwrites any text set by an earlier entry.
                        text.setContent(meetingContent);
                        continue;
                    }
                } else if (jsMsgType == JsMsgType.FRIEND_FISSION_WORDS) {
                    // Friend-fission wording gets its reward placeholders filled, and the
                    // member-nickname placeholder is always cleared.
                    String ffWordContent = dto.getContent();
                    ffWordContent = replaceFriendFissionPlaceHolder(stageRewardCountMap, receiveStageRewardCountMap, ffWordContent);
                    if (ffWordContent.contains("{成员昵称}")) {
                        ffWordContent = ffWordContent.replace("{成员昵称}", "");
                    }
                    text.setContent(ffWordContent);
                    continue;
                } else {
                    // 普通文本信息
                    String content = dto.getContent();
                    // Plain text has the member-nickname placeholder removed rather than filled;
                    // only meeting content receives the sender name.
                    if (content.contains("{成员昵称}")) {
                        content = content.replace("{成员昵称}", "");
                    }
                    text.setContent(content);
                    continue;
                }
            }
            // A new Attachment is created for every non-text entry and added after the switch,
            // whatever the switch did with it.
            Attachment attachment = new Attachment();
            switch (jsMsgType) {
                case IMAGE:
                    attachment.setMsgType(dto.getMsgType());
                    Image image = new Image();
                    // A file URL with no uploaded material gives a null mediaId here; this applies
                    // to images, videos and files alike.
                    image.setMediaId(finalUrl2MediaId.get(dto.getFile().getFileUrl()));
                    attachment.setImage(image);
                    break;
                case VIDEO:
                    attachment.setMsgType(dto.getMsgType());
                    Video video = new Video();
                    video.setMediaId(finalUrl2MediaId.get(dto.getFile().getFileUrl()));
                    attachment.setVideo(video);
                    break;
                case MINI_PROGRAM:
                    attachment.setMsgType(dto.getMsgType());
                    MiniProgram miniProgram = new MiniProgram();
                    miniProgram.setAppId(dto.getMiniprogram().getAppid());
                    miniProgram.setPage(dto.getMiniprogram().getPage());
                    miniProgram.setTitle(dto.getMiniprogram().getTitle());
                    // The mini-program cover image is resolved through the same URL to media-id
                    // map as file attachments.
                    miniProgram.setPicMediaId(finalUrl2MediaId.get(dto.getMiniprogram().getImgUrl()));
                    attachment.setMiniProgram(miniProgram);
                    break;
                case NEWS:
                    // Replaces the prepared attachment with the link built by collectNews.
                    attachment = collectNews(dto);
                    break;
                case FILE:
                    attachment.setMsgType(dto.getMsgType());
                    File file = new File();
                    file.setMediaId(finalUrl2MediaId.get(dto.getFile().getFileUrl()));
                    attachment.setFile(file);
                    break;
                default:
            }
            // Attachments keep the order of the entries in the task content.
            attachments.add(attachment);
        }
    }

    /**
     * Converts a news entry into a "link" attachment by copying title, description, image URL and
     * link from dto.getNews(), so callers must make sure news is set.
     */
    private Attachment collectNews(UniformMsgDto dto) {
        Attachment attachment = new Attachment();
        attachment.setMsgType("link");
        Link link = new Link();
        link.setTitle(dto.getNews().getTitle());
        link.setDesc(dto.getNews().getDesc());
        link.setPicUrl(dto.getNews().getImgUrl());
        link.setUrl(dto.getNews().getLink());
        attachment.setLink(link);
        return attachment;
    }

    /**
     * Fills friend-fission placeholders. ${nickname} is removed, and ${remainReward-N} for stages
     * 1 to 3 becomes the stage's reward count minus the number already received, floored at zero.
     * For example, stage 1 with 10 rewards and 7 received gives "3", and 12 received gives "0".
     */
    private String replaceFriendFissionPlaceHolder(Map<Integer, Integer> stageRewardCountMap, Map<Integer, Integer> receiveStageRewardCountMap, String ffWordContent) {
        if (ffWordContent.contains("${nickname}")) {
            ffWordContent = StringUtils.replace(ffWordContent, "${nickname}", "");
        }
        // A stage missing from either map counts as 0, so a stage with no configured rewards
        // always shows 0.
        if (ffWordContent.contains("${remainReward-1}")) {
            int firstStageRewardCount = stageRewardCountMap.getOrDefault(1, 0);
            int firstStageReceiveCount = MapUtils.getIntValue(receiveStageRewardCountMap, 1, 0);
            int value = Math.max(firstStageRewardCount - firstStageReceiveCount, 0);
            ffWordContent = StringUtils.replace(ffWordContent, "${remainReward-1}", Integer.toString(value));
        }
        if (ffWordContent.contains("${remainReward-2}")) {
            int firstStageRewardCount = stageRewardCountMap.getOrDefault(2, 0);
            int firstStageReceiveCount = MapUtils.getIntValue(receiveStageRewardCountMap, 2, 0);
            int value = Math.max(firstStageRewardCount - firstStageReceiveCount, 0);
            ffWordContent = StringUtils.replace(ffWordContent, "${remainReward-2}", Integer.toString(value));
        }
        if (ffWordContent.contains("${remainReward-3}")) {
            int firstStageRewardCount = stageRewardCountMap.getOrDefault(3, 0);
            int firstStageReceiveCount = MapUtils.getIntValue(receiveStageRewardCountMap, 3, 0);
            int value = Math.max(firstStageRewardCount - firstStageReceiveCount, 0);
            ffWordContent = StringUtils.replace(ffWordContent, "${remainReward-3}", Integer.toString(value));
        }
        // Placeholders for other stage numbers are left in the text unchanged.
        return ffWordContent;
    }

    /**
     * Reconciles sent batches. Unfinished msgIds are matched against stored platform results, and
     * each result is classified as success, fail or needs-change. Detail rows are updated in
     * batches of 50 and SOP tracking is notified. Needs-change details get reminders, and the
     * status of every affected task is recalculated.
     */
    @Override
    public void freshSendTime() {
        log.info("刷新发送时间 start");
        // Keys are msgIds still waiting for results and values are their task ids; several msgIds
        // can share one task.
        Map<String, Long> msgId2TaskId = groupSendDetailMapper.queryNotFinishedMsgId();
        if (MapUtils.isEmpty(msgId2TaskId)) {
            log.info("msgId2TaskId is empty,exit");
            return;
        }
        // Only msgIds that already have stored results are processed; the others stay unfinished
        // until a later run.
        List<WeworkGroupMsgResult> msgResults = msgResultMapper.queryByMsgIds(msgId2TaskId.keySet());

        if (CollectionUtils.isEmpty(msgResults)) {
            log.info("没有完成的msgId");
            return;
        }
        // The values are deduplicated into a set so that each task is loaded and later refreshed
        // once.
        Set<Long> taskIds = new HashSet<>(msgId2TaskId.values());
        // Task rows are loaded once so that fillList and the fail handling can read queryType,
        // taskType and the auto-change settings per msgId.
        Map<Long, MessageGroupSendTask> taskId2Item = groupSendTaskMapper.queryByIds(taskIds).stream().collect(Collectors.toMap(MessageGroupSendTask::getId, a -> a));
        Map<String, MessageGroupSendTask> msgId2Task = Maps.newHashMap();
        msgId2TaskId.forEach((msgId, taskId) -> {
            // A msgId whose task was not found maps to null. fillList then treats its results as contact results.
            msgId2Task.put(msgId, taskId2Item.get(taskId));
        });

        // Platform user ids are resolved to internal sender numbers one corp at a time, because
        // the same id is only meaningful inside its corp.
        Map<String, List<String>> corpId2WeworkUserIds =
                msgResults.stream().collect(Collectors.groupingBy(WeworkGroupMsgResult::getCorpId,
                        Collectors.mapping(WeworkGroupMsgResult::getWeworkUserId, Collectors.toList())));
        // A result whose user id is not found has no sender number; fillList drops such contact
        // results.
        Map<String, String> weworkUserId2Num = Maps.newHashMap();
        corpId2WeworkUserIds.forEach((corpId, list) -> {
            Map<String, WeworkUser> map = weworkUserService.queryUserByWeworkUserIds(corpId, list);
            map.forEach((weworkUserId, item) -> {
                weworkUserId2Num.put(weworkUserId, item.getNum());
            });
        });

        // Sets drop entries that are equal under GroupSendMsgDto's equals, so identical
        // classifications from repeated result rows are written once.
        Set<GroupSendMsgDto> successList = Sets.newHashSet();
        Set<GroupSendMsgDto> failList = Sets.newHashSet();
        // Fills both sets in place. The success set also holds results whose send status is
        // already SEND_FAIL, such as NOT_FRIEND, which need no further routing.
        fillList(msgResults, weworkUserId2Num, successList, failList, msgId2Task);
        if (CollectionUtils.isNotEmpty(successList)) {
            // Updates run in groups of 50; for example, 120 items become 50, 50 and 20.
            List<List<GroupSendMsgDto>> partition = Lists.partition(Lists.newArrayList(successList), 50);
            partition.forEach(subList -> {
                groupSendDetailService.updateStatusAndCompleteTimeWithMsgId(subList);
            });

            // Details are re-read after the update, so the SOP message reflects the stored status,
            // remark and completion time.
            List<MessageGroupSendDetail> detailList = groupSendDetailMapper.queryByMsgDto(Lists.newArrayList(successList));
            for (MessageGroupSendDetail detail: detailList) {
                // NOT_FRIEND and room-level LIMITED results travel in the success set with
                // SEND_FAIL status, so the actual stored status decides between a FAIL and a
                // SUCCESS report.
                boolean failed = Objects.equals(detail.getStatus(), SendStatus.SEND_FAIL.getValue());
                sopTaskStatusService.sendSopTaskStatusMsg(detail.getTaskId(), detail.getId(),
                        SopTaskType.GROUP_SEND, detail.getReceiveId(),
                        failed ? TaskRunStatusEnum.FAIL.getStatus() : TaskRunStatusEnum.SUCCESS.getStatus(),
                        failed ? detail.getRemark() : null, failed ? null : detail.getSendCompleteTime());
            }
        }
        // Fail-set items are split: those that end as failures here, and those converted into
        // sidebar to-dos.
        List<GroupSendMsgDto> failResultList = Lists.newArrayList();
        List<GroupSendMsgDto> needChangeList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(failList)) {
            for (GroupSendMsgDto groupSendMsgDto : failList) {
                MessageGroupSendTask task = msgId2Task.get(groupSendMsgDto.getMsgId());
                // Conversion applies only to API-type tasks whose task row was found; any other
                // item is a plain failure.
                if (task == null || !task.getTaskType().equals(GroupSendTaskType.QYAPI.getValue())) {
                    failResultList.add(groupSendMsgDto);
                } else {
                    // With auto-change CHANGE the detail becomes a SIDEBAR to-do back in
                    // TO_BE_SEND, with an optional deadline timeoutGap hours from now.
                    if (AutoChangeTaskType.CHANGE.getType() == task.getAutoChangeTaskType()) {
                        if (task.getTimeoutGap() != null && task.getTimeoutGap() > 0) {
                            groupSendMsgDto.setDeadline(DateUtils.addHours(new Date(), task.getTimeoutGap()));
                        }
                        // These fields are carried on the DTO so that the same msgId-based update
                        // can write the new task type and status.
                        groupSendMsgDto.setTaskType(GroupSendTaskType.SIDEBAR.getValue());
                        groupSendMsgDto.setSendStatus(SendStatus.TO_BE_SEND.getValue());
                        needChangeList.add(groupSendMsgDto);
                    } else {
                        failResultList.add(groupSendMsgDto);
                    }
                }
            }

            // Failed items are written first and then re-read, so the SOP notification carries the
            // remark that was stored.
            if (CollectionUtils.isNotEmpty(failResultList)) {
                List<List<GroupSendMsgDto>> partition = Lists.partition(failResultList, 50);
                partition.forEach(subList -> {
                    groupSendDetailMapper.updateStatusAndCompleteTimeWithMsgId(subList);
                });
                log.info("failResultList: {}", failResultList);
                // Details are matched by the DTO fields; this is the same query used for the
                // success set.
                List<MessageGroupSendDetail> detailList = groupSendDetailMapper.queryByMsgDto(Lists.newArrayList(failResultList));
                for (MessageGroupSendDetail detail: detailList) {
                    sopTaskStatusService.sendSopTaskStatusMsg(detail.getTaskId(), detail.getId(),
                            SopTaskType.GROUP_SEND, detail.getReceiveId(),
                            TaskRunStatusEnum.FAIL.getStatus(), detail.getRemark(), null);
                }
            }
            // The converted items use the same update as the others; the DTO's task type, status
            // and deadline hold the differences.
            if (CollectionUtils.isNotEmpty(needChangeList)) {
                List<List<GroupSendMsgDto>> partition = Lists.partition(needChangeList, 50);
                partition.forEach(subList -> {
                    groupSendDetailMapper.updateStatusAndCompleteTimeWithMsgId(subList);
                });
            }
        }

        // Reminders are created after the converted rows are written, so sendRemind reads them
        // back with their new state.
        if (CollectionUtils.isNotEmpty(needChangeList)) {
            sendRemind(needChangeList);
        }

        // Every task behind an unfinished msgId is refreshed, including tasks none of whose
        // results were classified.
        groupSendService.updateTaskStatus(taskIds);
        log.info("刷新发送时间 end");
    }

    /**
     * Creates one reminder per task for converted details. Within a task, each sender contributes
     * a single entry built from its first detail, so one sender with many converted receivers gets
     * one reminder line.
     */
    private void sendRemind(List<GroupSendMsgDto> needChangeList) {
        // The converted details are re-read to get taskId, bizId, corpId and receive type, which
        // the DTOs do not carry.
        List<MessageGroupSendDetail> list = groupSendDetailMapper.queryByMsgDto(needChangeList);
        Map<Long, List<MessageGroupSendDetail>> taskId2Details = list.stream().collect(Collectors.groupingBy(MessageGroupSendDetail::getTaskId));

        taskId2Details.forEach((taskId, details) -> {
            // 每个任务单独收集提醒明细
            List<RemindDetailReqDto> remindDetailReqDtos = Lists.newArrayList();
            // bizId and corpId are taken from the task's first detail and used for the whole
            // task's reminder.
            MessageGroupSendDetail tmpDetail = details.get(0);
            Map<String, List<MessageGroupSendDetail>> sendWeworkUserNum2DetailList = details.stream().collect(Collectors.groupingBy(MessageGroupSendDetail::getSendWeworkNum));
            sendWeworkUserNum2DetailList.forEach((sendWeworkUserNum, detailList) -> {
                // Only the first detail's receiver and receive type are used; the last argument is
                // 2 for chatroom receivers and 1 for all others.
                MessageGroupSendDetail detail = detailList.get(0);
                RemindDetailReqDto remindDetailReqDto;
                if (detail.getReceiveType().equals(ReceiveType.CHATROOM.getType())) {
                    remindDetailReqDto = new RemindDetailReqDto(detail.getSendWeworkNum(), new Date(), detail.getReceiveId(), 2);
                } else {
                    remindDetailReqDto = new RemindDetailReqDto(detail.getSendWeworkNum(), new Date(), detail.getReceiveId(), 1);
                }
                remindDetailReqDtos.add(remindDetailReqDto);
            });

            // Not empty whenever the task has details, since each sender adds exactly one entry.
            if (CollectionUtils.isNotEmpty(remindDetailReqDtos)) {
                AddRemindReqDto addRemindReqDto = new AddRemindReqDto(-1L, tmpDetail.getBizId(), tmpDetail.getCorpId(),
                        2, 1, REMIND_STR, taskId, -1L,0, remindDetailReqDtos);
                remindService.addRemind(addRemindReqDto);
            }
        });
    }

    /**
     * Classifies raw platform results into the two caller-owned sets. Chat-room tasks are folded
     * into one success item per msgId and sender, listing the room ids. Contact results become
     * items according to their contact status, and any other status produces no item.
     */
    private void fillList(List<WeworkGroupMsgResult> msgResults, Map<String, String> weworkUserId2Num,
                          Set<GroupSendMsgDto> sucessList, Set<GroupSendMsgDto> failList,
                          Map<String, MessageGroupSendTask> msgId2Task) {
        // 记录每个msgID中对应的客户群
        // msgId -> sendWeworkUserId -> roomList
        Map<String, Map<String, List<String>>> msgId2sendWework2Targets = Maps.newHashMap();
        // Holds the latest send time seen for each chat-room msgId; each result row for that msgId
        // overwrites it.
        Map<String, Date> msgIdSendTimeMap = new HashMap<>();
        // A result whose msgId has no loaded task is always handled by the contact rules below.
        for (WeworkGroupMsgResult msgResult : msgResults) {
            // May be null when the platform user could not be resolved.
            String weworkUserNum = weworkUserId2Num.get(msgResult.getWeworkUserId());
            MessageGroupSendTask task = msgId2Task.get(msgResult.getMsgId());
            // Chat-room results are gathered without a sender-number check, so the folded item may
            // carry a null sender number.
            if (task != null && task.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
                //客户群的情况
                Map<String, List<String>> sendWework2Targets = msgId2sendWework2Targets.getOrDefault(msgResult.getMsgId(), Maps.newHashMap());
                List<String> sendTargetList = sendWework2Targets.getOrDefault(msgResult.getWeworkUserId(), Lists.newArrayList());
                sendTargetList.add(msgResult.getWeworkRoomId());
                sendWework2Targets.put(msgResult.getWeworkUserId(), sendTargetList);
                msgId2sendWework2Targets.put(msgResult.getMsgId(), sendWework2Targets);
                // The send time is stored per msgId rather than per sender.
                msgIdSendTimeMap.put(msgResult.getMsgId(), msgResult.getSendTime());
                continue;
            }
            // Contact results from senders that cannot be resolved are skipped and stay
            // unfinished.
            if (StringUtils.isNotBlank(weworkUserNum)) {
                // SENT becomes ALREADY_SEND with the platform send time. A blank contactId is
                // recorded under the fixed receiver "emptyReceiverId" as a chatroom receiver.
                if (msgResult.getStatus().intValue() == GroupSendContactStatus.SENT.getValue()) {
                    GroupSendMsgDto item = new GroupSendMsgDto();
                    if (StringUtils.isNotBlank(msgResult.getContactId())) {
                        item.setReceiveId(msgResult.getContactId());
                        item.setReceiveType(ReceiveType.CONTACT.getType());
                    } else {
                        item.setReceiveId("emptyReceiverId");
                        item.setReceiveType(ReceiveType.CHATROOM.getType());
                    }
                    item.setMsgId(msgResult.getMsgId());
                    item.setWeworkUserNum(weworkUserNum);
                    item.setSendTime(msgResult.getSendTime());
                    item.setSendStatus(SendStatus.ALREADY_SEND.getValue());
                    sucessList.add(item);
                } else if (msgResult.getStatus().intValue() == GroupSendContactStatus.NOT_FRIEND.getValue()) {
                    // NOT_FRIEND goes into the success set but with SEND_FAIL status, its
                    // description as remark and its contact status, so it is written directly and
                    // never converted.
                    GroupSendMsgDto item = new GroupSendMsgDto();
                    if (StringUtils.isNotBlank(msgResult.getContactId())) {
                        item.setReceiveId(msgResult.getContactId());
                        item.setReceiveType(ReceiveType.CONTACT.getType());
                    } else {
                        item.setReceiveId("emptyReceiverId");
                        item.setReceiveType(ReceiveType.CHATROOM.getType());
                    }
                    item.setMsgId(msgResult.getMsgId());
                    item.setWeworkUserNum(weworkUserNum);
                    item.setSendStatus(SendStatus.SEND_FAIL.getValue());
                    // get is called only when the status equals a known value, so it returns a
                    // constant here.
                    item.setRemark(GroupSendContactStatus.get(msgResult.getStatus()).getDesc());
                    item.setContactStatus(GroupSendContactStatus.get(msgResult.getStatus()).getValue());
                    sucessList.add(item);
                } else if (msgResult.getStatus() == GroupSendContactStatus.LIMITED.getValue()){
                    GroupSendMsgDto item = new GroupSendMsgDto();
                    item.setRemark(GroupSendContactStatus.get(msgResult.getStatus()).getDesc());
                    item.setContactStatus(GroupSendContactStatus.get(msgResult.getStatus()).getValue());
                    item.setSendStatus(SendStatus.SEND_FAIL.getValue());
                    item.setMsgId(msgResult.getMsgId());
                    item.setWeworkUserNum(weworkUserNum);
                    if (StringUtils.isNotBlank(msgResult.getContactId())) {
                        item.setReceiveId(msgResult.getContactId());
                        item.setReceiveType(ReceiveType.CONTACT.getType());
                        failList.add(item);
                    } else {
                        item.setReceiveId("emptyReceiverId");
                        item.setReceiveType(ReceiveType.CHATROOM.getType());
                        // A LIMITED result without a contactId cannot be matched to a receiver, so
                        // it is written directly as a failure.
                        sucessList.add(item);
                    }
                }
            }
        }
        // Emits the folded chat-room items. For example, results (m1, u1, r1), (m1, u1, r2) and
        // (m1, u2, r3) give two items: u1 with target "r1,r2" and u2 with target "r3".
        msgId2sendWework2Targets.forEach((msgId, map) -> {
            map.forEach((sendWework, list) -> {
                // The key here is the platform user id, which is turned into the sender number at
                // this point.
                String weworkUserNum = weworkUserId2Num.get(sendWework);
                GroupSendMsgDto item = new GroupSendMsgDto();
                item.setRemark("");
                item.setSendStatus(SendStatus.ALREADY_SEND.getValue());
                item.setMsgId(msgId);
                item.setWeworkUserNum(weworkUserNum);
                item.setReceiveId("emptyReceiverId");
                item.setReceiveType(ReceiveType.CHATROOM.getType());
                // Room ids are joined in the order the result rows arrived, and a repeated row
                // adds its room again.
                String sendTargetStr = StringUtils.join(list, ",");
                item.setSendTarget(sendTargetStr);
                // The send time is set only when a result row carried one.
                Date sendTime = msgIdSendTimeMap.get(msgId);
                if (sendTime != null) {
                    item.setSendTime(sendTime);
                }
                sucessList.add(item);
            });
        });
    }

}
