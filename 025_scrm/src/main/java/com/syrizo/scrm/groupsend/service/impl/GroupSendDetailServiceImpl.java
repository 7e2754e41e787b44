/*
 * Builds and maintains the per-target send detail rows of a group-send task, and reacts when those
 * rows are reported as sent. updateDetail and updateDetail2 share one pipeline. They delete the
 * task's pending details and collect "sender$$receiver" keys of rows already sent or expired. They
 * then build new pending details, either one per selected sender-target pair or one placeholder
 * per sender, and drop any whose key was already sent. Finally they fill encrypted meeting
 * parameters, insert in batches of 50 and update the task's count and status. The completion
 * methods update detail statuses, and for meeting tasks they queue the meeting send-status update
 * and contact tagging on one background thread owned by this service.
 */
package com.syrizo.scrm.groupsend.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.QueryType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.service.ParamEncryService;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.service.dto.SelectedChatroom2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.resp.MeetingEncryRespDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.dto.GroupSendMsgDto;
import com.syrizo.scrm.dal.groupsend.dto.GroupSendWeworkDto;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetailCriteria;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendWeworkMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingTagMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.WeworkUserSendTargetPair;
import com.syrizo.scrm.groupsend.dto.request.AddOrModInnerGroupSendReq;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.GroupSendMarkReq;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchChatroomRespDto;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.groupsend.service.GroupSendDetailService;
import com.syrizo.scrm.groupsend.service.GroupSendTaskService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.service.MeetingCusParamEncryRelService;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton, so the executor below and its queue are shared by every request that reaches
 * this service.
 */
@Service
public class GroupSendDetailServiceImpl implements GroupSendDetailService {

    private static final Logger log = LoggerFactory.getLogger(GroupSendDetailServiceImpl.class);

    @Autowired
    private MessageGroupSendDetailMapper groupSendDetailMapper;
    @Autowired
    private MessageGroupSendTaskMapper groupSendTaskMapper;
    @Autowired
    private MultiSelectService multiSelectService;
    @Autowired
    private ParamEncryService paramEncryService;
    @Autowired
    private GroupSendTaskService groupSendTaskService;
    @Autowired
    private MeetingTagMapper meetingTagMapper;
    @Autowired
    private ContactOpService contactOpService;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private MeetingMapper meetingMapper;
    @Autowired
    private MeetingSendDetailMapper meetingSendDetailMapper;
    @Resource
    private MeetingCusParamEncryRelService meetingCusParamEncryRelService;
    @Resource
    private MessageGroupSendWeworkMapper messageGroupSendWeworkMapper;
    /**
     * A single worker thread drains a bounded queue of 1024 jobs. Jobs therefore run one at a time
     * in submission order. When the queue is full, AbortPolicy makes execute throw
     * RejectedExecutionException in the calling thread instead of waiting.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1024), new ThreadPoolExecutor.AbortPolicy());

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateDetail(AddOrModReq req, MessageGroupSendTask task, CurrentUserInfo currentUserInfo) {
        // Runs in one transaction rolled back on any exception. The delete, the batch inserts and
        // the task update therefore commit together or not at all.
        log.info("updateDetail with req={},task={},operatorId={}", req, task, currentUserInfo);
        // remove details that are still waiting to be sent
        MessageGroupSendDetailCriteria detailCriteria = new MessageGroupSendDetailCriteria();
        // Only TO_BE_SEND rows are removed. The rebuilt target list replaces the old pending list,
        // while rows already sent or expired stay as history and feed the key set below.
        detailCriteria.createCriteria().andTaskIdEqualTo(task.getId())
                .andStatusIn(Lists.newArrayList(SendStatus.TO_BE_SEND.getValue()));
        groupSendDetailMapper.deleteByFilter(detailCriteria);

        // keys of targets that were already sent or expired
        List<MessageGroupSendDetail> haveSendDetails = groupSendDetailMapper.queryByTaskIdAndStatus(task.getId(),
                Lists.newArrayList(SendStatus.ALREADY_SEND.getValue(), SendStatus.ALREADY_EXPIRE.getValue()));
        // The key format is sender number, "$$", receiver id, for example "w01" and "c77" give
        // "w01$$c77". Every builder below uses the same format to skip targets already reached, so
        // a task edited after a partial send does not resend to them.
        Set<String> haveSendKeys = haveSendDetails.stream()
                .map(a -> StringUtils.join(new String[]{a.getSendWeworkNum(), a.getReceiveId()}, "$$")).collect(Collectors.toSet());

        List<MessageGroupSendDetail> needAddDetails = Lists.newArrayList();
        // Passed to generateSendDetails, which writes its own request id onto the task. This local
        // variable itself stays empty.
        String requestId = "";
        // The branch follows the stored task's type. A type not listed here adds no details, so
        // the task is then closed below with a count of 0.
        switch (GroupSendTaskType.getType(task.getTaskType())) {
            case QYAPI:
            case VIP_GROUP_SEND_CUSTOMER:
            case VIP_GROUP_SEND_CHATROOM:
            case VIP_GROUP_SEND_NOTICE:
            case SIDEBAR:
                generateSendDetails(req, task, currentUserInfo, haveSendKeys, needAddDetails, requestId);
                break;
            case CLIENT:
                // Client tasks get no target search, only one placeholder detail per selected
                // sender.
                calClientSendDetails(task, req, haveSendKeys, needAddDetails);
                break;
        }

        // With nothing to add, for example when every selected target was already sent, the task
        // is marked ALREADY_SEND with 0 details.
        if (CollectionUtils.isEmpty(needAddDetails)) {
            groupSendTaskService.updateGroupSendTask(task, 0, SendStatus.ALREADY_SEND.getValue());
        } else {
            // For example, 120 details become batches of 50, 50 and 20. Each batch gets its
            // encrypted parameters and is inserted before the next one starts.
            List<List<MessageGroupSendDetail>> partition = Lists.partition(needAddDetails, 50);
            for (List<MessageGroupSendDetail> messageGroupSendDetails : partition) {
                // Must run before batchInsert, because it writes extField1 on the same objects
                // that are inserted.
                fillExtField(task, messageGroupSendDetails);
                groupSendDetailMapper.batchInsert(messageGroupSendDetails);
            }

            // The count passed is the number of newly added details only, not the sent or expired
            // rows kept from before.
            groupSendTaskService.updateGroupSendTask(task, needAddDetails.size(), SendStatus.SENDING.getValue());
        }

    }

    /**
     * Builds one detail per selected sender number, with the fixed receiver id "emptyReceiverId"
     * instead of real targets. Because of this, the dedupe key is "<sender>$$emptyReceiverId". A
     * sender that already has a sent or expired placeholder is skipped. Duplicate sender numbers
     * in the request both produce a detail, since the key set is never updated here.
     */
    private void calClientSendDetails(MessageGroupSendTask task, AddOrModReq req, Set<String> haveSendKeys, List<MessageGroupSendDetail> details) {
        Date nowTime = new Date();
        for (String weworkUserNum : req.getWeworkUserNums()) {
            MessageGroupSendDetail detail = new MessageGroupSendDetail();
            detail.setCorpId(task.getCorpId());
            detail.setSendTime(task.getSendTime());
            detail.setBizId(task.getBizId());
            // -1 is written as creator and updater instead of the current user's id.
            detail.setCreateBy(-1L);
            detail.setCreateTime(nowTime);
            // For fkType 1, extField1 starts as an empty string. For meeting tasks, fillExtField
            // later overwrites it.
            if (task.getFkType() == 1) {
                String param = "";
                detail.setExtField1(param);
            }
            detail.setReceiveId("emptyReceiverId");
            // Any query type other than CONTACT is stored as a chatroom receive type.
            if (req.getQueryType().equals(QueryType.CONTACT.getType())) {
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

            String key = StringUtils.join(new String[]{detail.getSendWeworkNum(), detail.getReceiveId()}, "$$");
            if (!haveSendKeys.contains(key)) {
                details.add(detail);
            }
        }
    }

    /**
     * Same as calClientSendDetails, except that the receive type is copied straight from the
     * request instead of being derived from the query type.
     */
    private void calClientSendDetails2(MessageGroupSendTask task, AddOrModInnerGroupSendReq req, Set<String> haveSendKeys, List<MessageGroupSendDetail> details) {
        Date nowTime = new Date();
        for (String weworkUserNum : req.getWeworkUserNums()) {
            MessageGroupSendDetail detail = new MessageGroupSendDetail();
            detail.setCorpId(task.getCorpId());
            detail.setSendTime(task.getSendTime());
            detail.setBizId(task.getBizId());
            detail.setCreateBy(-1L);
            detail.setCreateTime(nowTime);
            if (task.getFkType() == 1) {
                String param = "";
                detail.setExtField1(param);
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

            String key = StringUtils.join(new String[]{detail.getSendWeworkNum(), detail.getReceiveId()}, "$$");
            if (!haveSendKeys.contains(key)) {
                details.add(detail);
            }
        }
    }

    /**
     * Chooses the target search by the task's query type. Each search result is filtered against
     * the already-sent keys, and what remains is turned into pending details. The search's request
     * id is stored on the task. If no listed query type matches, the incoming requestId is written
     * unchanged.
     */
    private String generateSendDetails(AddOrModReq req, MessageGroupSendTask task, CurrentUserInfo currentUserInfo,
                                       Set<String> haveSendKeys, List<MessageGroupSendDetail> needAddDetails, String requestId) {
        switch (QueryType.getByType(task.getQueryType())) {
            case CONTACT:
                // The contact search returns sender-contact pairs. Each pair's key is
                // weworkNum$$contactId, matching the format of the already-sent keys.
                MultiSearchContactResp contactResp = multiSelectService.multiSearchContact(req.getGroupsendContact(), true);
                requestId = contactResp.getRequestId();
                // skip targets that were already sent
                if (CollectionUtils.isNotEmpty(contactResp.getList())) {
                    contactResp.setList(contactResp.getList()
                            .stream()
                            .filter(a -> !haveSendKeys.contains(StringUtils.join(new String[]{a.getWeworkNum(), a.getContactId()}, "$$")))
                            .collect(Collectors.toList()));
                }
                // Checked again after filtering, because the filter can empty a list that was
                // non-empty.
                if (CollectionUtils.isNotEmpty(contactResp.getList())) {
                    buildContactDetails(task, needAddDetails, contactResp, currentUserInfo);
                }
                break;
            case CHAT_ROOM:
                // API and client tasks only get one placeholder detail per sender
                if (req.getTaskType().equals(GroupSendTaskType.QYAPI.getValue())
                        || req.getTaskType().equals(GroupSendTaskType.CLIENT.getValue())) {
                    calClientSendDetails(task, req, haveSendKeys, needAddDetails);
                } else {
                    MultiSearchChatroomRespDto chatroomResp = multiSelectService.multiSearchChatroom(req.getGroupsendChatRoom(), true);
                    requestId = chatroomResp.getRequestId();
                    // skip targets that were already sent
                    if (CollectionUtils.isNotEmpty(chatroomResp.getList())) {
                        chatroomResp.setList(chatroomResp.getList()
                                .stream()
                                .filter(a -> !haveSendKeys.contains(StringUtils.join(new String[]{a.getWeworkNum(), a.getChatroomId()}, "$$")))
                                .collect(Collectors.toList()));
                    }
                    if (CollectionUtils.isNotEmpty(chatroomResp.getList())) {
                        buildChatroomDetails(task, needAddDetails, chatroomResp, currentUserInfo);
                    }
                }
                break;
            case QRCODE:
                // QR code selections resolve to contacts, so they reuse the contact detail builder
                // and the weworkNum$$contactId key.
                MultiSearchContactResp qrContactResp = multiSelectService.multiSearchQrcode(req.getGroupsendQrCodeContact(), true);
                requestId = qrContactResp.getRequestId();
                // skip targets that were already sent
                if (CollectionUtils.isNotEmpty(qrContactResp.getList())) {
                    qrContactResp.setList(qrContactResp.getList()
                            .stream()
                            .filter(a -> !haveSendKeys.contains(StringUtils.join(new String[]{a.getWeworkNum(), a.getContactId()}, "$$")))
                            .collect(Collectors.toList()));
                }
                if (CollectionUtils.isNotEmpty(qrContactResp.getList())) {
                    buildContactDetails(task, needAddDetails, qrContactResp, currentUserInfo);
                }
                break;
        }
        // The task object is only changed in memory here. It is persisted by whatever later saves
        // the task.
        task.setQueryRequestId(requestId);
        return requestId;
    }

    /**
     * Fills the encrypted meeting parameters into extField1 for meeting tasks.
     */
    private void fillExtField(MessageGroupSendTask task, List<MessageGroupSendDetail> details) {
        // Non-meeting tasks leave extField1 as the builders set it.
        if (task.getFkType().equals(GroupSendFkType.MEETING.getType())) {
            // The inner check repeats the outer one, so each detail maps to exactly one
            // MeetingParams. The list keeps the same order and size as the batch.
            List<MeetingParams> paramsList = details.stream().map(a -> {
                if (task.getFkType().equals(GroupSendFkType.MEETING.getType())) {
                    return new MeetingParams(task.getFkTaskId(),
                            task.getNum(),
                            a.getSendWeworkNum(),
                            a.getReceiveId(),
                            a.getReceiveType(), 0L);
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            // One encryption call per batch of at most 50 details.
            List<MeetingEncryRespDto> meetingEncryRespDtoList = paramEncryService.batchGenerateEncryMeetingParam(paramsList);

            //insert to meeting_cus_param_encry_rel
            try {
                // Failures here are only logged. The encrypted values are still written onto the
                // details below, so the insert goes ahead without this relation data.
                meetingCusParamEncryRelService.batchInsertWhenGroupTaskFillExtField(task.getBizId(), meetingEncryRespDtoList);
            } catch (Exception e) {
                log.error("fillExtField \u63d2\u5165meetingCusParamEncryRel\u5f02\u5e38", e);
            }

            // Collectors.toMap throws IllegalStateException on duplicate keys. Two responses with
            // the same send number, meeting, sender and target would therefore abort the whole
            // update and roll back the transaction.
            Map<String, String> encryKey2Params = meetingEncryRespDtoList.stream()
                    .collect(Collectors.toMap(a -> StringUtils.join(new Object[]{a.getGroupSendNum(), a.getMeetingId(), a.getWeworkUserNum(), a.getTargetId()}, "$$")
                            , MeetingEncryRespDto::getEncryParam));
            for (MessageGroupSendDetail item : details) {
                // The key fields appear in the same order as on the response side: task num,
                // fkTaskId (the meeting id), sender number, receiver id. A detail without a
                // matching response gets null in extField1.
                String key = StringUtils.join(new Object[]{task.getNum(), task.getFkTaskId(), item.getSendWeworkNum(), item.getReceiveId()}, "$$");
                item.setExtField1(encryKey2Params.get(key));
            }
        }
    }

    /**
     * One detail per sender-chatroom pair from the search. Unlike the placeholder builders, these
     * rows carry the real chatroom id and the numeric ids of both sender and chatroom, and the
     * current user as creator.
     */
    private void buildChatroomDetails(MessageGroupSendTask task, List<MessageGroupSendDetail> details, MultiSearchChatroomRespDto chatroomResp, CurrentUserInfo currentUserInfo) {
        for (SelectedChatroom2WeworkUserDto selectedChatroom2WeworkUserDto : chatroomResp.getList()) {
            // The timestamp is taken per item, so rows in one call can differ slightly in create
            // and update time.
            Date nowTime = new Date();
            MessageGroupSendDetail item = new MessageGroupSendDetail();
            item.setCorpId(task.getCorpId());
            item.setSendTime(task.getSendTime());
            item.setBizId(task.getBizId());
            item.setCreateBy(currentUserInfo.getId());
            item.setCreateTime(nowTime);
            if (task.getFkType() == 1) {
                String param = "";
                item.setExtField1(param);
            }
            item.setReceiveId(selectedChatroom2WeworkUserDto.getChatroomId());
            item.setReceiveType(ReceiveType.CHATROOM.getType());
            item.setUserDigitId(selectedChatroom2WeworkUserDto.getWeworkUserDigitId());
            item.setReceiveDigitId(selectedChatroom2WeworkUserDto.getChatroomDigitId());
            item.setSendWeworkNum(selectedChatroom2WeworkUserDto.getWeworkNum());
            item.setStatus(SendStatus.TO_BE_SEND.getValue());
            item.setTaskId(task.getId());
            item.setUpdateBy(currentUserInfo.getId());
            item.setUpdateTime(nowTime);
            item.setDeadline(task.getDeadline());
            item.setTaskType(task.getTaskType());
            details.add(item);
        }
    }

    /**
     * One detail per sender-contact pair from the search, with the contact as receiver. Callers
     * filter out already-sent keys before calling, so nothing is skipped here.
     */
    private void buildContactDetails(MessageGroupSendTask task, List<MessageGroupSendDetail> details, MultiSearchContactResp contactResp, CurrentUserInfo currentUserInfo) {
        for (SelectedContact2WeworkUserDto selectedContact2WeworkUserDto : contactResp.getList()) {
            Date nowTime = new Date();
            MessageGroupSendDetail item = new MessageGroupSendDetail();
            item.setCorpId(task.getCorpId());
            item.setSendTime(task.getSendTime());
            item.setBizId(task.getBizId());
            item.setCreateBy(currentUserInfo.getId());
            item.setCreateTime(nowTime);
            // The condition is written against the MEETING constant, where the chatroom builder
            // compares with 1. Both put an empty string into extField1 for fillExtField to
            // replace.
            if (task.getFkType() == GroupSendFkType.MEETING.getType()) {
                String param = "";
                item.setExtField1(param);
            }
            item.setReceiveId(selectedContact2WeworkUserDto.getContactId());
            item.setReceiveType(ReceiveType.CONTACT.getType());
            item.setUserDigitId(selectedContact2WeworkUserDto.getWeworkUserDigitId());
            item.setReceiveDigitId(selectedContact2WeworkUserDto.getContactDigitId());
            item.setSendWeworkNum(selectedContact2WeworkUserDto.getWeworkNum());
            item.setStatus(SendStatus.TO_BE_SEND.getValue());
            item.setTaskId(task.getId());
            item.setUpdateBy(currentUserInfo.getId());
            item.setUpdateTime(nowTime);

            item.setDeadline(task.getDeadline());
            item.setTaskType(task.getTaskType());
            details.add(item);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteDetails(Long taskId, CurrentUserInfo currentUserInfo) {
        log.info("deleteDetails with taskId={},operatorId={}", taskId, currentUserInfo.getId());
        MessageGroupSendDetailCriteria detailCriteria = new MessageGroupSendDetailCriteria();
        // Same filter as the first step of updateDetail: sent and expired rows survive, so only
        // unsent work is cancelled.
        detailCriteria.createCriteria().andTaskIdEqualTo(taskId)
                .andStatusIn(Lists.newArrayList(SendStatus.TO_BE_SEND.getValue()));
        groupSendDetailMapper.deleteByFilter(detailCriteria);
    }

    @Override
    public void deleteDetail(GroupSendMarkReq req) {
        // The current user is read only for the log line below.
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("deleteDetail with req={},operatorId={}", req, currentUserInfo.getId());
        // Validation runs before the lookup, so an invalid request never reaches the database.
        req.validate();
        MessageGroupSendDetail detail = groupSendDetailMapper.selectByPrimaryKey(req.getDetailId());
        // A missing or already soft-deleted detail is a silent no-op, so repeating the call is
        // harmless.
        if (Objects.isNull(detail) || detail.getIsDeleted().intValue() == 1) {
            log.info("detail\u4e0d\u5b58\u5728, group_send_detail.id={}", req.getDetailId());
            return;
        }

        // A soft delete that flags the row instead of removing it. updateByPrimaryKey writes back
        // the whole loaded row with this flag.
        detail.setIsDeleted(1);
        groupSendDetailMapper.updateByPrimaryKey(detail);
    }

    @Override
    public void updateDetail2(AddOrModInnerGroupSendReq req, MessageGroupSendTask task, CurrentUserInfo currentUserInfo) {
        log.info("updateDetail2 with req={},task={},operatorId={}", req, task, currentUserInfo);

        // remove details that are still waiting to be sent
        MessageGroupSendDetailCriteria detailCriteria = new MessageGroupSendDetailCriteria();
        detailCriteria.createCriteria().andTaskIdEqualTo(task.getId())
                .andStatusIn(Lists.newArrayList(SendStatus.TO_BE_SEND.getValue()));
        groupSendDetailMapper.deleteByFilter(detailCriteria);

        // The already-sent keys are built exactly as in updateDetail, so both entry points skip
        // the same sender$$receiver combinations.
        List<MessageGroupSendDetail> haveSendDetails = groupSendDetailMapper.queryByTaskIdAndStatus(task.getId(),
                Lists.newArrayList(SendStatus.ALREADY_SEND.getValue(), SendStatus.ALREADY_EXPIRE.getValue()));
        Set<String> haveSendKeys = haveSendDetails.stream()
                .map(a -> StringUtils.join(new String[]{a.getSendWeworkNum(), a.getReceiveId()}, "$$")).collect(Collectors.toSet());

        List<MessageGroupSendDetail> needAddDetails = Lists.newArrayList();
        // Task types not listed here add no details, so the task is then closed with a count of 0.
        switch (GroupSendTaskType.getType(req.getTaskType())) {
            case CLIENT:
                calClientSendDetails2(task, req, haveSendKeys, needAddDetails);
                break;
            case QYAPI:
                // chatroom targets only get one placeholder detail per sender
                if (req.getReceiveType().equals(ReceiveType.CHATROOM.getType())) {
                    calClientSendDetails2(task, req, haveSendKeys, needAddDetails);
                } else {
                    buildDetails(req, task, currentUserInfo, haveSendKeys, needAddDetails);
                }
                break;
            case SIDEBAR:
                buildDetails(req, task, currentUserInfo, haveSendKeys, needAddDetails);
                break;
        }

        if (CollectionUtils.isEmpty(needAddDetails)) {
            groupSendTaskService.updateGroupSendTask(task, 0, SendStatus.ALREADY_SEND.getValue());
        } else {
            List<List<MessageGroupSendDetail>> partition = Lists.partition(needAddDetails, 50);
            for (List<MessageGroupSendDetail> messageGroupSendDetails : partition) {
                fillExtField(task, messageGroupSendDetails);
                groupSendDetailMapper.batchInsert(messageGroupSendDetails);
            }

            groupSendTaskService.updateGroupSendTask(task, needAddDetails.size(), SendStatus.SENDING.getValue());
        }
    }

    /**
     * Copies deadline, task type, bizId and send time from the request, not from the task. Corp id
     * and the numeric ids are left unset. Duplicate pairs inside the request both produce rows,
     * since only previously sent keys are checked.
     */
    private void buildDetails(AddOrModInnerGroupSendReq req,
                              MessageGroupSendTask task,
                              CurrentUserInfo currentUserInfo,
                              Set<String> haveSendKeys,
                              List<MessageGroupSendDetail> needAddDetails) {
        Date now = new Date();
        for (WeworkUserSendTargetPair sendTargetPair : req.getSendTargetPairs()) {
            MessageGroupSendDetail detail = new MessageGroupSendDetail();
            detail.setDeadline(req.getDeadlineTime());
            detail.setTaskType(req.getTaskType());
            detail.setReceiveType(req.getReceiveType());
            detail.setStatus(SendStatus.TO_BE_SEND.getValue());
            detail.setSendWeworkNum(sendTargetPair.getWeworkUserNum());
            detail.setTaskId(task.getId());
            detail.setReceiveId(sendTargetPair.getTargetId());
            if (task.getFkType() == 1) {
                detail.setExtField1("");
            }
            detail.setBizId(req.getBizId());
            detail.setSendTime(req.getSendTime());
            detail.setUpdateTime(now);
            detail.setCreateTime(now);
            detail.setUpdateBy(currentUserInfo.getId());
            detail.setCreateBy(currentUserInfo.getId());
            // skip targets that were already sent
            String key = StringUtils.join(new String[]{detail.getSendWeworkNum(), detail.getReceiveId()}, "$$");
            if (!haveSendKeys.contains(key)) {
                needAddDetails.add(detail);
            }
        }
    }

    @Override
    public void updateSendCompleteByIds(MessageGroupSendTask task, List<Long> detailIds, Integer sendStatus) {
        if (CollectionUtils.isEmpty(detailIds)) {
            return;
        }

        // Read on the calling thread and captured by the job below, so the worker uses this user's
        // biz and corp ids when tagging.
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();

        // Loaded before the status update, so the background job works on the rows as they were
        // before this call.
        List<MessageGroupSendDetail> details = groupSendDetailMapper.queryByIds(detailIds);

        groupSendDetailMapper.updateSendCompleteByIds(detailIds, sendStatus);
        // meeting tasks also update the meeting send status and tag the contacts
        if (GroupSendFkType.MEETING.getType() == task.getFkType()) {
            // Runs outside the caller's thread and any transaction. The try wraps the whole loop,
            // so one failing detail stops the remaining details of this batch, and the failure is
            // only logged.
            executorService.execute(() -> {
                try {
                    for (MessageGroupSendDetail detail : details) {
                        updateStatusAndModifyTag(task, detail, currentUserInfo);
                    }
                } catch (Exception ex) {
                    log.info("\u66f4\u65b0\u53d1\u9001\u72b6\u6001\u548c\u65b0\u589e\u6807\u7b7e\u5f02\u5e38:", ex);
                }
            });
        }
    }

    /**
     * Marks the meeting send detail as sent and, for contact targets, adds the meeting's booking tags.
     */
    private void updateStatusAndModifyTag(MessageGroupSendTask task, MessageGroupSendDetail groupSendDetail, CurrentUserInfo currentUserInfo) {
        // The meeting send row is keyed by meeting id (fkTaskId), task num, sender number and
        // receiver id. This update happens even when tagging is skipped below.
        meetingSendDetailMapper.updateSendStatus(task.getFkTaskId(),
                task.getNum(), groupSendDetail.getSendWeworkNum(),
                groupSendDetail.getReceiveId());

        // A receive type equal to 0 stops here, after the status update and before any tag work.
        if (NumberUtils.INTEGER_ZERO.equals(groupSendDetail.getReceiveType())) {
            log.info("\u53d1\u9001\u5bf9\u8c61\u662f\u7fa4\uff0c\u4e0d\u9700\u8981\u6253\u6807\u7b7e");
            return;
        }

        Meeting meeting = meetingMapper.selectByPrimaryKey(task.getFkTaskId());
        if (Objects.isNull(meeting)) {
            log.warn("updateStatusAndModifyTag,\u6839\u636e\u4f1a\u8baeid:{}\u672a\u67e5\u8be2\u5230\u8bb0\u5f55", task.getFkTaskId());
            return;
        }

        // Tags of type 0 are looked up by the meeting's num, not by its primary key.
        List<String> tagIds = meetingTagMapper.selectTagIdsByMeetingIdAndType(meeting.getNum(),
                NumberUtils.INTEGER_ZERO);

        if (CollectionUtils.isEmpty(tagIds)) {
            log.info("\u4f1a\u8baeid:{}\u672a\u8bbe\u7f6e\u9884\u7ea6\u5ba2\u6237\u6807\u7b7e", task.getFkTaskId());
            return;
        }

        // The tag change is made through the sender's user id, looked up from the sender number
        // stored on the detail.
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(groupSendDetail.getSendWeworkNum());

        ModifyTagDto modifyTagDto = new ModifyTagDto();
        modifyTagDto.setBizId(currentUserInfo.getBizId());
        modifyTagDto.setCorpId(currentUserInfo.getCorpId());
        modifyTagDto.setWeworkUserId(weworkUserId);
        modifyTagDto.setContactId(groupSendDetail.getReceiveId());
        // Tags are only added. The contact's existing tags are not removed.
        modifyTagDto.setAddTagIds(tagIds);
        log.info("updateStatusAndModifyTag: \u6253\u6807\u7b7e:{}", modifyTagDto);
        contactOpService.modifyTag(modifyTagDto);
    }

    @Override
    public void updateStatusAndCompleteTimeWithMsgId(List<GroupSendMsgDto> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        log.info("updateStatusAndCompleteTimeWithMsgId with list size={}", list.size());

        // All entries are written first, whatever their status. Only the follow-up steps are
        // limited to ALREADY_SEND.
        groupSendDetailMapper.updateStatusAndCompleteTimeWithMsgId(list);

        list = list.stream()
                .filter(a -> a.getSendStatus().equals(SendStatus.ALREADY_SEND.getValue()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(list)) {
            log.info("already send list is empty,exit");
            return;
        }
        // The detail rows are looked up again to learn each one's task, sender and receiver, which
        // the message entries alone do not supply.
        List<MessageGroupSendDetail> details = groupSendDetailMapper.queryListByMsgIdAndSendReceive(list);

        try {
            // Failures are logged and swallowed, so the meeting tagging below still runs.
            updateSendWeworkSendStatusToAlreadySend(details);
        } catch (Exception e) {
            log.error("updateStatusAndCompleteTimeWithMsgId,updateSendWeworkSendStatusToAlreadySend error", e);
        }

        // Grouping by task lets each task be loaded once and submitted as one background job.
        Map<Long, List<MessageGroupSendDetail>> taskId2Details = details.stream()
                .collect(Collectors.groupingBy(MessageGroupSendDetail::getTaskId));

        // only meeting tasks need the follow-up tagging
        List<MessageGroupSendTask> tasks = groupSendTaskMapper.queryByIds(taskId2Details.keySet());
        tasks = tasks.stream().filter(a -> a.getFkType().equals(GroupSendFkType.MEETING.getType()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(tasks)) {
            log.info("not meeting task,exit");
            return;
        }
        for (MessageGroupSendTask task : tasks) {
            // One job per meeting task. There is no logged-in user on this path, so the job builds
            // one carrying only the task's corp and biz ids.
            executorService.execute(() -> {
                try {
                    CurrentUserInfo currentUserInfo = new CurrentUserInfo();
                    currentUserInfo.setCorpId(task.getCorpId());
                    currentUserInfo.setBizId(task.getBizId());
                    // Every task here came from the map's keys, so each lookup finds a non-empty
                    // list.
                    for (MessageGroupSendDetail detail : taskId2Details.get(task.getId())) {
                        updateStatusAndModifyTag(task, detail, currentUserInfo);
                    }
                } catch (Exception ex) {
                    log.info("\u66f4\u65b0\u53d1\u9001\u72b6\u6001\u548c\u65b0\u589e\u6807\u7b7e\u5f02\u5e38:", ex);
                }
            });
        }
    }

    /**
     * Marks each sender of the given sent details as already sent, once per task and sender.
     */
    private void updateSendWeworkSendStatusToAlreadySend(List<MessageGroupSendDetail> list) {
        // Dedupes on task id plus sender, so a sender with many sent rows in one task is updated
        // once. For example, task 42 and sender "w01" give the key "42$w01". The first matching
        // row's send time is the one kept.
        log.info("updateSendWeworkSendStatusToAlreadySend,list:{}", list.size());
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<GroupSendWeworkDto> batchUpdateList = new ArrayList<>();
        Set<String> alreadySendKeys = new HashSet<>();
        for (MessageGroupSendDetail messageGroupSendDetail : list) {
            Integer status = messageGroupSendDetail.getStatus();
            // Rows not in ALREADY_SEND, rows without a task id and rows with a blank sender are
            // skipped.
            if (SendStatus.ALREADY_SEND.getValue() != status) {
                continue;
            }
            Long taskId = messageGroupSendDetail.getTaskId();
            if (taskId == null) {
                continue;
            }
            String sendWeworkNum = messageGroupSendDetail.getSendWeworkNum();
            if (StringUtils.isBlank(sendWeworkNum)) {
                continue;
            }

            String key = taskId + "$" + sendWeworkNum;
            if (alreadySendKeys.contains(key)) {
                continue;
            }
            alreadySendKeys.add(key);

            GroupSendWeworkDto dto = new GroupSendWeworkDto();
            dto.setTaskId(taskId);
            dto.setWeworkUserNum(sendWeworkNum);
            dto.setSendTime(messageGroupSendDetail.getSendTime());
            log.info("updateSendWeworkSendStatusToAlreadySend,update:{}", dto);
            batchUpdateList.add(dto);
        }

        // If every row was skipped, the batch update is not issued.
        if (CollectionUtils.isEmpty(batchUpdateList)){
            return;
        }
        messageGroupSendWeworkMapper.batchUpdateSendStatusToAlreadySend(batchUpdateList);
    }
}
