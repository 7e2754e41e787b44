package com.syrizo.scrm.groupsend.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.QueryType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.service.dto.SelectedChatroom2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.WeworkTmpStore;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkTmpStoreMapper;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkNumPair;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.GroupSendDetailStatusReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendDetailStatusRespDto;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.GroupSendWrapService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.remind.dto.req.RemindDetailReqDto;
import com.syrizo.scrm.wework.chatroom.service.ChatRoomService;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkUserNameRespDto;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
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
    private WeworkTmpStoreMapper weworkTmpStoreMapper;

    @Autowired
    private MultiSelectService multiSelectService;

    @Autowired
    private WeworkUserService weworkUserService;

    @Autowired
    private ChatRoomService chatRoomService;

    @Autowired
    private GroupSendWrapService groupSendWrapService;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    /**
     * 查询未开始发送的明细数据
     */
    private List<GroupSendDetailStatusRespDto> queryNotStartDetail(GroupSendDetailStatusReq req,
                                                                   CurrentUserInfo currentUserInfo, MessageGroupSendTask task,
                                                                   List<GroupSendDetailStatusRespDto> result) {
        //查询的状态中没有未开始的数据
        if (Objects.nonNull(req.getDetailStatus()) && !req.getDetailStatus().equals(SendStatus.TO_BE_SEND.getValue())) {
            return result;
        }

        //已有查询结果时从缓存中读取
        if (StringUtils.isNotBlank(task.getQueryRequestId()) && getResultFromCache(req, task, result, task.getQueryRequestId())) {
            return result;
        }

        List<RemindDetailReqDto> remindDetailReqDtos = Lists.newArrayList();
        // Receives the request id that buildRemindDetailReqDtos writes its selection under; read
        // after the call to locate the cache.
        AtomicReference<String> requestIdStore = new AtomicReference<>();
        AddOrModReq req1 = null;

        try {
            //获取前度的筛选条件
            req1 = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
        } catch (IOException ignored) {
        }

        //重置查询条件
        req1.resetQuery();

        int sendCount = 0;
        // Only tasks that are not CLIENT and not QYAPI chat-room tasks rebuild the pending
        // receiver set; this refreshes the stored send count and the request id that points at the
        // cached receiver list.
        if (!task.getTaskType().equals(GroupSendTaskType.CLIENT.getValue()) &&
                (task.getTaskType() != GroupSendTaskType.QYAPI.getValue() || !task.getQueryType().equals(QueryType.CHAT_ROOM.getType()))) {
            sendCount = groupSendWrapService.buildRemindDetailReqDtos(req1, currentUserInfo, remindDetailReqDtos, requestIdStore);
            //更新发送数量和拉去sendCount的requestId
            task.setSendCount(sendCount);
            task.setQueryRequestId(requestIdStore.get());
            groupSendTaskMapper.updateByPrimaryKeySelective(task);
        }

        //企业API群聊任务只返回发送员工信息
        if (task.getTaskType().equals(GroupSendTaskType.QYAPI.getValue()) && task.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
            return fillSendWeworkUserInfo(req, task, result);
        }

        //返回新的查询结果
        if (getResultFromCache(req, task, result, requestIdStore.get())) {
            return result;
        }

        // Callers get null here rather than the result list, so they must handle both outcomes.
        return null;
    }

    /**
     * 按发送员工构建未开始的明细列表
     */
    private List<GroupSendDetailStatusRespDto> fillSendWeworkUserInfo(GroupSendDetailStatusReq req, MessageGroupSendTask task,
                                                                      List<GroupSendDetailStatusRespDto> result) {
        List<String> weworkUserNums = new ArrayList<>();
        if (StringUtils.isNotBlank(req.getWeworkUserNum())) {
            weworkUserNums.add(req.getWeworkUserNum());
        } else {
            AddOrModReq req1 = null;
            try {
                req1 = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
                weworkUserNums.addAll(req1.getWeworkUserNums());
            } catch (IOException e) {
                log.error("fillSendWeworkUserInfo,paramsJson error", e);
            }

        }
        Map<String, WeworkUserNameRespDto> userNum2Dto = weworkUserService.getWeworkUserNames(weworkUserNums).stream().collect(Collectors
                .toMap(WeworkUserNameRespDto::getWeworkUserId, Function.identity()));
        List<String> pageList = null;
        if (req.getPageDto() != null) {
            PageDto pageDto = req.getPageDto();
            // Both bounds are clamped to the list size so an offset past the end yields an empty
            // page instead of an index error; e.g. offset 20, page size 10, 25 users gives users
            // 20 to 24.
            int start = Math.min(pageDto.getOffset(), weworkUserNums.size());
            int end = Math.min(pageDto.getPageSize() + pageDto.getOffset(), weworkUserNums.size());
            // subList is a view over weworkUserNums, so the list must not be changed while the
            // page is in use.
            pageList = weworkUserNums.subList(start, end);
        } else {
            pageList = weworkUserNums;
        }

        for (String weworkUserNum : pageList) {
            GroupSendDetailStatusRespDto dto = new GroupSendDetailStatusRespDto();
            if (task.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
                dto.setTargetType(ReceiveType.CHATROOM.getType());
            } else {
                dto.setTargetType(ReceiveType.CONTACT.getType());
            }
            dto.setStatusValue(SendStatus.TO_BE_SEND.getValue());
            dto.setStatusStr(SendStatus.TO_BE_SEND.getDesc());
            // Pending rows have no detail record yet, so id and completion time stay null.
            dto.setId(null);
            dto.setSendTime(task.getSendTime());
            dto.setDeadlineTime(task.getDeadline());
            dto.setSendCompleteTime(null);
            WeworkUserNameRespDto dto1 = userNum2Dto.get(weworkUserNum);
            dto.setSendWeworkNickName(dto1 == null ? "" : dto1.getUserName());
            dto.setTaskType(task.getTaskType());
            dto.setContent(task.getContent());
            result.add(dto);
        }

        if (req.getPageDto() != null) {
            // The total is the full employee count, not the page size, so the client can page
            // through all employees.
            req.getPageDto().setCount(weworkUserNums.size());
        }
        return result;
    }

    /**
     * 从缓存中获取明细数据
     */
    private boolean getResultFromCache(GroupSendDetailStatusReq req, MessageGroupSendTask task,
                                       List<GroupSendDetailStatusRespDto> result, String requestId) {
        // Query types 1 and 3 share the contact layout of the stored body; 2 holds chat rooms. Any
        // other type is treated as a cache miss.
        WeworkTmpStore tmpStore = weworkTmpStoreMapper.queryByRequestId(requestId);
        //按缓存的查询类型解析明细
        if (tmpStore != null) {
            switch (tmpStore.getQueryType()) {
                case 1:
                case 3:
                    contactDetailList(req, task, result, tmpStore);
                    return true;
                case 2:
                    chatroomDetailList(req, task, result, tmpStore);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * 从群发明细中获取数据
     */
    private void queryDetail(GroupSendDetailStatusReq req, MessageGroupSendTask task, List<GroupSendDetailStatusRespDto> result) {
        List<Integer> detailsStatusList = Lists.newArrayList();
        //按明细状态过滤
        if (req.getDetailStatus() != null) {
            // The ALREADY_EXPIRE filter also returns SEND_FAIL rows, and TO_BE_SEND also returns
            // SENDING rows, so the UI shows merged groups.
            if (req.getDetailStatus().equals(SendStatus.ALREADY_EXPIRE.getValue())) {
                detailsStatusList.add(SendStatus.ALREADY_EXPIRE.getValue());
                detailsStatusList.add(SendStatus.SEND_FAIL.getValue());
            } else if (req.getDetailStatus().equals(SendStatus.TO_BE_SEND.getValue())) {
                detailsStatusList.add(SendStatus.TO_BE_SEND.getValue());
                detailsStatusList.add(SendStatus.SENDING.getValue());
            } else {
                detailsStatusList.add(req.getDetailStatus());
            }
        } else {
            //如果查询的状态不存在，不过滤
            detailsStatusList = null;
        }
        List<MessageGroupSendDetail> list = groupSendDetailMapper.queryByTaskId(task.getId(), detailsStatusList
                , req.getWeworkUserNum(), req.getPageDto());
        //分页总条数
        if (req.getPageDto() != null) {
            // The count uses the same task, status and employee filters as the page query so the
            // total matches the listed rows.
            int count = groupSendDetailMapper.queryCountByTaskId(task.getId(), detailsStatusList, req.getWeworkUserNum());
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(list.size());
        }

        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        //保存发送到群聊
        Map<Long, String> detailId2RoomStr = Maps.newHashMap();

        // Collectors.toMap throws IllegalStateException if two details share an id; ids come from
        // primary keys here.
        Map<Long, String> detailId2SendTarget = list.stream().filter(a -> StringUtils.isNotBlank(a.getSendTarget())).collect(Collectors.toMap(a -> a.getId(), a -> a.getSendTarget()));
        //获取需要发送进的群聊数据
        Set<String> targetChatroomIds = list.stream().filter(a -> StringUtils.isNotBlank(a.getSendTarget()))
                .map(a -> StringUtils.split(a.getSendTarget(), ",")).flatMap(a -> Arrays.stream(a)).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(targetChatroomIds)) {
            List<WeworkChatRoom> chatRoomList = chatRoomService.selectRoomList(task.getCorpId(), task.getBizId(), targetChatroomIds);
            Map<String, WeworkChatRoom> chatroomId2Item = chatRoomList.stream().collect(Collectors.toMap(a -> a.getWeworkRoomId(), a -> a));
            detailId2SendTarget.forEach((detailId, sendTargetStr) -> {
                String[] targets = sendTargetStr.split(",");
                List<String> targetNames = Lists.newArrayList();
                for (String target : targets) {
                    WeworkChatRoom room = chatroomId2Item.get(target);
                    if (room != null) {
                        targetNames.add(room.getName());
                    }
                }
                // Room ids that no longer resolve are skipped, so the joined name list may be
                // shorter than the stored id list, or empty.
                detailId2RoomStr.put(detailId, StringUtils.join(targetNames, ","));
            });
        }
        Set<String> sendWeworkNum = list.stream().map(a -> a.getSendWeworkNum()).collect(Collectors.toSet());
        // Employee names are looked up once for the distinct senders on this page rather than per
        // row.
        Map<String, WeworkUserNameRespDto> userNum2Dto = weworkUserService.getWeworkUserNames(Lists.newArrayList(sendWeworkNum)).stream().collect(Collectors
                .toMap(WeworkUserNameRespDto::getWeworkUserId, Function.identity()));
        List<String> receiverIds = list.stream().map(a -> a.getReceiveId()).collect(Collectors.toList());
        Map<String, WeworkChatRoom> chatroomId2Entity = null;
        Map<String, UserContactInfo> contactId2Entity = null;
        // Only one of the two receiver maps is filled, chosen by the task query type; the row loop
        // relies on rows matching that type.
        if (task.getQueryType().equals(QueryType.CHAT_ROOM.getType())) {
            List<WeworkChatRoom> chatRoomList = chatRoomService.selectRoomList(task.getCorpId(), task.getBizId(), receiverIds);
            chatroomId2Entity = chatRoomList.stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, Function.identity()));
        } else {
            // Contacts are looked up by sender and contact pairs because remarks and contact
            // details depend on which employee owns the relation.
            List<ContactWeworkNumPair> contactWeworkNumPairs = list.stream().map(a -> new ContactWeworkNumPair(a.getSendWeworkNum(),a.getReceiveId())).collect(Collectors.toList());
            contactId2Entity = weworkContactRelationMapper.queryContactInfoByWeworkUserNumAndNameQuery(task.getCorpId(), null, contactWeworkNumPairs)
                    .stream().collect(Collectors.toMap(UserContactInfo::getContactId, Function.identity()));
        }
        for (MessageGroupSendDetail item : list) {
            GroupSendDetailStatusRespDto dto = new GroupSendDetailStatusRespDto();
            //会议任务替换自定义内容占位符
            if (task.getFkType().equals(GroupSendFkType.MEETING.getType()) && StringUtils.isNotBlank(item.getExtField1())) {
                dto.setContent(task.getContent().replace("${customstr}", item.getExtField1()));
            } else {
                dto.setContent(task.getContent());
            }
            dto.setTargetType(item.getReceiveType());
            if (item.getReceiveType().equals(ReceiveType.CHATROOM.getType())) {
                // Details with the emptyReceiverId marker were sent into the rooms named in
                // send_target, so the name shows the joined room names instead of a single
                // receiver.
                if (StringUtils.equals(item.getReceiveId(), "emptyReceiverId")) {
                    String roomStr = detailId2RoomStr.get(item.getId());
                    dto.setReceiveName(StringUtils.isNotBlank(roomStr) ? roomStr : "");
                } else {
                    WeworkChatRoom chatRoom = chatroomId2Entity.get(item.getReceiveId());
                    dto.setCorpName("");
                    dto.setReceiveAvatar("");
                    if (chatRoom != null) {
                        dto.setReceiveName(chatRoom.getName());
                    }else {
                        dto.setReceiveName("");
                    }
                }
            } else {
                if (contactId2Entity != null) {
                    UserContactInfo contact = contactId2Entity.get(item.getReceiveId());
                    if (contact != null) {
                        dto.setCorpName(contact.getCorpName());
                        dto.setReceiveAvatar(contact.getAvatar());
                        dto.setReceiveName((contact.getRemarkFirst()));
                        dto.setCustomerNum(contact.getCustomerNum());
                    } else {
                        dto.setReceiveName("");
                        dto.setCorpName("");
                        dto.setReceiveAvatar("");
                    }
                }

            }
            dto.setStatusValue(item.getStatus());
            SendStatus sendStatus = SendStatus.getType(item.getStatus());
            dto.setStatusStr(sendStatus.getDesc());


            dto.setId(item.getId());
            dto.setSendTime(task.getSendTime());
            dto.setDeadlineTime(task.getDeadline());
            dto.setSendCompleteTime(item.getSendCompleteTime());
            WeworkUserNameRespDto dto1 = userNum2Dto.get(item.getSendWeworkNum());
            dto.setSendWeworkNickName(dto1 == null ? "" : dto1.getUserName());
            dto.setTaskType(item.getTaskType());
            // A successful send clears the remark so only unsent or failed rows show a reason.
            dto.setRemark(SendStatus.ALREADY_SEND.equals(sendStatus) ? "" : item.getRemark());
            result.add(dto);
        }
    }

    /**
     * 从缓存数据构建客户明细
     */
    private void contactDetailList(GroupSendDetailStatusReq req, MessageGroupSendTask task,
                                   List<GroupSendDetailStatusRespDto> result, WeworkTmpStore tmpStore) {
        //通过分页获取部分数据
        String contactJson = tmpStore.getStoreBody();
        List<SelectedContact2WeworkUserDto> contactList = JSONArray.parseArray(contactJson, SelectedContact2WeworkUserDto.class);
        Function<SelectedContact2WeworkUserDto, String> contactFunction = SelectedContact2WeworkUserDto::getContactId;
        //分页结果
        contactList = multiSelectService.pageResult(req.getPageDto(), contactList, contactFunction);
        if (CollectionUtils.isEmpty(contactList)) {
            return;
        }
        if (StringUtils.isNotBlank(req.getWeworkUserNum())) {
            // Keeps only receivers assigned to the requested employee within the current page.
            contactList = contactList.stream().filter(x -> req.getWeworkUserNum().equals(x.getWeworkNum())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(contactList)) {
                return;
            }
        }


        List<ContactWeworkNumPair> contactWeworkNumPairs = contactList.stream().map(a -> new ContactWeworkNumPair(a.getWeworkNum(), a.getContactId())).collect(Collectors.toList());
        Map<String, UserContactInfo> contactId2Entity = weworkContactRelationMapper.queryContactInfoByWeworkUserNumAndNameQuery(task.getCorpId(), null, contactWeworkNumPairs)
                .stream().collect(Collectors.toMap(UserContactInfo::getContactId, Function.identity()));
        for (SelectedContact2WeworkUserDto item : contactList) {

            GroupSendDetailStatusRespDto dto = new GroupSendDetailStatusRespDto();
            dto.setContent(task.getContent());
            // Target type 0 marks a contact row in the response.
            dto.setTargetType(0);
            UserContactInfo weworkContact = contactId2Entity.get(item.getContactId());
            if (weworkContact != null) {
                dto.setCorpName(weworkContact.getCorpName());
                // The contact remark is preferred as display name, falling back to the original
                // name when the remark is blank.
                dto.setReceiveName(StringUtils.isNotBlank(weworkContact.getRemark()) ? weworkContact.getRemark() : weworkContact.getOriginName());
                dto.setReceiveAvatar(item.getContactAvatar());
            }
            dto.setStatusValue(SendStatus.TO_BE_SEND.getValue());
            dto.setSendCompleteTime(null);
            dto.setSendTime(task.getSendTime());
            dto.setDeadlineTime(task.getDeadline());
            dto.setSendWeworkNickName(item.getWeworkName());
            result.add(dto);
        }
    }

    /**
     * 从缓存数据构建群聊明细
     */
    private void chatroomDetailList(GroupSendDetailStatusReq req, MessageGroupSendTask task,
                                    List<GroupSendDetailStatusRespDto> result, WeworkTmpStore tmpStore) {
        //通过分页获取部分数据
        String chatroomJson = tmpStore.getStoreBody();
        List<SelectedChatroom2WeworkUserDto> chatroomList = JSONArray.parseArray(chatroomJson, SelectedChatroom2WeworkUserDto.class);
        Function<SelectedChatroom2WeworkUserDto, String> chatroomFunction = SelectedChatroom2WeworkUserDto::getChatroomId;
        //分页结果
        chatroomList = multiSelectService.pageResult(req.getPageDto(), chatroomList, chatroomFunction);
        if (StringUtils.isNotBlank(req.getWeworkUserNum())) {
            chatroomList = chatroomList.stream().filter(x -> req.getWeworkUserNum().equals(x.getWeworkNum())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(chatroomList)) {
                return;
            }
        }


        for (SelectedChatroom2WeworkUserDto item : chatroomList) {
            GroupSendDetailStatusRespDto dto = new GroupSendDetailStatusRespDto();
            dto.setContent(task.getContent());
            // Target type 1 marks a chat-room row; room names come from the cached body, so no
            // room lookup is needed.
            dto.setTargetType(1);
            dto.setCorpName("");
            dto.setReceiveAvatar("");
            dto.setReceiveName(item.getChatroomName());
            dto.setStatusValue(SendStatus.TO_BE_SEND.getValue());
            dto.setSendCompleteTime(null);
            dto.setSendTime(task.getSendTime());
            dto.setDeadlineTime(task.getDeadline());
            dto.setSendWeworkNickName(item.getWeworkName());
            result.add(dto);
        }
    }

}
