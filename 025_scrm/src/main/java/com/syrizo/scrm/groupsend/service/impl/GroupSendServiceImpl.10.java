package com.syrizo.scrm.groupsend.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendWework;
import com.syrizo.scrm.dal.groupsend.entity.WeworkTmpStore;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendWeworkMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkGroupMsgResultMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkTmpStoreMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.OwnerSendListReqDto;
import com.syrizo.scrm.groupsend.dto.request.WeworkUserSendDetailReq;
import com.syrizo.scrm.groupsend.dto.response.OwnerSendListRespDto;
import com.syrizo.scrm.groupsend.dto.response.WeworkUserSendDetailResp;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.groupsend.service.GroupSendWrapService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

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
    private GroupSendWrapService groupSendWrapService;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private WeworkGroupMsgResultMapper weworkGroupMsgResultMapper;

    @Resource
    private WeworkChatRoomMapper weworkChatRoomMapper;
    @Resource
    private MessageGroupSendWeworkMapper messageGroupSendWeworkMapper;

    @Resource
    private MessageGroupSendDetailMapper messageGroupSendDetailMapper;


    @Override
    public List<WeworkUserSendDetailResp> taskWeworkUserSendDetail(WeworkUserSendDetailReq req) {
        log.info("taskWeworkUserSendDetail,req:{}", req);
        req.validate();

        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null) {
            log.info("taskWeworkUserSendDetail,任务不存在");
            return Collections.emptyList();
        }

        if (GroupSendTaskType.QYAPI.getValue() != task.getTaskType()) {
            log.info("taskWeworkUserSendDetail,任务不是企业统一群发");
            return Collections.emptyList();
        }

        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();

        int count = messageGroupSendWeworkMapper.countByTaskId(task.getId(), req.getSendStatus());
        if (count == 0) {
            return Collections.emptyList();
        }
        PageDto pageDto = req.getPageDto();
        if (pageDto != null) {
            pageDto.setCount(count);
        }
        // 群发成员
        List<MessageGroupSendWework> groupSendWeworkList = messageGroupSendWeworkMapper.selectByTaskId(task.getId(), req.getSendStatus(), null, pageDto);
        Set<String> weworkUserNums = groupSendWeworkList.stream().map(MessageGroupSendWework::getSendWeworkNum).collect(Collectors.toSet());
        List<WeworkUser> weworkUsers = weworkUserMapper.queryInfoListByNums(weworkUserNums);
        Map<String, WeworkUser> weworkUserMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getNum, Function.identity()));
        // 预计送达
        String queryRequestId = task.getQueryRequestId();
        Map<String, Integer> preSendCountMap = getPreSendCount(currentUserInfo, task);
        if (task.getTaskStatus() <= SendStatus.TO_BE_SEND.getValue()) {
            return buildRespWhenTaskToBeSend(preSendCountMap, groupSendWeworkList, weworkUserMap);
        }
        return buildResp(preSendCountMap, groupSendWeworkList, task, weworkUserMap);
    }

    @Override
    public List<OwnerSendListRespDto> ownerSendList(OwnerSendListReqDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("ownerSendList,operatorId:{},req:{}", userInfo.getId(), req);
        req.validateParams();

        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null) {
            log.info("根据taskNum:{}未查询到群发任务", req.getTaskNum());
            return Collections.emptyList();
        }

        Set<String> weworkUserNums = Sets.newHashSet();
        if (StringUtils.isNotBlank(req.getOwnerName())) {
            weworkUserNums = weworkUserMapper.queryWeworkUserNumsByName(userInfo.getCorpId(), req.getOwnerName());
            if (CollectionUtils.isEmpty(weworkUserNums)) {
                log.info("根据corpId:{},ownerName:{}未查询到群主", userInfo.getCorpId(), req.getOwnerName());
                return Collections.emptyList();
            }
        }

        List<MessageGroupSendWework> groupSendWeworks = messageGroupSendWeworkMapper.queryListByParams(task.getId(), weworkUserNums, req.getSendStatus(), req.getPageDto());
        if (CollectionUtils.isEmpty(groupSendWeworks)) {
            return Collections.emptyList();
        }
        int count = messageGroupSendWeworkMapper.queryCountByParams(task.getId(), weworkUserNums, req.getSendStatus());
        req.getPageDto().setCount(count);

        return buildOwerSendList(userInfo.getCorpId(), task.getId(), groupSendWeworks);
    }

    private List<OwnerSendListRespDto> buildOwerSendList(String corpId, Long taskId, List<MessageGroupSendWework> groupSendWeworks) {
        Set<String> pageWeworkUserNums = Sets.newHashSet();
        Set<String> sendWeworkUserNums = Sets.newHashSet();
        Set<String> sendWeworkUserIds = Sets.newHashSet();
        Set<String> notSendWeworkUserNums = Sets.newHashSet();
        Set<String> notSendWeworkUserIds = Sets.newHashSet();

        for (MessageGroupSendWework groupSendWework : groupSendWeworks) {
            String sendWeworkNum = groupSendWework.getSendWeworkNum();
            pageWeworkUserNums.add(sendWeworkNum);
            if (SendStatus.TO_BE_SEND.getValue() == groupSendWework.getSendStatus()) {
                notSendWeworkUserNums.add(sendWeworkNum);
            } else {
                sendWeworkUserNums.add(sendWeworkNum);
            }
        }

        List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUsersByNums(corpId, pageWeworkUserNums);
        Map<String, WeworkUser> weworkUserNum2WeworkUserMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getNum, Functions.identity()));

        for (Map.Entry<String, WeworkUser> entry : weworkUserNum2WeworkUserMap.entrySet()) {
            if (notSendWeworkUserNums.contains(entry.getValue().getNum())) {
                notSendWeworkUserIds.add(entry.getValue().getWeworkUserId());
            } else {
                sendWeworkUserIds.add(entry.getValue().getWeworkUserId());
            }
        }

        Map<String, Integer> weworkUserId2TotalRoomCountMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(notSendWeworkUserIds)) {
            weworkUserId2TotalRoomCountMap = weworkChatRoomMapper.queryOwnerRoomCount(corpId, notSendWeworkUserIds);
        }

        Set<String> msgIds = groupSendDetailMapper.queryMsgIdsByTaskId(taskId);
        Map<String, Integer> weworkUserId2SendCountMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(msgIds) && CollectionUtils.isNotEmpty(sendWeworkUserIds)) {
            weworkUserId2SendCountMap = weworkGroupMsgResultMapper.queryOwnerSendCount(corpId, sendWeworkUserIds, msgIds);
        }
        List<OwnerSendListRespDto> respDtos = Lists.newArrayList();

        for (MessageGroupSendWework groupSendWework : groupSendWeworks) {
            String weworkUserNum = groupSendWework.getSendWeworkNum();
            WeworkUser weworkUser = weworkUserNum2WeworkUserMap.get(weworkUserNum);
            if (weworkUser == null) {
                continue;
            }
            OwnerSendListRespDto respDto = new OwnerSendListRespDto();
            respDtos.add(respDto);
            respDto.setOwnerId(weworkUserNum);
            respDto.setOwnerName(weworkUser.getName());
            respDto.setOwnerAvatar(weworkUser.getAvatar());
            respDto.setSendStatus(groupSendWework.getSendStatus());
            respDto.setSendStatusStr(SendStatus.getType(groupSendWework.getSendStatus()).getDesc());
            if (SendStatus.TO_BE_SEND.getValue() == groupSendWework.getSendStatus()) {
                Integer totalCount = weworkUserId2TotalRoomCountMap.get(weworkUser.getWeworkUserId());
                respDto.setTotalCount(totalCount != null ? totalCount : 0);
                respDto.setSendCount(0);
            } else {
                Integer sendCount = weworkUserId2SendCountMap.get(weworkUser.getWeworkUserId());
                sendCount = sendCount != null ? sendCount : 0;
                respDto.setTotalCount(sendCount);
                respDto.setSendCount(sendCount);
                respDto.setSendTime(groupSendWework.getSendTime());
            }
        }
        return respDtos;
    }

    private List<WeworkUserSendDetailResp> buildResp(Map<String, Integer> preSendCountMap, List<MessageGroupSendWework> groupSendWeworkList, MessageGroupSendTask task, Map<String, WeworkUser> weworkUserMap) {
        Map<String, Integer> validMap = new HashMap<>();
        Map<String, Integer> failMap = new HashMap<>();
        Map<String, Integer> sendMap = new HashMap<>();
        Map<String, Integer> noSendMap = new HashMap<>();

        List<MessageGroupSendDetail> sendDetails = messageGroupSendDetailMapper.selectByTaskId(task.getId());
        for (MessageGroupSendDetail sendDetail : sendDetails) {
            String sendWeworkNum = sendDetail.getSendWeworkNum();
            if (StringUtils.isBlank(sendWeworkNum)) {
                continue;
            }
            Integer orDefault = validMap.getOrDefault(sendWeworkNum, 0);
            validMap.put(sendWeworkNum, ++orDefault);
            Integer status = sendDetail.getStatus();
            if (status <= SendStatus.SENDING.getValue()) {
                // 待发
                Integer noSend = noSendMap.getOrDefault(sendWeworkNum, 0);
                noSendMap.put(sendWeworkNum, ++noSend);
            } else if (status == SendStatus.ALREADY_SEND.getValue()) {
                // 成功
                Integer send = sendMap.getOrDefault(sendWeworkNum, 0);
                sendMap.put(sendWeworkNum, ++send);
            } else if (status == SendStatus.SEND_FAIL.getValue() || status == SendStatus.ALREADY_EXPIRE.getValue()) {
                // 发送失败、已超时
                Integer fail = failMap.getOrDefault(sendWeworkNum, 0);
                failMap.put(sendWeworkNum, ++fail);
            }
        }
        List<WeworkUserSendDetailResp> list = new ArrayList<>();
        for (MessageGroupSendWework sendWework : groupSendWeworkList) {
            String sendWeworkNum = sendWework.getSendWeworkNum();
            WeworkUserSendDetailResp resp = new WeworkUserSendDetailResp();
            list.add(resp);
            WeworkUser weworkUser = weworkUserMap.get(sendWeworkNum);
            if (weworkUser != null) {
                resp.setWeworkUserName(weworkUser.getName());
                resp.setWeworkUserAvatar(weworkUser.getAvatar());
            }
            resp.setSendStatus(sendWework.getSendStatus());
            resp.setWeworkUserNum(sendWeworkNum);
            Integer preCount = preSendCountMap.get(sendWeworkNum);
            resp.setSendCount(preCount);

            Integer validCount = validMap.get(sendWeworkNum);
            resp.setValidSendCount(validCount);

            Integer failCount = failMap.get(sendWeworkNum);
            resp.setFailCount(failCount == null ? 0 : failCount);

            Integer sendCount = sendMap.get(sendWeworkNum);
            resp.setDeliveredCount(sendCount == null ? 0 : sendCount);

            Integer noSendCount = noSendMap.get(sendWeworkNum);
            resp.setUnDeliveredCount(noSendCount == null ? 0 : noSendCount);
        }
        return list;
    }

    /**
     * 任务处于待发状态，直接返回
     */
    private List<WeworkUserSendDetailResp> buildRespWhenTaskToBeSend(Map<String, Integer> preSendCountMap,
                                                                     List<MessageGroupSendWework> groupSendWeworkList, Map<String, WeworkUser> weworkUserMap) {
        List<WeworkUserSendDetailResp> respList = new ArrayList<>();
        for (MessageGroupSendWework sendWework : groupSendWeworkList) {
            String sendWeworkNum = sendWework.getSendWeworkNum();
            WeworkUserSendDetailResp resp = new WeworkUserSendDetailResp();
            respList.add(resp);
            WeworkUser weworkUser = weworkUserMap.get(sendWeworkNum);
            if (weworkUser != null) {
                resp.setWeworkUserName(weworkUser.getName());
                resp.setWeworkUserAvatar(weworkUser.getAvatar());
            }
            resp.setSendStatus(sendWework.getSendStatus());
            resp.setWeworkUserNum(sendWeworkNum);
            Integer preCount = preSendCountMap.get(sendWeworkNum);
            resp.setSendCount(preCount);
        }
        return respList;
    }


    private Map<String, Integer> getPreSendCount(CurrentUserInfo userInfo, MessageGroupSendTask task) {
        String queryRequestId = task.getQueryRequestId();
        // 无查询记录时按任务创建参数重新查询
        if (StringUtils.isBlank(queryRequestId)) {
            AddOrModReq req1 = null;
            try {
                req1 = JacksonUtils.getInstance().readValue(task.getParamsJson(), AddOrModReq.class);
            } catch (IOException e) {
                log.error("taskWeworkUserSendDetail,解析群发任务创建参数异常");
                return Collections.emptyMap();
            }
            req1.resetQuery();
            AtomicReference<String> requestIdStore = new AtomicReference<>();
            groupSendWrapService.buildRemindDetailReqDtos(req1, LoginUtils.getCurrentUser(), new ArrayList<>(), requestIdStore);
            queryRequestId = requestIdStore.get();
        }

        if(StringUtils.isBlank(queryRequestId)) {
            return Collections.emptyMap();
        }

        WeworkTmpStore tmpStore = weworkTmpStoreMapper.queryByRequestId(queryRequestId);
        String contactJson = tmpStore.getStoreBody();
        List<SelectedContact2WeworkUserDto> contactList = JSONArray.parseArray(contactJson, SelectedContact2WeworkUserDto.class);
        Map<String, Integer> resMap = new HashMap<>();
        for (SelectedContact2WeworkUserDto dto : contactList) {
            String weworkNum = dto.getWeworkNum();
            if (StringUtils.isBlank(weworkNum)) {
                continue;
            }
            Integer orDefault = resMap.getOrDefault(weworkNum, 0);
            resMap.put(weworkNum, ++orDefault);
        }
        return resMap;
    }
}
