package com.syrizo.scrm.groupsend.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.QueryType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.service.dto.SelectedChatroom2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendWework;
import com.syrizo.scrm.dal.groupsend.entity.WeworkTmpStore;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendWeworkMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkTmpStoreMapper;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkNumPair;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendTargetResp;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchChatroomRespDto;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.wework.chatroom.service.ChatRoomService;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkUserNameRespDto;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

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
    private WeworkTmpStoreMapper weworkTmpStoreMapper;

    @Autowired
    private MultiSelectService multiSelectService;

    @Autowired
    private WeworkUserService weworkUserService;

    @Autowired
    private ChatRoomService chatRoomService;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private MessageGroupSendWeworkMapper grouSendWeworkMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Resource
    private MessageGroupSendDetailMapper messageGroupSendDetailMapper;

    /**
     * Builds the target list from the cached selection stored under the task's query request id;
     * tasks without a request id leave targetResp untouched.
     */
    private void queryCacheDetail(PageDto pageDto, MessageGroupSendTask task, GroupSendTargetResp targetResp) {
        // 开始查询
        if (StringUtils.isNotBlank(task.getQueryRequestId())) {
            // 发送对象缓存
            WeworkTmpStore tmpStore = weworkTmpStoreMapper.queryByRequestId(task.getQueryRequestId());
            List<SelectedContact2WeworkUserDto> resultContactList = Lists.newArrayList();
            List<SelectedChatroom2WeworkUserDto> resultChatroomList = Lists.newArrayList();

            // Query types 1 and 3 both cache contact lists; type 2 caches chatroom lists; any
            // other type returns empty lists.
            switch (tmpStore.getQueryType()) {
                case 1:
                case 3:
                    // 缓存内容为客户列表
                    String contactJson = tmpStore.getStoreBody();
                    List<SelectedContact2WeworkUserDto> contactList = JSONArray.parseArray(contactJson, SelectedContact2WeworkUserDto.class);
                    if (CollectionUtils.isNotEmpty(contactList)) {
                        List<String> contactIds = contactList.stream().filter(item -> StringUtils.isNotBlank(item.getContactId()))
                                .map(item -> item.getContactId())
                                .collect(Collectors.toList());
                        // Customer numbers in the cache can be stale, so they are refreshed from
                        // the current contact rows before paging.
                        List<WeworkContact> dbContacts = weworkContactMapper.queryWeworkContactList(task.getCorpId(), contactIds);
                        Map<String, WeworkContact> contactMap = Collections.emptyMap();
                        // This checks contactList, not dbContacts; toMap also throws if the
                        // database returns the same contact id twice.
                        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(contactList)) {
                            // contactId->WeworkContact
                            contactMap = dbContacts.stream().collect(Collectors.toMap(WeworkContact::getContactId, it -> it));
                        }
                        // 用库中的客户数据刷新客户编号
                        for (SelectedContact2WeworkUserDto userDto : contactList) {
                            WeworkContact weworkContact = contactMap.get(userDto.getContactId());
                            if (Objects.nonNull(weworkContact)) {
                                userDto.setCustomerNum(weworkContact.getCustomerNum());
                            }
                        }

                    }
                    Function<SelectedContact2WeworkUserDto, String> contactFunction = SelectedContact2WeworkUserDto::getContactId;
                    // Paging is done in memory over the whole cached list, keyed by contact id.
                    contactList = multiSelectService.pageResult(pageDto, contactList, contactFunction);
                    resultContactList.addAll(contactList);
                    break;
                case 2:
                    // 缓存内容为客户群列表
                    String chatroomJson = tmpStore.getStoreBody();
                    List<SelectedChatroom2WeworkUserDto> chatroomList = JSONArray.parseArray(chatroomJson, SelectedChatroom2WeworkUserDto.class);

                    Function<SelectedChatroom2WeworkUserDto, String> chatroomFunction = SelectedChatroom2WeworkUserDto::getChatroomId;
                    chatroomList = multiSelectService.pageResult(pageDto, chatroomList, chatroomFunction);
                    resultChatroomList.addAll(chatroomList);
                    break;
                default:
                    break;
            }
            targetResp.setContactList(resultContactList);
            targetResp.setChatroomList(resultChatroomList);
        }
    }

    /**
     * Loads one page of targets from the task's stored send details instead of the cached query;
     * when pageDto is null the mapper call gets no paging and nothing is counted.
     */
    private void queryExistDetail(PageDto pageDto, MessageGroupSendTask task, GroupSendTargetResp targetResp) {
        // 从群发明细读取数据
        List<MessageGroupSendDetail> list = groupSendDetailMapper.queryByTaskId(task.getId(), null, null, pageDto);
        // The total count is fetched separately from the page, so count can differ from
        // curPageCount; both are only set when a page was requested.
        if (pageDto != null) {
            int count = groupSendDetailMapper.queryCountByTaskId(task.getId(), null, null);
            pageDto.setCount(count);
            pageDto.setCurPageCount(list.size());
        }

        Set<String> sendWeworkNum = list.stream().map(a -> a.getSendWeworkNum()).collect(Collectors.toSet());
        // Collectors.toMap throws on duplicate keys, so this relies on getWeworkUserNames
        // returning at most one entry per wework user id.
        Map<String, WeworkUserNameRespDto> userNum2Dto = weworkUserService.getWeworkUserNames(Lists.newArrayList(sendWeworkNum))
                .stream().collect(Collectors.toMap(WeworkUserNameRespDto::getWeworkUserId, Function.identity()));

        // Receiver ids are chatroom ids for chatroom tasks and contact ids otherwise; the branch
        // below decides which lookup they feed.
        List<String> receiverIds = list.stream().map(a -> a.getReceiveId()).collect(Collectors.toList());
        Map<String, WeworkChatRoom> chatroomId2Entity = null;
        Map<String, UserContactInfo> contactId2Entity = null;

        // 按群和单聊处理
        if (task.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
            List<WeworkChatRoom> chatRoomList = chatRoomService.selectRoomList(task.getCorpId(), task.getBizId(), receiverIds);
            // Keyed by room id; a repeated room id in the result would make toMap throw.
            chatroomId2Entity = chatRoomList.stream().collect(Collectors.toMap(a -> a.getWeworkRoomId(), Function.identity()));
        } else {
            // Contact info is looked up per (sender, receiver) pair because the same contact can
            // be attached to several senders with different remarks.
            List<ContactWeworkNumPair> contactWeworkNumPairs = list.stream().map(a -> new ContactWeworkNumPair(a.getSendWeworkNum(), a.getReceiveId())).collect(Collectors.toList());
            // Keyed by contact id only, so a contact appearing under two senders on the same page
            // yields duplicate keys and toMap throws.
            contactId2Entity = weworkContactRelationMapper.queryContactInfoByWeworkUserNumAndNameQuery(task.getCorpId(), null, contactWeworkNumPairs)
                    .stream().collect(Collectors.toMap(a -> a.getContactId(), Function.identity()));
        }

        // 构造结果
        List<SelectedContact2WeworkUserDto> contactList = Lists.newArrayList();
        List<SelectedChatroom2WeworkUserDto> chatroomList = Lists.newArrayList();

        for (MessageGroupSendDetail item : list) {
            WeworkUserNameRespDto weworkUserInfo = userNum2Dto.get(item.getSendWeworkNum());
            // The null check on the map keeps non-chatroom tasks out of this branch even if the
            // query type were to match.
            if (task.getQueryType().equals(QueryType.CHAT_ROOM.getType()) && chatroomId2Entity != null) {
                WeworkChatRoom chatRoom = chatroomId2Entity.get(item.getReceiveId());
                SelectedChatroom2WeworkUserDto chatroom2WeworkUserDto = new SelectedChatroom2WeworkUserDto();
                // Rooms no longer found in the database still produce a row, with empty id and
                // name, so the page size matches the detail count.
                chatroom2WeworkUserDto.setChatroomId(chatRoom != null ? chatRoom.getWeworkRoomId() : "");
                chatroom2WeworkUserDto.setChatroomAvatar("");
                chatroom2WeworkUserDto.setChatroomName(chatRoom != null ? chatRoom.getName() : "");
                if (weworkUserInfo != null) {
                    chatroom2WeworkUserDto.setWeworkAlias(weworkUserInfo.getAlias());
                    chatroom2WeworkUserDto.setWeworkName(weworkUserInfo.getUserName());
                    chatroom2WeworkUserDto.setWeworkAvatar(weworkUserInfo.getAvatar());
                    chatroom2WeworkUserDto.setWeworkNum(weworkUserInfo.getWeworkUserId());
                }
                chatroomList.add(chatroom2WeworkUserDto);
            } else {
                // contactId2Entity is only null when the chatroom branch was taken, so this skips
                // rows rather than mixing chatroom details into the contact list.
                if (contactId2Entity != null) {
                    UserContactInfo contact = contactId2Entity.get(item.getReceiveId());
                    SelectedContact2WeworkUserDto contact2WeworkUserDto = new SelectedContact2WeworkUserDto();
                    if (contact != null) {
                        contact2WeworkUserDto.setContactCorpName(contact.getCorpName());
                        contact2WeworkUserDto.setContactAvatar(contact.getAvatar());
                        contact2WeworkUserDto.setContactName(contact.getRemarkFirst());
                        contact2WeworkUserDto.setContactId(contact.getContactId());
                        contact2WeworkUserDto.setCustomerNum(contact.getCustomerNum());
                    } else {
                        contact2WeworkUserDto.setContactCorpName("");
                        contact2WeworkUserDto.setContactAvatar("");
                        contact2WeworkUserDto.setContactName("");
                        contact2WeworkUserDto.setContactId("");
                        contact2WeworkUserDto.setCustomerNum("");
                    }

                    if (weworkUserInfo != null) {
                        contact2WeworkUserDto.setWeworkAlias(weworkUserInfo.getAlias());
                        contact2WeworkUserDto.setWeworkName(weworkUserInfo.getUserName());
                        contact2WeworkUserDto.setWeworkAvatar(weworkUserInfo.getAvatar());
                        contact2WeworkUserDto.setWeworkNum(weworkUserInfo.getWeworkUserId());
                    }
                    contactList.add(contact2WeworkUserDto);
                }
            }
        }
        targetResp.setChatroomList(chatroomList);
        targetResp.setContactList(contactList);
    }

    @Override
    public List<String> queryFkTasks(Long fkId, GroupSendFkType fkType) {
        log.info("queryFkTasks with fkId={},fkType={}", fkId, fkType);
        return groupSendTaskMapper.queryByFkIdAndType(fkId, fkType.getType());
    }

    @Override
    public List<MessageGroupSendTask> queryEntityByFkTasks(Long fkId, GroupSendFkType fkType) {
        log.info("queryEntityByFkTasks with fkId={},fkType={}", fkId, fkType);
        return groupSendTaskMapper.queryEntityByFkIdAndType(fkId, fkType.getType());
    }

    /**
     * Rebuilds the per-sender rows for every unfinished task from its saved request parameters,
     * replacing whatever rows the task had.
     */
    @Override
    public void fixNotFinishedTaskData() {
        log.info("fixNotFinishedTaskData start");
        List<MessageGroupSendTask> tasks = groupSendTaskMapper.queryNotFinishedTask();
        for (MessageGroupSendTask task : tasks) {
            AddOrModReq req = null;
            try {
                req = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
            } catch (IOException e) {
                log.error("fixNotFinishedTaskData,parse error,paramsJson:{}", task.getParamsJson(), e);
                // A task whose params cannot be parsed is skipped and keeps its existing sender
                // rows.
                continue;
            }
            // The stored task's query and task type override those in the saved JSON, since
            // searchWeworkUserNums branches on them.
            req.setQueryType(task.getQueryType());
            req.setTaskType(task.getTaskType());
            List<String> sendWeworkNums = Lists.newArrayList();
            // Client tasks and API chatroom tasks send from the senders chosen in the request; all
            // other tasks derive senders from the selected targets.
            if (task.getTaskType() == GroupSendTaskType.CLIENT.getValue() || (task.getTaskType() == GroupSendTaskType.QYAPI.getValue() && task.getQueryType().equals(QueryType.CHAT_ROOM.getType()))) {
                // 直接使用请求中的发送人
                for (String weworkUserNum : req.getWeworkUserNums()) {
                    sendWeworkNums.add(weworkUserNum);
                }
            } else {
                searchWeworkUserNums(req, sendWeworkNums);
            }

            // With no sender found the old rows are kept, instead of deleting them and inserting
            // nothing.
            if (CollectionUtils.isEmpty(sendWeworkNums)) {
                continue;
            }
            List<MessageGroupSendWework> sendWeworks = Lists.newArrayList();
            for (String weworkUserNum : sendWeworkNums) {
                MessageGroupSendWework item = new MessageGroupSendWework();
                item.setBizId(task.getBizId());
                item.setCorpId(task.getCorpId());
                item.setSendTime(task.getSendTime());
                item.setCreateBy(task.getCreateBy());
                item.setCreateTime(new Date());
                item.setSendWeworkNum(weworkUserNum);
                item.setDeadline(task.getDeadline());
                item.setIsDeleted(0);
                item.setTaskId(task.getId());
                item.setUpdateBy(task.getUpdateBy());
                item.setUpdateTime(new Date());

                item.setSendStatus(SendStatus.TO_BE_SEND.getValue());
                sendWeworks.add(item);
            }
            // Delete and insert run per task with no shared transaction shown here, so a failure
            // between them leaves the task with no sender rows.
            grouSendWeworkMapper.deleteByTaskId(task.getId());
            grouSendWeworkMapper.batchInsert(sendWeworks);
        }
        log.info("fixNotFinishedTaskData end");
    }

    /**
     * Rebuilds sender rows for all API tasks, marking a sender as already sent when any of its
     * detail rows for the task has that status.
     */
    @Override
    public void fixQYApiGroupSendWework() {
        log.info("fixQYApiGroupSendWework start");
        List<MessageGroupSendTask> list = groupSendTaskMapper.queryByTaskType(GroupSendTaskType.QYAPI.getValue());
        if (CollectionUtils.isEmpty(list)) {
            log.info("fixQYApiGroupSendWework end");
            return;
        }
        for (MessageGroupSendTask task : list) {
            AddOrModReq req = null;
            try {
                req = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
            } catch (IOException e) {
                log.error("fixQYApiGroupSendWework,parse error,paramsJson:{}", task.getParamsJson(), e);
                continue;
            }
            List<String> weworkUserNums = new ArrayList<>();
            searchWeworkUserNums(req, weworkUserNums);
            // Tasks with no senders, no details or no already-sent details are skipped and keep
            // their current rows.
            if (CollectionUtils.isEmpty(weworkUserNums)) {
                log.info("fixQYApiGroupSendWework,weworkUserNums is empty,taskId:{}", task.getId());
                continue;
            }
            List<MessageGroupSendDetail> sendDetails = messageGroupSendDetailMapper.selectByTaskId(task.getId());
            if (CollectionUtils.isEmpty(sendDetails)) {
                log.info("fixQYApiGroupSendWework,sendDetails is empty,taskId:{}", task.getId());
                continue;
            }
            Set<String> alreadySendWeworkNums = new HashSet<>();
            for (MessageGroupSendDetail sendDetail : sendDetails) {
                String sendWeworkNum = sendDetail.getSendWeworkNum();
                if (StringUtils.isBlank(sendWeworkNum)) {
                    continue;
                }
                Integer status = sendDetail.getStatus();
                // status is unboxed for the comparison, so a detail with a null status throws
                // here.
                if (SendStatus.ALREADY_SEND.getValue() == status) {
                    alreadySendWeworkNums.add(sendWeworkNum);
                }
            }
            if (CollectionUtils.isEmpty(alreadySendWeworkNums)) {
                log.info("fixQYApiGroupSendWework,alreadySendWeworkNums is empty,taskId:{}", task.getId());
                continue;
            }
            List<MessageGroupSendWework> sendWeworks = Lists.newArrayList();
            for (String weworkUserNum : weworkUserNums) {
                MessageGroupSendWework item = new MessageGroupSendWework();
                item.setBizId(task.getBizId());
                item.setCorpId(task.getCorpId());
                item.setSendTime(task.getSendTime());
                item.setCreateBy(task.getCreateBy());
                item.setCreateTime(new Date());
                item.setSendWeworkNum(weworkUserNum);
                item.setDeadline(task.getDeadline());
                item.setIsDeleted(0);
                item.setTaskId(task.getId());
                item.setUpdateBy(task.getUpdateBy());
                item.setUpdateTime(new Date());
                // Every derived sender starts as to-be-sent and is only promoted when it appears
                // among the already-sent details.
                item.setSendStatus(SendStatus.TO_BE_SEND.getValue());
                if (alreadySendWeworkNums.contains(weworkUserNum)) {
                    item.setSendStatus(SendStatus.ALREADY_SEND.getValue());
                }
                sendWeworks.add(item);
            }
            grouSendWeworkMapper.deleteByTaskId(task.getId());
            grouSendWeworkMapper.batchInsert(sendWeworks);
        }
        log.info("fixQYApiGroupSendWework end");
    }

    @Override
    public List<MessageGroupSendTask> queryEntityByTaskNum(List<String> taskNums) {
        // A null mapper result becomes an empty list so callers can iterate without a null check.
        return Optional.ofNullable(groupSendTaskMapper.queryByTaskNums(taskNums)).orElse(Lists.newArrayList());
    }

    /**
     * Appends the distinct sender numbers for the request's targets to sendWeworkNums, preferring
     * the cached selection under the request id and falling back to a fresh search.
     */
    private void searchWeworkUserNums(AddOrModReq req, List<String> sendWeworkNums) {
        // Compared with ==, so this works only while both sides are the same boxed or primitive
        // value; the contact branch uses equals.
        if (req.getQueryType() == QueryType.CHAT_ROOM.getType()) {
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
                // The search runs even when getGroupsendChatRoom() is null, unlike the contact
                // branch which returns early.
                MultiSearchChatroomRespDto multiSearchChatroom = multiSelectService.multiSearchChatroom(req.getGroupsendChatRoom(), true);
                chatroomList = multiSearchChatroom.getList();
            } else {
                chatroomList = JSONArray.parseArray(weworkTmpStore.getStoreBody(), SelectedChatroom2WeworkUserDto.class);
            }

            // Chatroom senders are only collected when reminder dates and a reminder text are set;
            // otherwise nothing is added.
            if (CollectionUtils.isNotEmpty(chatroomList) && CollectionUtils.isNotEmpty(req.getRemindDates()) && StringUtils.isNotBlank(req.getRemind())) {
                Set<String> weworkNums = chatroomList.stream().map(a -> a.getWeworkNum()).collect(Collectors.toSet());
                sendWeworkNums.addAll(weworkNums);
            }
        } else {
            List<SelectedContact2WeworkUserDto> contactList = null;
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

            if (!queryCache) {
                MultiSearchContactResp multiSearchContact = null;
                if (req.getQueryType().equals(QueryType.CONTACT.getType())) {
                    // Without a selection there is nothing to search, so no senders are added.
                    if (req.getGroupsendContact() == null) {
                        return;
                    }
                    multiSearchContact = multiSelectService.multiSearchContact(req.getGroupsendContact(), true);
                } else {
                    if (req.getGroupsendQrCodeContact() == null) {
                        return;
                    }
                    multiSearchContact = multiSelectService.multiSearchQrcode(req.getGroupsendQrCodeContact(), true);
                }
                contactList = multiSearchContact.getList();
            } else {
                contactList = JSONArray.parseArray(weworkTmpStore.getStoreBody(), SelectedContact2WeworkUserDto.class);
            }

            if (CollectionUtils.isNotEmpty(contactList)) {
                Set<String> weworkNums = contactList.stream().map(a -> a.getWeworkNum()).collect(Collectors.toSet());
                sendWeworkNums.addAll(weworkNums);
            }
        }
    }
}
