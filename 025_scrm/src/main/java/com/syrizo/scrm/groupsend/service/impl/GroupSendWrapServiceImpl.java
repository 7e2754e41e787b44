/*
 * Creates and edits message group-send tasks and keeps their attached rows in step: per-recipient
 * reminder entries, file and mini-program materials, the send detail rows and the per-employee
 * sender rows. addOrModGroupSend first resolves recipients, either from the request's employee
 * list or from a cached or freshly run multi-select search, and counts them. It then either
 * inserts a new task or loads, validates and patches an existing one, choosing detail work from
 * where the current time falls between send time and deadline. Both paths end by replacing the
 * task's sender rows. addOrModInnerGroupSend runs a similar flow under a synthetic user with id -1
 * placed in LoginUtils. updateWithOutParam and warpGenerateDetail rework the request JSON stored
 * on the task, the latter rebuilding recipients for meetings' non-arrived contacts; every public
 * write method rolls back on any exception.
 */
package com.syrizo.scrm.groupsend.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendSource;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.QueryType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.enums.TaskStatus;
import com.syrizo.scrm.common.service.dto.SelectedChatroom2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendWework;
import com.syrizo.scrm.dal.groupsend.entity.WeworkTmpStore;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendWeworkMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkTmpStoreMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.groupsend.dto.request.AddOrModInnerGroupSendReq;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.UpdateGroupSendReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendWrapResp;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchChatroomRespDto;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.groupsend.service.GroupSendDetailService;
import com.syrizo.scrm.groupsend.service.GroupSendTaskService;
import com.syrizo.scrm.groupsend.service.GroupSendWrapService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.material.dto.request.AddMaterialReqDto;
import com.syrizo.scrm.material.dto.request.DelMaterialReqDto;
import com.syrizo.scrm.material.dto.request.MaterialReqDto;
import com.syrizo.scrm.material.dto.request.ModMaterialReqDto;
import com.syrizo.scrm.material.service.MaterialManagerService;
import com.syrizo.scrm.remind.dto.req.AddRemindReqDto;
import com.syrizo.scrm.remind.dto.req.ModRemindReqDto;
import com.syrizo.scrm.remind.dto.req.RemindDetailReqDto;
import com.syrizo.scrm.remind.service.RemindService;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 群发写包装类
 */
@Service
public class GroupSendWrapServiceImpl implements GroupSendWrapService {

    private static final Logger log = LoggerFactory.getLogger(GroupSendWrapServiceImpl.class);
    /**
     * Task types that form the VIP group. For these types a zero recipient count is rejected, new
     * tasks start as TO_BE_SEND rather than TO_BE_QUERY, and details are generated as soon as the
     * task is inserted, whatever its send time.
     */
    private static final List<Integer> VIP_GROUP_SEND = Lists.newArrayList(
                                                                           GroupSendTaskType.VIP_GROUP_SEND_CHATROOM.getValue(),
                                                                           GroupSendTaskType.VIP_GROUP_SEND_CUSTOMER.getValue(),
                                                                           GroupSendTaskType.VIP_GROUP_SEND_NOTICE.getValue()
                                                                           );
    /**
     * Supplies the unique task number given to each new task in buildTask and buildTask2; edits
     * find their task again by that number.
     */
    @Autowired
    private IdGen idGen;
    @Autowired
    private MessageGroupSendTaskMapper groupSendTaskMapper;
    @Resource
    private MessageGroupSendDetailMapper messageGroupSendDetailMapper;
    @Autowired
    private GroupSendTaskService groupSendTaskService;
    @Autowired
    private RemindService remindService;
    /**
     * Lookup of stored multi-select results by request id, letting recipient resolution reuse an
     * earlier search instead of running it again.
     */
    @Autowired
    private WeworkTmpStoreMapper weworkTmpStoreMapper;
    @Autowired
    private MultiSelectService multiSelectService;
    @Autowired
    private MaterialManagerService materialManagerService;
    @Autowired
    private GroupSendDetailService groupSendDetailService;
    /**
     * Per-task sender rows; buildGroupSendWework deletes and re-inserts all of them for a task on
     * every create or edit.
     */
    @Autowired
    private MessageGroupSendWeworkMapper grouSendWeworkMapper;
    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;
    @Resource
    private MeetingSendDetailMapper meetingSendDetailMapper;
    @Autowired
    private MeetingMapper meetingMapper;

    /**
     * Creates a task when the request has no task number, otherwise edits the numbered task, then
     * rebuilds its sender rows. It returns opType 1 for a create, 2 for an edit and null when the
     * edit changes nothing. haveDetail reports whether detail rows were generated, updated or
     * deleted on the way. Any exception rolls back every write made here, including reminders,
     * materials and sender rows.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public GroupSendWrapResp addOrModGroupSend(AddOrModReq req) {

        // Each start below is paired with a stop, and print logs the collected segment timings
        // before each return.
        StopWatchDto timer = new StopWatchDto("addOrModGroupSend", true, log);
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("addOrModGroupSend with req={},operatorId={}", req, currentUserInfo.getId());
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        boolean textConvert2News = false;
        // Only meeting-linked requests load the meeting. When that meeting exists and its invite
        // info type is 1, validation is run with textConvert2News set to true; in every other case
        // it is false.
        if(req.getFkType().equals(GroupSendFkType.MEETING.getType())){
            Meeting meeting = meetingMapper.selectByPrimaryKey(req.getFkTaskId());
            if(Objects.nonNull(meeting) && meeting.getInviteInfoType().intValue() == 1){
                textConvert2News = true;
            }
        }
        req.validate(textConvert2News);
        // Filled by whichever branch follows and later handed to addRemind on create or modRemind
        // on edit. requestIdStore carries the search request id out of buildRemindDetailReqDtos so
        // it can be written to the task's queryRequestId.
        List<RemindDetailReqDto> remindDetailReqDtos = Lists.newArrayList();
        AtomicReference<String> requestIdStore = new AtomicReference<>();
        int sendCount;
        timer.start("buildRemindDetailReqDtos");
        // Because && binds tighter than ||, this reads as CLIENT, or QYAPI together with a
        // chat-room query. In those cases recipients are the request's employee numbers, and
        // sendCount is the list size, duplicates included. Example: three employee numbers and two
        // remind dates give sendCount 3 and six reminder entries, each with a null target id.
        if (req.getTaskType().intValue() == GroupSendTaskType.CLIENT.getValue() || req.getTaskType().intValue() == GroupSendTaskType.QYAPI.getValue() && req.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
            sendCount = req.getWeworkUserNums().size();
            //构建提醒请求
            for (String weworkUserNum : req.getWeworkUserNums()) {
                if (CollectionUtils.isNotEmpty(req.getRemindDates())) {
                    for (Date remindDate : req.getRemindDates()) {
                        RemindDetailReqDto remindDetailReqDto;
                        if (req.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
                            // Chat-room entries carry type 2 and the rest type 1, the same values
                            // buildRemindDetailReqDtos uses for chat-room and contact reminders.
                            remindDetailReqDto = new RemindDetailReqDto(weworkUserNum, remindDate, null, 2);
                        } else {
                            remindDetailReqDto = new RemindDetailReqDto(weworkUserNum, remindDate, null, 1);
                        }
                        remindDetailReqDtos.add(remindDetailReqDto);
                    }
                }
            }

        } else {
            // All other cases count the search result rows, add the reminder entries and set
            // requestIdStore. That request id stays null on the employee-list path above.
            sendCount = buildRemindDetailReqDtos(req, currentUserInfo, remindDetailReqDtos, requestIdStore);
        }

        // A request linked to a meeting's non-arrived contacts with notUpdateTaskStatus true is
        // stored with zero recipients. For such tasks warpGenerateDetail computes the real
        // recipients later, through buildUnArriveReq. If the request also has a VIP type, the
        // check that follows rejects it.
        if(Objects.nonNull(req.getNotUpdateTaskStatus()) && req.getNotUpdateTaskStatus() && Objects.nonNull(req.getFkType())
                && GroupSendFkType.UN_ARRIVE_MEETING.getType() == req.getFkType().intValue()){
            log.info("直播间创建群发操作，预先群发任务未0:meetingId:{},param:{}", req.getFkTaskId(), req.getGroupsendContact());
            sendCount = 0;
        }
        timer.stop();

        if (VIP_GROUP_SEND.contains(req.getTaskType())) {
            // Preconditions throws IllegalArgumentException here, before anything has been
            // written.
            Preconditions.checkArgument(sendCount > 0, "发送对象为空，取消群发");
        }
        MessageGroupSendTask task;

        // On create this turns true only when details are generated because the send time has
        // passed. The VIP generation below leaves it false.
        boolean haveDetail = false;
        int opType;
        // StringUtils.isBlank treats null, empty and whitespace-only task numbers all as a request
        // to create.
        if (StringUtils.isBlank(req.getTaskNum())) { //null 或""
            //新建
            log.info("addGroupSend task taskName={}", req.getTaskName());
            timer.start("buildTask");
            //构建群发任务
            task = buildTask(req, currentUserInfo, bizId, corpId, sendCount, requestIdStore);
            //添加群发记录
            groupSendTaskMapper.insertSelective(task);
            timer.stop();

            //VIP客户群发
            if (VIP_GROUP_SEND.contains(req.getTaskType())) {

                timer.start("generateGroupSendDetailAndUpdate");
                groupSendTaskService.generateGroupSendDetailAndUpdate(task, req);
                timer.stop();
            }
            //任务的发送时间在当前时间之前
            else if (task.getSendTime().before(new Date())) {
                haveDetail = true;
                timer.start("generateGroupSendDetailAndUpdate");
                groupSendTaskService.generateGroupSendDetailAndUpdate(task, req);
                timer.stop();
            }
            //增加群发提醒
            timer.start("addRemind");
            addRemind(req, currentUserInfo, remindDetailReqDtos, task);
            timer.stop();
            //增加素材
            timer.start("addTaskMaterial");
            addTaskMaterial(req.getContentList(), task);
            timer.stop();
            opType = 1;

            //修改群发内容
        } else {
            timer.start("queryByTaskNum");
            // The task must exist, must not be soft-deleted and must belong to the caller's bizId.
            // A task of another business is reported as missing, not as forbidden.
            task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
            timer.stop();
            if (task == null || task.getIsDeleted() == 1 || !Objects.equals(task.getBizId(), bizId)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务不存在不能修改");
            }
            log.info("modGroupSend task taskId={},taskNum={}", task.getId(), task.getNum());

            // Throws when the task's link or state forbids the change; see validateTaskStatus for
            // the rules.
            validateTaskStatus(req, task);

            //修改任务
            //更新素材
            String contentJson = null;
            String paramsJson = null;
            try {
                // buildTask stored the same fastjson serialization of the whole request, so an
                // unchanged request produces an identical string. If serialization fails, both
                // values stay null and the equality check below cannot match.
                paramsJson = JSON.toJSONString(req);
                contentJson = JSON.toJSONString(req.getContentList());
            } catch (Exception e) {
                log.error("生成json失败", e);
            }

            //若修改的内容未变化，直接返回
            //任务参数
            if (task.getParamsJson().equals(paramsJson)) {
                log.info("mod groupsend with not param change,taskId={}", task.getNum());
                timer.print();

                // Unchanged request: nothing is written, sender rows are left as they are, and
                // opType is null to tell callers so.
                return new GroupSendWrapResp(task, null, false, req.getSource() != null && req.getSource().equals(GroupSendSource.MEETING_SERVICE.getType()));
            }
            //群发内容，发送时间
            if (!Objects.equals(task.getContent(), contentJson) || !Objects.equals(task.getSendTime(), req.getSendTime()) || !Objects.equals(task.getDeadline(), req.getDeadlineTime())) {
                timer.start("updateTaskMaterial");
                updateTaskMaterial(req, task);
                timer.stop();
            }
            // These setters change only the in-memory task. Only the SIDEBAR, CLIENT and QYAPI
            // branches of the switch below pass the task to an update call. Task type and query
            // type are never overwritten on edit.
            task.setParamsJson(paramsJson);
            task.setContent(contentJson);
            task.setName(req.getTaskName());
            task.setAutoChangeTaskType(req.getAutoChangeTaskType());
            task.setSendTime(req.getSendTime());
            task.setSendType(req.getSendType());
            task.setTimeoutGap(req.getChangeTimeoutGap());
            task.setFkTaskId(req.getFkTaskId());
            task.setFkType(req.getFkType());
            task.setDeadline(req.getDeadlineTime());
            task.setUpdateBy(currentUserInfo.getId());
            task.setQueryRequestId(requestIdStore.get());

            Date now = new Date();

            // 更新群发
            switch (GroupSendTaskType.getType(req.getTaskType())) {
                case SIDEBAR: //侧边栏修改
                case CLIENT:
                    // Picks detail handling from the send window and persists the task with its
                    // new status; the returned value replaces haveDetail.
                    haveDetail = updateDetail(req, timer, currentUserInfo, sendCount, requestIdStore, task, haveDetail, now);
                    break;
                case QYAPI:
                    // Date.after and before are strict, so details are rewritten only while now
                    // lies strictly between send time and deadline. In every case the task is
                    // saved with the new count and a null status argument.
                    if (now.after(req.getSendTime()) && now.before(req.getDeadlineTime())) {
                        groupSendDetailService.updateDetail(req, task, currentUserInfo);
                        groupSendTaskService.updateGroupSendTask(task, sendCount, null);
                    } else {
                        groupSendTaskService.updateGroupSendTask(task, sendCount, null);
                    }
                    break;
                default:
                    break;
            }

            // opType is 2 for every edit that reaches this point, whether or not any detail rows
            // were touched.
            opType = 2;
            //处理群发提醒
            if (!req.getFkType().equals(GroupSendFkType.MEETING.getType()) && StringUtils.isNotBlank(req.getRemind()) && CollectionUtils.isNotEmpty(req.getRemindDates())) {
                //更新提醒信息
                timer.start("modRemind");
                ModRemindReqDto reqDto = new ModRemindReqDto(2, req.getRemindType(),
                        req.getRemind(), task.getId(), currentUserInfo.getId(),0, remindDetailReqDtos);
                remindService.modRemind(reqDto);
                timer.stop();

            }
        }

        //选中的微信号num
        timer.start("buildGroupSendWework");
        // A HashSet, so an employee chosen through several chat rooms or contacts gets a single
        // sender row.
        Set<String> sendWeworkNums = Sets.newHashSet();

        // On edit this branch uses the stored task type and query type, which this method never
        // changes, whereas the earlier branch used the request's values. For CLIENT and QYAPI
        // chat-room tasks the request's employee list is used as given; any other type re-resolves
        // employees from the search selection.
        if (task.getTaskType().intValue() == GroupSendTaskType.CLIENT.getValue() || task.getTaskType().intValue() == GroupSendTaskType.QYAPI.getValue() && task.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
            sendWeworkNums.addAll(req.getWeworkUserNums());
        } else {
            searchWeworkUserNums(req, sendWeworkNums);
        }
        // Replaces the task's existing sender rows with one TO_BE_SEND row per employee collected
        // above.
        buildGroupSendWework(currentUserInfo, bizId, corpId, sendWeworkNums, task); //任务发送员工
        timer.stop();
        timer.print();
        return new GroupSendWrapResp(task, opType, haveDetail, req.getSource() != null && req.getSource().equals(GroupSendSource.MEETING_SERVICE.getType()));
    }

    /**
     * Adds to sendWeworkNums the employee number of every row in the request's chat-room, contact
     * or QR-code selection. A stored search result under the selection's request id is used when
     * one exists; otherwise the multi-select search is run again. The output goes into the
     * caller's set rather than a return value.
     */
    private void searchWeworkUserNums(AddOrModReq req, Set<String> sendWeworkNums) {
        if (req.getQueryType().intValue() == QueryType.CHAT_ROOM.getType()) {
            List<SelectedChatroom2WeworkUserDto> chatroomList = null;
            String requestId = null;
            if (Objects.nonNull(req.getGroupsendChatRoom())) {
                requestId = req.getGroupsendChatRoom().getRequestId();
            }

            boolean queryCache = false;
            WeworkTmpStore weworkTmpStore = null;
            if (StringUtils.isNotBlank(requestId)) {
                weworkTmpStore = weworkTmpStoreMapper.queryByRequestId(requestId);
                if (weworkTmpStore != null) {
                    queryCache = true;
                }
            }

            if (!queryCache) {
                // This runs even when the chat-room selection is null, unlike the contact branch
                // below, which returns early.
                MultiSearchChatroomRespDto multiSearchChatroom = multiSelectService.multiSearchChatroom(req.getGroupsendChatRoom(), true);
                chatroomList = multiSearchChatroom.getList();
            } else {
                // A cache hit parses the stored JSON body back into chat-room rows.
                chatroomList = JSONArray.parseArray(weworkTmpStore.getStoreBody(), SelectedChatroom2WeworkUserDto.class);
            }

            if (CollectionUtils.isNotEmpty(chatroomList)) {
                // Only the employee number is kept, and the set merges rows that share an
                // employee.
                Set<String> weworkNums = chatroomList.stream().map(chatroom -> chatroom.getWeworkNum()).collect(Collectors.toSet());
                sendWeworkNums.addAll(weworkNums);
            }

        } else { // contact or qrcode
            String requestId = null;
            // Any non-chat-room query type other than CONTACT is read from the QR-code selection.
            if (req.getQueryType().equals(QueryType.CONTACT.getType())) {
                if (Objects.nonNull(req.getGroupsendContact())) {
                    requestId = req.getGroupsendContact().getRequestId();
                }
            } else {
                if (Objects.nonNull(req.getGroupsendQrCodeContact())) {
                    requestId = req.getGroupsendQrCodeContact().getRequestId();
                }
            }

            boolean queryCache = false;
            WeworkTmpStore weworkTmpStore = null;
            if (StringUtils.isNotBlank(requestId)) {
                weworkTmpStore = weworkTmpStoreMapper.queryByRequestId(requestId);
                if (weworkTmpStore != null) {
                    queryCache = true;
                }
            }

            List<SelectedContact2WeworkUserDto> contactList;

            if (!queryCache) {
                MultiSearchContactResp multiSearchContact = null;
                if (req.getQueryType().equals(QueryType.CONTACT.getType())) {
                    if (req.getGroupsendContact() == null) {
                        // With no selection, the caller's set is left as it was, so the sender
                        // rows end up with just what it already held.
                        return;
                    }
                    multiSearchContact = (multiSelectService.multiSearchContact(req.getGroupsendContact(), true));
                } else {
                    if (req.getGroupsendQrCodeContact() == null) {
                        return;
                    }
                    multiSearchContact = (multiSelectService.multiSearchQrcode(req.getGroupsendQrCodeContact(), true));
                }
                contactList = multiSearchContact.getList();
            } else {
                contactList = JSONArray.parseArray(weworkTmpStore.getStoreBody(), SelectedContact2WeworkUserDto.class);
            }

            if (CollectionUtils.isNotEmpty(contactList)) {
                Set<String> weworkNums = contactList.stream().map(SelectedContact2WeworkUserDto::getWeworkNum).collect(Collectors.toSet());
                sendWeworkNums.addAll(weworkNums);
            }
        }
    }

    /**
     * Builds one sender row per employee number, copying the task's send time and deadline and
     * starting each row at TO_BE_SEND. All existing rows of the task are deleted before the batch
     * insert, so on an edit the result is a full replacement. An empty set leaves the task with no
     * sender rows.
     */
    private void buildGroupSendWework(CurrentUserInfo currentUserInfo, Long bizId, String corpId, Set<String> weworkUserNums, MessageGroupSendTask task) {
        List<MessageGroupSendWework> sendWeworks = Lists.newArrayList();
        for (String weworkUserNum : weworkUserNums) {
            MessageGroupSendWework item = new MessageGroupSendWework();
            item.setBizId(bizId);
            item.setCorpId(corpId);
            item.setSendTime(task.getSendTime());
            item.setCreateBy(currentUserInfo.getId());
            item.setCreateTime(new Date());
            item.setSendWeworkNum(weworkUserNum);
            item.setDeadline(task.getDeadline());
            item.setIsDeleted(0);
            item.setTaskId(task.getId());
            item.setUpdateBy(currentUserInfo.getId());
            item.setUpdateTime(new Date());
            item.setSendStatus(SendStatus.TO_BE_SEND.getValue());
            sendWeworks.add(item);
        }
        grouSendWeworkMapper.deleteByTaskId(task.getId());
        grouSendWeworkMapper.batchInsert(sendWeworks);


    }

    /**
     * Handles detail rows for SIDEBAR and CLIENT edits by the current time. Example: send time at
     * 10:00 and deadline at 12:00. At 11:00 a SENDING task has its details updated, while any
     * other status has them generated; both end as SENDING. At 09:00 details are deleted and the
     * status goes back to TO_BE_QUERY. At 13:00, or exactly at 10:00, details stay as they are and
     * the status is set to null. The task is then saved with the new count and request id.
     */
    private boolean updateDetail(AddOrModReq req, StopWatchDto timer, CurrentUserInfo currentUserInfo, int sendCount, AtomicReference<String> requestIdStore, MessageGroupSendTask task, boolean haveDetail, Date now) {
        Integer sendStatus = null;
        if (now.after(req.getSendTime()) && now.before(req.getDeadlineTime())) {
            if (task.getSendStatus().equals(SendStatus.SENDING.getValue())) {
                sendStatus = SendStatus.SENDING.getValue();
                timer.start("updateDetail");
                groupSendDetailService.updateDetail(req, task, currentUserInfo);
                timer.stop();

                haveDetail = true;
            } else {
                sendStatus = SendStatus.SENDING.getValue();
                // Details are generated here, but haveDetail is not set, so the returned flag
                // stays as it came in.
                groupSendTaskService.generateGroupSendDetailAndUpdate(task, req);
            }
        } else if (now.before(req.getSendTime())) {
            //不满足发送时间，直接删除了detail
            sendStatus = SendStatus.TO_BE_QUERY.getValue();
            timer.start("deleteDetails");
            groupSendDetailService.deleteDetails(task.getId(), currentUserInfo);
            timer.stop();

            haveDetail = true;
        }
        //更新任务状态
        task.setSendCount(sendCount);
        task.setQueryRequestId(requestIdStore.get());
        task.setSendStatus(sendStatus);
        timer.start("updateGroupSend");
        groupSendTaskService.updateGroupSend(req, task, currentUserInfo.getId());
        timer.stop();
        return haveDetail;
    }

    /**
     * Builds a new, not yet saved task: a fresh number from idGen, creation and update stamps set
     * to now, not deleted, NORMAL task status and visible set to 1. VIP types start TO_BE_SEND and
     * all others start TO_BE_QUERY. Content and paramsJson are fastjson strings; an edit compares
     * the latter against the new request to spot a no-op.
     */
    private MessageGroupSendTask buildTask(AddOrModReq req, CurrentUserInfo currentUserInfo, Long bizId, String corpId, Integer sendCount, AtomicReference<String> requestIdStore) {
        String newTaskNum = idGen.getNum();
        Date now = new Date();
        MessageGroupSendTask task = new MessageGroupSendTask();
        task.setBizId(bizId);
        task.setCorpId(corpId);
        task.setNum(newTaskNum);
        task.setFkType(req.getFkType());
        task.setFkTaskId(req.getFkTaskId());
        task.setCreateBy(currentUserInfo.getId());
        task.setCreateTime(now);
        task.setUpdateBy(currentUserInfo.getId());
        task.setUpdateTime(now);
        task.setDeadline(req.getDeadlineTime());
        task.setSendTime(req.getSendTime());
        task.setIsDeleted(0);
        task.setSendType(req.getSendType());
        task.setQueryType(req.getQueryType());
        task.setSendCount(sendCount);
        task.setTaskStatus(TaskStatus.NORMAL.getValue());
        if (VIP_GROUP_SEND.contains(req.getTaskType())) {
            task.setSendStatus(SendStatus.TO_BE_SEND.getValue());
        } else {
            task.setSendStatus(SendStatus.TO_BE_QUERY.getValue());
        }
        task.setName(req.getTaskName());
        task.setQueryRequestId(requestIdStore.get());
        task.setTaskType(req.getTaskType());
        task.setAutoChangeTaskType(req.getAutoChangeTaskType());
        task.setTimeoutGap(req.getChangeTimeoutGap());
        task.setVisible(NumberUtils.INTEGER_ONE);
        task.setContent(JSON.toJSONString(req.getContentList()));
        task.setParamsJson(JSON.toJSONString(req));
        return task;
    }

    @Override
    public int buildRemindDetailReqDtos(AddOrModReq req, CurrentUserInfo currentUserInfo, List<RemindDetailReqDto> remindDetailReqDtos, AtomicReference<String> requestIdStore) {
        int sendCount;
        if (req.getQueryType().intValue() == QueryType.CHAT_ROOM.getType()) {
            String requestId = null;
            if (Objects.nonNull(req.getGroupsendChatRoom())) {
                requestId = req.getGroupsendChatRoom().getRequestId();
            }

            boolean queryCache = false;
            WeworkTmpStore weworkTmpStore = null;
            if (StringUtils.isNotBlank(requestId)) {
                weworkTmpStore = weworkTmpStoreMapper.queryByRequestId(requestId);
                if (weworkTmpStore != null) {
                    queryCache = true;
                }
            }

            List<SelectedChatroom2WeworkUserDto> chatroomList;
            if (queryCache) {
                chatroomList = JSONArray.parseArray(weworkTmpStore.getStoreBody(), SelectedChatroom2WeworkUserDto.class);
            } else {
                MultiSearchChatroomRespDto multiSearchChatroom = multiSelectService.multiSearchChatroom(req.getGroupsendChatRoom(), true);
                chatroomList = multiSearchChatroom.getList();
                requestId = multiSearchChatroom.getRequestId();
            }
            // Every chat-room row counts, so one employee in three chosen rooms adds 3 to
            // sendCount.
            sendCount = chatroomList.size();

            if (CollectionUtils.isNotEmpty(chatroomList) && CollectionUtils.isNotEmpty(req.getRemindDates()) && StringUtils.isNotBlank(req.getRemind())) {
                // groupingBy collects into a HashMap, so the order of the added entries follows
                // hashing, not the search result.
                Map<String, List<SelectedChatroom2WeworkUserDto>> weworkNum2List = chatroomList.stream().collect(Collectors.groupingBy(SelectedChatroom2WeworkUserDto::getWeworkNum));
                weworkNum2List.forEach((weworkUserNum, value) -> {
                    // Each employee's entries carry only the first chat room in its group as the
                    // target id.
                    String chatroomId = value.get(0).getChatroomId();
                    for (Date remindDate : req.getRemindDates()) {
                        RemindDetailReqDto remindDetailReqDto = new RemindDetailReqDto(weworkUserNum, remindDate, chatroomId, 2);
                        remindDetailReqDtos.add(remindDetailReqDto);
                    }
                });
            }
            // Recorded even when the search returns no rows, so the task still points at the
            // search that produced its empty recipient list.
            requestIdStore.set(requestId);
        } else {
            String requestId = null;
            if (req.getQueryType().equals(QueryType.CONTACT.getType())) {
                if (Objects.nonNull(req.getGroupsendContact())) {
                    requestId = req.getGroupsendContact().getRequestId();
                }
            } else {
                if (Objects.nonNull(req.getGroupsendQrCodeContact())) {
                    requestId = req.getGroupsendQrCodeContact().getRequestId();
                }
            }

            boolean queryCache = false;
            WeworkTmpStore weworkTmpStore = null;
            if (StringUtils.isNotBlank(requestId)) {
                weworkTmpStore = weworkTmpStoreMapper.queryByRequestId(requestId);
                if (weworkTmpStore != null) {
                    queryCache = true;
                }
            }

            List<SelectedContact2WeworkUserDto> contactList;
            if (queryCache) {
                contactList = JSONArray.parseArray(weworkTmpStore.getStoreBody(), SelectedContact2WeworkUserDto.class);
            } else {
                MultiSearchContactResp multiSearchContact;
                if (req.getQueryType().equals(QueryType.CONTACT.getType())) {
                    multiSearchContact = multiSelectService.multiSearchContact(req.getGroupsendContact(), true);
                } else {
                    multiSearchContact = multiSelectService.multiSearchQrcode(req.getGroupsendQrCodeContact(), true);
                }
                contactList = multiSearchContact.getList();
                requestId = multiSearchContact.getRequestId();
            }
            sendCount = contactList.size();

            if (CollectionUtils.isNotEmpty(contactList) && CollectionUtils.isNotEmpty(req.getRemindDates()) && StringUtils.isNotBlank(req.getRemind())) {
                Map<String, List<SelectedContact2WeworkUserDto>> weworkNum2List = contactList.stream().collect(Collectors.groupingBy(SelectedContact2WeworkUserDto::getWeworkNum));
                weworkNum2List.forEach((weworkUserNum, value) -> {
                    // As with chat rooms, only the first contact for each employee becomes the
                    // reminder target; type 1 marks contact entries.
                    String contactId = value.get(0).getContactId();
                    for (Date remindDate : req.getRemindDates()) {
                        RemindDetailReqDto remindDetailReqDto = new RemindDetailReqDto(weworkUserNum, remindDate, contactId, 1);
                        remindDetailReqDtos.add(remindDetailReqDto);
                    }
                });
            }
            requestIdStore.set(requestId);
        }
        return sendCount;
    }

    //对任务的修改状态做校验
    public void validateTaskStatus(AddOrModReq req, MessageGroupSendTask task) {
        // Checks run in order and stop at the first failure. Missing tasks and already-sent tasks
        // raise BusinessException, while the Preconditions checks raise IllegalArgumentException
        // with the quoted message.
        if (task == null || task.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务不存在不能修改");
        }

        if (task.getFkType() == GroupSendFkType.MEETING.getType()) {
            Preconditions.checkArgument(task.getFkType().equals(req.getFkType()), "会议任务不可修改为其他任务");
            Preconditions.checkArgument(task.getFkTaskId().equals(req.getFkTaskId()), "会议任务不可换绑");
        }

        // Once a task has any non-zero link type, both its link type and linked id are fixed. A
        // task with link type 0 may take on a link through an edit.
        if (task.getFkType() != 0) {
            Preconditions.checkArgument(Objects.equals(req.getFkType(), task.getFkType()), "群发任务不可修改为其他关联类型");
            Preconditions.checkArgument(Objects.equals(req.getFkTaskId(), task.getFkTaskId()), "群发任务关联任务不可修改为其他关联任务");
        }

        if (GroupSendFkType.MEETING.getType() == task.getFkType()) {
            // Meeting tasks accept only contact or QR-code selections. When the request comes from
            // the WEB source, its content list must also equal the stored content once that is
            // parsed back into messages.
            Preconditions.checkArgument(req.getQueryType().equals(QueryType.CONTACT.getType()) || req.getQueryType().equals(QueryType.QRCODE.getType()), "会议类型不支持选群");
            if (GroupSendSource.WEB.getType() == req.getSource()) {
                List<UniformMsgDto> contentList = JSONArray.parseArray(task.getContent(), UniformMsgDto.class);
                Preconditions.checkArgument(Objects.equals(req.getContentList(), contentList), "会议类型群发,内容不能修改");
            }
        }

        if (task.getTaskType().equals(GroupSendTaskType.QYAPI.getValue())) {
            if (task.getTaskStatus().equals(TaskStatus.NORMAL.getValue())) { //任务开启中只能修改未启动的任务
                // An enabled QYAPI task may change only before it reaches SENDING and while its
                // send time is still in the future. A disabled one needs only a status below
                // SENDING, whatever its send time. Both checks assume lower status values mean not
                // yet sending.
                Preconditions.checkArgument(task.getSendStatus() < SendStatus.SENDING.getValue() && task.getSendTime().after(new Date())
                        , "系统群发在启动后不可修改");
            } else {
                Preconditions.checkArgument(task.getSendStatus() < SendStatus.SENDING.getValue()
                        , "系统群发在禁用状态下不能修改不在待发送的任务");
            }

        }
        // Applies to every task type, after the type-specific checks above.
        if (task.getSendStatus() == SendStatus.ALREADY_SEND.getValue()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务已经发送成功不可更新");
        }

    }

    //对任务的修改状态做校验
    public void validateTaskStatus2(AddOrModInnerGroupSendReq req, MessageGroupSendTask task) {
        // Stricter than validateTaskStatus: link type and linked id must always match the stored
        // task, even when the stored link type is 0. An enabled or disabled QYAPI task alike must
        // still be below SENDING with a future send time.
        if (task == null || task.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务不存在不能修改");
        }

        Preconditions.checkArgument(req.getFkType().equals(task.getFkType()), "群发任务不可修改为其他关联类型");
        Preconditions.checkArgument(req.getFkTaskId().equals(task.getFkTaskId()), "群发任务关联任务不可修改为其他关联任务");

        if (task.getFkType() == GroupSendFkType.MEETING.getType()) {
            Preconditions.checkArgument(task.getFkType().equals(req.getFkType()), "会议任务不可修改为其他任务");
            Preconditions.checkArgument(task.getFkTaskId().equals(req.getFkTaskId()), "会议任务不可换绑");
        }

        if (task.getTaskType().equals(GroupSendTaskType.QYAPI.getValue())) {
            Preconditions.checkArgument(task.getSendStatus() < SendStatus.SENDING.getValue() && task.getSendTime().after(new Date())
                    , "系统群发在启动后不可修改");
        }
        if (task.getSendStatus() == SendStatus.ALREADY_SEND.getValue()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务已经发送成功不可更新");
        }

    }

    //处理群发提醒
    private void addRemind(AddOrModReq req, CurrentUserInfo currentUserInfo, List<RemindDetailReqDto> remindDetailReqDtos, MessageGroupSendTask task) {
        // 直播间群发不需要提醒逻辑
        if(req.getFkType().equals(GroupSendFkType.MEETING.getType())){
            return;
        }
        //需要关联客户才有群发提醒 && 配置了提醒
        if (StringUtils.isNotBlank(req.getRemind()) && CollectionUtils.isNotEmpty(req.getRemindDates()) && CollectionUtils.isNotEmpty(remindDetailReqDtos)) {
            // Reminders are created only when remind text, dates and built entries are all
            // present. A CLIENT request with dates but no employee numbers therefore gets no
            // reminder.
            AddRemindReqDto addRemindReqDto = new AddRemindReqDto(currentUserInfo.getId(), currentUserInfo.getBizId(), currentUserInfo.getCorpId(), 2, req.getRemindType(), req.getRemind(),
                    task.getId(), currentUserInfo.getId(),0, remindDetailReqDtos);
            remindService.addRemind(addRemindReqDto);
        }
    }

    /**
     * Same reminder rule as addRemind, applied to the inner request type used by
     * addOrModInnerGroupSend.
     */
    private void addRemind2(AddOrModInnerGroupSendReq req, CurrentUserInfo currentUserInfo, List<RemindDetailReqDto> remindDetailReqDtos, MessageGroupSendTask task) {
        // 直播间群发不需要提醒逻辑
        if(req.getFkType().equals(GroupSendFkType.MEETING.getType())){
            return;
        }
        //需要关联客户才有群发提醒 && 配置了提醒
        if (StringUtils.isNotBlank(req.getRemind()) && CollectionUtils.isNotEmpty(req.getRemindDates()) && CollectionUtils.isNotEmpty(remindDetailReqDtos)) {
            AddRemindReqDto addRemindReqDto = new AddRemindReqDto(currentUserInfo.getId(), currentUserInfo.getBizId(), currentUserInfo.getCorpId(), 2, req.getRemindType(), req.getRemind(),
                    task.getId(), currentUserInfo.getId(),0, remindDetailReqDtos);
            remindService.addRemind(addRemindReqDto);
        }
    }

    //任务素材
    private void addTaskMaterial(List<UniformMsgDto> contentList, MessageGroupSendTask task) {
        // Tasks whose type is in GroupSendServiceImpl.vipGroupSend register no materials at all.
        if (GroupSendServiceImpl.vipGroupSend.contains(task.getTaskType())) {
            return;
        }
        // Keeps messages with either a file URL or a mini-program image URL. When both are present
        // the file wins. A mini-program image becomes an image-type material with an empty file
        // name.
        List<MaterialReqDto> materialReqDtos = contentList.stream().filter(msg -> (msg.getFile() != null && StringUtils.isNotBlank(msg.getFile().getFileUrl()))||(msg.getMiniprogram() != null && StringUtils.isNotBlank(msg.getMiniprogram().getImgUrl()))).
                map(msg -> {
                    MaterialReqDto materialReqDto = new MaterialReqDto();
                    if(msg.getFile() != null && StringUtils.isNotBlank(msg.getFile().getFileUrl())){
                        materialReqDto.setType(msg.getMsgType());
                        materialReqDto.setFileUrl(msg.getFile().getFileUrl());
                        materialReqDto.setFileName(msg.getFile().getFileName());
                    }else {
                        materialReqDto.setType("image");
                        materialReqDto.setFileUrl(msg.getMiniprogram().getImgUrl());
                        materialReqDto.setFileName("");
                    }
                    return materialReqDto;
                }).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(materialReqDtos)) {
            AddMaterialReqDto addMaterialReqDto = new AddMaterialReqDto();
            addMaterialReqDto.setFkId(task.getId());
            addMaterialReqDto.setFkType(1);
            addMaterialReqDto.setStartTime(task.getSendTime());
            // Materials stay valid from the send time to the deadline, or five days past the send
            // time when no deadline is set. Example: a send time on day 1 with no deadline gives
            // an end on day 6.
            addMaterialReqDto.setEndTime(task.getDeadline() != null ? task.getDeadline() : DateUtils.addDays(task.getSendTime(), 5));
            addMaterialReqDto.setMaterialReqDtoList(materialReqDtos);
            materialManagerService.add(addMaterialReqDto);
        }
    }

    //任务素材
    private void updateTaskMaterial(AddOrModReq req, MessageGroupSendTask task) {
        if (GroupSendServiceImpl.vipGroupSend.contains(task.getTaskType())) {
            return;
        }
        // Diffs the file materials of the stored content against the request's. Unlike
        // addTaskMaterial, mini-program images are not considered here. The diff relies on
        // MaterialReqDto equality.
        List<UniformMsgDto> oldContentList = JSONArray.parseArray(task.getContent(), UniformMsgDto.class);
        List<MaterialReqDto> oldUrls = oldContentList.stream().filter((msg) -> msg.getFile() != null && StringUtils.isNotBlank(msg.getFile().getFileUrl())).map((msg) -> {
            MaterialReqDto materialReqDto = new MaterialReqDto();
            materialReqDto.setType(msg.getMsgType());
            materialReqDto.setFileUrl(msg.getFile().getFileUrl());
            materialReqDto.setFileName(msg.getFile().getFileName());
            return materialReqDto;
        }).collect(Collectors.toList());

        List<MaterialReqDto> newUrls = req.getContentList().stream().filter((msg) -> msg.getFile() != null && StringUtils.isNotBlank(msg.getFile().getFileUrl())).map((msg) -> {
            MaterialReqDto materialReqDto = new MaterialReqDto();
            materialReqDto.setType(msg.getMsgType());
            materialReqDto.setFileUrl(msg.getFile().getFileUrl());
            materialReqDto.setFileName(msg.getFile().getFileName());
            return materialReqDto;
        }).collect(Collectors.toList());

        // Commons subtract removes one match per occurrence. Example: old {A, B} and new {B, C}
        // give delete {A} and add {C}, and B lands in the modify set only when send time or
        // deadline changed.
        Collection<MaterialReqDto> needDelMaterials = CollectionUtils.subtract(oldUrls, newUrls);
        Collection<MaterialReqDto> needAddMaterials = CollectionUtils.subtract(newUrls, oldUrls);
        Collection<MaterialReqDto> needModMaterials = null;
        if (!Objects.equals(task.getSendTime(), req.getSendTime()) || !Objects.equals(task.getDeadline(), req.getDeadlineTime())) {
            needModMaterials = CollectionUtils.intersection(oldUrls, newUrls);
        }

        if (CollectionUtils.isNotEmpty(needDelMaterials)) {
            DelMaterialReqDto reqDto = new DelMaterialReqDto();
            reqDto.setFkId(task.getId());
            reqDto.setFkType(1);
            reqDto.setMaterialReqDtoList(Lists.newArrayList(needDelMaterials));
            materialManagerService.delete(reqDto);
        }
        // The modify request carries only the task id and the new window, without a material list.
        // Deletes run first, then window changes, then additions.
        if (CollectionUtils.isNotEmpty(needModMaterials)) {
            ModMaterialReqDto modMaterialReqDto = new ModMaterialReqDto();
            modMaterialReqDto.setFkId(task.getId());
            modMaterialReqDto.setFkType(1);
            modMaterialReqDto.setEndTime(req.getDeadlineTime() != null ? req.getDeadlineTime() : DateUtils.addDays(req.getSendTime(), 5));
            modMaterialReqDto.setStartTime(req.getSendTime());
            materialManagerService.mod(modMaterialReqDto);
        }
        if (CollectionUtils.isNotEmpty(needAddMaterials)) {
            AddMaterialReqDto addMaterialReqDto = new AddMaterialReqDto();
            addMaterialReqDto.setFkId(task.getId());
            addMaterialReqDto.setFkType(1);
            addMaterialReqDto.setStartTime(req.getSendTime());
            addMaterialReqDto.setEndTime(req.getDeadlineTime() != null ? req.getDeadlineTime() : DateUtils.addDays(req.getSendTime(), 5));
            addMaterialReqDto.setMaterialReqDtoList(Lists.newArrayList(needAddMaterials));
            materialManagerService.add(addMaterialReqDto);
        }
    }

    //任务素材
    private void updateTaskMaterial2(AddOrModInnerGroupSendReq req, MessageGroupSendTask task) {
        // Same material diff as updateTaskMaterial for the inner request type, without the VIP
        // type skip.
        List<UniformMsgDto> oldContentList = JSONArray.parseArray(task.getContent(), UniformMsgDto.class);
        List<MaterialReqDto> oldUrls = oldContentList.stream().filter((msg) -> msg.getFile() != null && StringUtils.isNotBlank(msg.getFile().getFileUrl())).map((msg) -> {
            MaterialReqDto materialReqDto = new MaterialReqDto();
            materialReqDto.setType(msg.getMsgType());
            materialReqDto.setFileUrl(msg.getFile().getFileUrl());
            materialReqDto.setFileName(msg.getFile().getFileName());
            return materialReqDto;
        }).collect(Collectors.toList());

        List<MaterialReqDto> newUrls = req.getContentList().stream().filter((msg) -> msg.getFile() != null && StringUtils.isNotBlank(msg.getFile().getFileUrl())).map((msg) -> {
            MaterialReqDto materialReqDto = new MaterialReqDto();
            materialReqDto.setType(msg.getMsgType());
            materialReqDto.setFileUrl(msg.getFile().getFileUrl());
            materialReqDto.setFileName(msg.getFile().getFileName());
            return materialReqDto;
        }).collect(Collectors.toList());

        Collection<MaterialReqDto> needDelMaterials = CollectionUtils.subtract(oldUrls, newUrls);
        Collection<MaterialReqDto> needAddMaterials = CollectionUtils.subtract(newUrls, oldUrls);
        Collection<MaterialReqDto> needModMaterials = null;
        if (!Objects.equals(task.getSendTime(), req.getSendTime()) || !Objects.equals(task.getDeadline(), req.getDeadlineTime())) {
            needModMaterials = CollectionUtils.intersection(oldUrls, newUrls);
        }

        if (CollectionUtils.isNotEmpty(needDelMaterials)) {
            DelMaterialReqDto reqDto = new DelMaterialReqDto();
            reqDto.setFkId(task.getId());
            reqDto.setFkType(1);
            reqDto.setMaterialReqDtoList(Lists.newArrayList(needDelMaterials));
            materialManagerService.delete(reqDto);
        }
        if (CollectionUtils.isNotEmpty(needModMaterials)) {
            ModMaterialReqDto modMaterialReqDto = new ModMaterialReqDto();
            modMaterialReqDto.setFkId(task.getId());
            modMaterialReqDto.setFkType(1);
            modMaterialReqDto.setEndTime(req.getDeadlineTime() != null ? req.getDeadlineTime() : DateUtils.addDays(req.getSendTime(), 5));
            modMaterialReqDto.setStartTime(req.getSendTime());
            materialManagerService.mod(modMaterialReqDto);
        }
        if (CollectionUtils.isNotEmpty(needAddMaterials)) {
            AddMaterialReqDto addMaterialReqDto = new AddMaterialReqDto();
            addMaterialReqDto.setFkId(task.getId());
            addMaterialReqDto.setFkType(1);
            addMaterialReqDto.setStartTime(req.getSendTime());
            addMaterialReqDto.setEndTime(req.getDeadlineTime() != null ? req.getDeadlineTime() : DateUtils.addDays(req.getSendTime(), 5));
            addMaterialReqDto.setMaterialReqDtoList(Lists.newArrayList(needAddMaterials));
            materialManagerService.add(addMaterialReqDto);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public GroupSendWrapResp updateWithOutParam(UpdateGroupSendReq req) {
        // Patches deadline and content into an existing task's stored request without touching
        // details, reminders or sender rows. The task must exist, must not be deleted or already
        // sent, and must match the caller's link id and type.
        log.info("updateWithOutParam with req={}", req);
        req.validate();
        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null || task.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "群发任务不存在无法修改");
        }
        if (task.getSendStatus().equals(SendStatus.ALREADY_SEND.getValue())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "群发任务已结束无法修改");
        }
        if (!task.getFkTaskId().equals(req.getFkId()) || !task.getFkType().equals(req.getFkType())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "群发任务和外键类型无法匹配，请检查参数");
        }
        AddOrModReq addOrModReq;
        try {
            // The stored fastjson params are read back with Jackson so that only selected fields
            // can be replaced.
            addOrModReq = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
        } catch (IOException e) {
            log.error("解析json失败", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "参数格式错误");
        }
        // The deadline is replaced only when both the stored and the new value are non-null, so a
        // task without a deadline cannot gain one here.
        if (addOrModReq.getDeadlineTime() != null && req.getDeadline() != null) {
            addOrModReq.setDeadlineTime(req.getDeadline());
            task.setDeadline(req.getDeadline());
        }
        // An empty or null content list keeps the stored content. A non-empty list replaces both
        // the content column and the content inside the params.
        if (CollectionUtils.isNotEmpty(req.getContents())) {
            addOrModReq.setContentList(req.getContents());
            String contentStr = null;
            try {
                //请求参数json
                contentStr = JacksonUtils.getInstance().writeValueAsString(req.getContents());
            } catch (JsonProcessingException e) {
                log.error("生成json失败", e);
            }
            task.setContent(contentStr);
        }

        String paramJson = null;
        try {
            //整个请求参数json
            paramJson = JacksonUtils.getInstance().writeValueAsString(addOrModReq);
        } catch (JsonProcessingException e) {
            log.error("生成json失败", e);
        }
        task.setParamsJson(paramJson);
        task.setUpdateTime(new Date());
        task.setUpdateBy(req.getOperatorId());
        groupSendTaskMapper.updateByPrimaryKeySelective(task);
        // Returned as an edit (opType 2) with haveDetail false, since no detail rows were changed.
        return new GroupSendWrapResp(task, 2, false, req.getSource() != null && req.getSource().equals(GroupSendSource.MEETING_SERVICE.getType()));
    }

    /**
     * 更新群发后续逻辑，生成detail
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public GroupSendWrapResp warpGenerateDetail(MessageGroupSendTask task, Date now) {
        // Rebuilds the original request from the task's stored params and generates details from
        // it.
        log.info("warpGenerateDetail,task:{}", task.getId());
        AddOrModReq req;
        try {
            req = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
        } catch (IOException e) {
            log.error("解析json失败", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "参数格式错误");
        }
        // 未到课状态没有结束时, 需要对预先的群发进行拦截
        if(GroupSendFkType.UN_ARRIVE_MEETING.getType() == task.getFkType().intValue() && Objects.nonNull(req)){
            if(now.after(task.getSendTime())  && now.before(task.getDeadline())){
                return buildUnArriveReq(req, task);
            }else if(now.after(task.getDeadline())){
                groupSendTaskService.updateGroupSendTask(task, task.getSendCount(), SendStatus.ALREADY_SEND.getValue());
                return new GroupSendWrapResp(task, 2, false, req.getSource() != null && req.getSource().equals(GroupSendSource.MEETING_SERVICE.getType()));
            }
        }
        // Every other task regenerates details from its stored request unchanged.
        return groupSendTaskService.generateGroupSendDetailAndUpdate(task, req);
    }

    /**
     * Recipients are the meeting's send-detail contacts minus those with a recorded arrival time.
     * Each remaining contact is paired with the employee of its first send detail and placed on
     * the request as weworkUserDtos before generation. Example: send details for contacts X, Y and
     * Z, with only Y arrived, produce targets X and Z.
     */
    private GroupSendWrapResp buildUnArriveReq(AddOrModReq req, MessageGroupSendTask task) {
        Long meetingId = task.getFkTaskId();
        if(Objects.isNull(meetingId)){
            log.error("【直播间群发】: 没有直播间id ：taskId: {},", task.getId());
            // With no meeting id the task is closed as ALREADY_SEND with a count of 0, and no
            // details are generated.
            groupSendTaskService.updateGroupSendTask(task, 0, SendStatus.ALREADY_SEND.getValue());
            return new GroupSendWrapResp(task, 2, false, req.getSource() != null && req.getSource().equals(GroupSendSource.MEETING_SERVICE.getType()));
        }
        List<MeetingSendDetail> meetingSendDetails = meetingSendDetailMapper.queryRemindByMeetingIds(task.getBizId(), Lists.newArrayList(meetingId));
        if(CollectionUtils.isEmpty(meetingSendDetails)){
            log.error("【直播间群发】: MeetingSendDetail isNull ：taskId: {},", task.getId());
            // No send details leads to a null return, with the task left unchanged.
            return null;
        }
        // 直播间应该收到群发但没有到课的用户
        Set<String> shouSendNoArriveGroupSend = meetingSendDetails.stream().map(MeetingSendDetail::getContactId).collect(Collectors.toSet());
        Map<String, List<MeetingSendDetail>> groupByContactIds = meetingSendDetails.stream().filter(item -> Objects.nonNull(item.getContactId())).collect(Collectors.groupingBy(MeetingSendDetail::getContactId));
        log.info("【直播间群发】taskId:{},shouldSendNoArriveContactId:{}", task.getId(), JSON.toJSONString(shouSendNoArriveGroupSend));
        List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.queryMeetingCustomerByMeetingId(task.getBizId(), task.getFkTaskId());
        log.info("【直播间群发】taskId:{},meetingCustomerInfos:{}", task.getId(), JSON.toJSONString(meetingCustomerInfos));
        if(CollectionUtils.isNotEmpty(meetingCustomerInfos)){
            // A contact counts as arrived only with a non-null arrival time and a non-blank
            // contact id.
            Set<String> arriveMeetingContactId = meetingCustomerInfos.stream().filter(customerInfo -> customerInfo.getArrivalTime() != null && StringUtils.isNotBlank(customerInfo.getContactId())).map(MeetingCustomerInfo::getContactId).collect(Collectors.toSet());
            log.info("【直播间群发】直播间已到课用户contactId 为：{}", JSON.toJSONString(arriveMeetingContactId));
            shouSendNoArriveGroupSend.removeAll(arriveMeetingContactId);
        }
        // 构建请求参数
        List<SelectedContact2WeworkUserDto> weworkUserDtos = Lists.newArrayList();
        for(String contactId : shouSendNoArriveGroupSend){
            // Falls back to an empty list so that contacts missing from the grouping are skipped.
            List<MeetingSendDetail> realTaskDetail = Optional.ofNullable(groupByContactIds.get(contactId)).orElse(Lists.newArrayList());
            if(CollectionUtils.isNotEmpty(realTaskDetail)){
                MeetingSendDetail meetingSendDetail = realTaskDetail.get(0);
                SelectedContact2WeworkUserDto userDto = new SelectedContact2WeworkUserDto();
                userDto.setContactId(meetingSendDetail.getContactId());
                userDto.setWeworkNum(meetingSendDetail.getWeworkUserNum());
                weworkUserDtos.add(userDto);
            }
        }
        req.setWeworkUserDtos(weworkUserDtos);
        log.info("【直播间群发】创建直播间未到客用户参数 为：{}", JSON.toJSONString(req));
        return groupSendTaskService.generateGroupSendDetailAndUpdate(task, req);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public MessageGroupSendTask addOrModInnerGroupSend(AddOrModInnerGroupSendReq req) {
        CurrentUserInfo currentUserInfo = new CurrentUserInfo();
        currentUserInfo.setId(-1L);
        currentUserInfo.setBizId(req.getBizId());
        currentUserInfo.setCorpId(req.getCorpId());
        LoginUtils.setCurrentUser(currentUserInfo);
        log.info("addOrModInnerGroupSend with req={},operatorId={}", req, currentUserInfo.getId());
        StopWatchDto timer = new StopWatchDto("addOrModInnerGroupSend", true, log);
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        req.validate();
        int sendCount = 0;

        List<RemindDetailReqDto> remindDetailReqDtos = Lists.newArrayList();
        // Recipient count by type: SIDEBAR, VIP customer and non-chat-room QYAPI count
        // sendTargetPairs, while CLIENT and chat-room QYAPI count weworkUserNums. Every other type
        // counts 0. CollectionUtils.size returns 0 for null.
        switch (GroupSendTaskType.getType(req.getTaskType())) {
            case SIDEBAR:
                sendCount = CollectionUtils.size(req.getSendTargetPairs());
                break;
            case CLIENT:
                sendCount = CollectionUtils.size(req.getWeworkUserNums());
                break;

            case QYAPI:
                if (req.getReceiveType().equals(ReceiveType.CHATROOM.getType())) {
                    sendCount = CollectionUtils.size(req.getWeworkUserNums());
                } else {
                    sendCount = CollectionUtils.size(req.getSendTargetPairs());
                }
                break;

            // 发送对象为客户的
            case VIP_GROUP_SEND_CUSTOMER:
                sendCount = CollectionUtils.size(req.getSendTargetPairs());
                break;
            default:
                break;
        }

        MessageGroupSendTask task;

        if (StringUtils.isBlank(req.getTaskNum())) {
            //新建
            log.info("addGroupSend task taskName={}", req.getTaskName());
            timer.start("buildTask");
            //构建群发任务
            task = buildTask2(req, currentUserInfo, bizId, corpId, sendCount);
            //添加群发记录
            groupSendTaskMapper.insertSelective(task);
            timer.stop();

            // Unlike addOrModGroupSend, details are generated right away for every new task,
            // whatever its send time.
            groupSendTaskService.generateGroupSendDetailAndUpdate(task, req);

            //增加群发提醒
            timer.start("addRemind");
            addRemind2(req, currentUserInfo, remindDetailReqDtos, task);
            timer.stop();
            //增加素材
            timer.start("addTaskMaterial");
            addTaskMaterial(req.getContentList(), task);
            timer.stop();

            //修改群发内容
        } else {
            timer.start("queryByTaskNum");
            task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
            timer.stop();
            // Same ownership check as the logged-in path, using the bizId taken from the request.
            if (task == null || task.getIsDeleted() == 1 || !Objects.equals(task.getBizId(), bizId)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务不存在不能修改");
            }
            log.info("modGroupSend task taskId={},taskNum={}", task.getId(), task.getNum());

            validateTaskStatus2(req, task);

            //修改任务
            //更新素材
            String contentJson = null;
            String paramsJson = null;
            try {
                paramsJson = JSON.toJSONString(req);
                contentJson = JSON.toJSONString(req.getContentList());
            } catch (Exception e) {
                log.error("生成json失败", e);
            }

            //若修改的内容未变化，直接返回
            //任务参数
            if (task.getParamsJson().equals(paramsJson)) {
                log.info("mod groupsend with not param change,taskId={}", task.getNum());
                timer.print();

                return task;
            }
            //群发内容，发送时间
            if (!task.getContent().equals(contentJson) || !task.getSendTime().equals(req.getSendTime()) || !task.getDeadline().equals(req.getDeadlineTime())) {
                timer.start("updateTaskMaterial");
                updateTaskMaterial2(req, task);
                timer.stop();
            }

            Date now = new Date();
            timer.start("updateDetails");
            // 系统群发支持修改
            switch (GroupSendTaskType.getType(req.getTaskType())) {
                case SIDEBAR:
                case CLIENT:
                    updateSidebarDetails(req, currentUserInfo, timer, task, now, sendCount);
                    break;
                case QYAPI:
                    groupSendDetailService.updateDetail2(req, task, currentUserInfo);
                    groupSendTaskService.updateGroupSend2(req, task, currentUserInfo.getId());
                    break;
                default:
                    break;
            }
            timer.stop();
            //处理群发提醒
            if (!req.getFkType().equals(GroupSendFkType.MEETING.getType()) && StringUtils.isNotBlank(req.getRemind()) && CollectionUtils.isNotEmpty(req.getRemindDates())) {
                //更新提醒信息
                timer.start("modRemind");
                ModRemindReqDto reqDto = new ModRemindReqDto(2, req.getRemindType(),
                        req.getRemind(), task.getId(), currentUserInfo.getId(),0, remindDetailReqDtos);
                remindService.modRemind(reqDto);
                timer.stop();

            }
        }
        timer.start("buildGroupSendWework");
        // Sender rows are rebuilt from the employee numbers the detail table holds for the task
        // after the steps above, not from the request.
        Set<String> sendWeworkUserNums = messageGroupSendDetailMapper.querySendWeworkUserNumsByTaskId(task.getId());
        buildGroupSendWework(currentUserInfo, bizId, corpId, sendWeworkUserNums, task);
        timer.stop();
        timer.print();
        LoginUtils.clear();
        return task;
    }

    /**
     * Inner-request form of updateDetail, without haveDetail or request id. Inside the send window
     * a SENDING task has its details updated and any other status has them generated, both ending
     * SENDING. Before the send time details are deleted and the status becomes TO_BE_QUERY.
     * Otherwise the status is set to null. The chosen status is returned after the task is saved.
     */
    private Integer updateSidebarDetails(AddOrModInnerGroupSendReq req, CurrentUserInfo currentUserInfo, StopWatchDto timer,
                                         MessageGroupSendTask task, Date now, Integer sendCount) {
        Integer sendStatus = null;
        if (now.after(req.getSendTime()) && now.before(req.getDeadlineTime())) {
            if (task.getSendStatus().equals(SendStatus.SENDING.getValue())) {
                sendStatus = SendStatus.SENDING.getValue();
                timer.start("updateDetail");
                groupSendDetailService.updateDetail2(req, task, currentUserInfo);
                timer.stop();

            } else {
                sendStatus = SendStatus.SENDING.getValue();
                groupSendTaskService.generateGroupSendDetailAndUpdate(task, req);
            }
        } else if (now.before(req.getSendTime())) {
            //不满足发送时间，直接删除了detail
            sendStatus = SendStatus.TO_BE_QUERY.getValue();
            timer.start("deleteDetails");
            groupSendDetailService.deleteDetails(task.getId(), currentUserInfo);
            timer.stop();

        }
        //更新任务状态
        task.setSendCount(sendCount);
        task.setSendStatus(sendStatus);
        timer.start("updateGroupSend");
        groupSendTaskService.updateGroupSend2(req, task, currentUserInfo.getId());
        return sendStatus;
    }

    /**
     * Builds a new inner task with the DEFAULT query type, an empty query request id, no timeout
     * gap and visibility taken from the request. Every type starts TO_BE_QUERY, VIP types
     * included.
     */
    private MessageGroupSendTask buildTask2(AddOrModInnerGroupSendReq req, CurrentUserInfo currentUserInfo, Long bizId, String corpId, Integer sendCount) {
        String newTaskNum = idGen.getNum();
        Date now = new Date();
        MessageGroupSendTask task = new MessageGroupSendTask();
        task.setBizId(bizId);
        task.setCorpId(corpId);
        task.setNum(newTaskNum);
        task.setFkType(req.getFkType());
        task.setFkTaskId(req.getFkTaskId());
        task.setCreateBy(currentUserInfo.getId());
        task.setCreateTime(now);
        task.setUpdateBy(currentUserInfo.getId());
        task.setUpdateTime(now);
        task.setDeadline(req.getDeadlineTime());
        task.setSendTime(req.getSendTime());
        task.setIsDeleted(0);
        task.setSendType(req.getSendType());
        task.setQueryType(QueryType.DEFAULT.getType());
        task.setSendCount(sendCount);
        task.setTaskStatus(TaskStatus.NORMAL.getValue());
        task.setSendStatus(SendStatus.TO_BE_QUERY.getValue());
        task.setName(req.getTaskName());
        task.setQueryRequestId("");
        task.setTaskType(req.getTaskType());
        task.setAutoChangeTaskType(req.getAutoChangeTaskType());
        task.setTimeoutGap(null);
        task.setVisible(req.getVisible());
        task.setContent(JSON.toJSONString(req.getContentList()));
        task.setParamsJson(JSON.toJSONString(req));
        return task;
    }
}
