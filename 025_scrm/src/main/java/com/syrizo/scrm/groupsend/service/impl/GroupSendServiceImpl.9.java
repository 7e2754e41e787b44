package com.syrizo.scrm.groupsend.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GroupSendContactStatus;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendWework;
import com.syrizo.scrm.dal.groupsend.entity.WeworkGroupMsgResult;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendWeworkMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkGroupMsgResultMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.request.ReceiveListReqDto;
import com.syrizo.scrm.groupsend.dto.request.RemindWeworkUserReq;
import com.syrizo.scrm.groupsend.dto.request.TaskStatisticReq;
import com.syrizo.scrm.groupsend.dto.response.ReceiveListRespDto;
import com.syrizo.scrm.groupsend.dto.response.TaskStatisticResp;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.remind.service.RemindService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GroupSendServiceImpl implements GroupSendService {

    private static final Logger log = LoggerFactory.getLogger(GroupSendServiceImpl.class);
    @Autowired
    private MessageGroupSendTaskMapper groupSendTaskMapper;

    @Autowired
    private MessageGroupSendDetailMapper groupSendDetailMapper;

    @Autowired
    private RemindService remindService;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private WeworkGroupMsgResultMapper weworkGroupMsgResultMapper;

    @Resource
    private WeworkChatRoomMapper weworkChatRoomMapper;


    private final ExecutorService threadPool = new ThreadPoolExecutor(
            size, size * 2, 10L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(2048), new NamedThreadFactory("groupSendService"), new ThreadPoolExecutor.CallerRunsPolicy());

    @Value("${groupsend.qyapi.nosend}")
    private String groupSendQYApiNoSendTemplate;

    @Resource
    private MessageGroupSendWeworkMapper messageGroupSendWeworkMapper;

    @Resource
    private MessageGroupSendDetailMapper messageGroupSendDetailMapper;




    @Override
    public void remindWeworkUser(RemindWeworkUserReq req) {
        log.info("remindWeworkUser,req:{}", req);
        req.validate();

        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null) {
            log.info("remindWeworkUser,任务不存在");
            return;
        }

        List<MessageGroupSendWework> weworkUsers = messageGroupSendWeworkMapper.selectByTaskId(task.getId(), SendStatus.TO_BE_SEND.getValue(), req.getWeworkUserNum(), null);
        if (CollectionUtils.isEmpty(weworkUsers)) {
            log.info("remindWeworkUser,没有符合条件的员工");
            return;
        }

        Set<String> weworkUserNums = weworkUsers.stream().map(MessageGroupSendWework::getSendWeworkNum).collect(Collectors.toSet());
        Map<String, String> weworkUserNumAndIdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums);
        if(weworkUserNumAndIdMap.isEmpty()){
            log.info("remindWeworkUser,weworkUserNumAndIdMap isEmpty");
            return;
        }
        for(String weworkUserNum : weworkUserNums){
            String weworkUserId = weworkUserNumAndIdMap.get(weworkUserNum);
            if(StringUtils.isBlank(weworkUserId)){
                log.info("remindWeworkUser,weworkUserNum获取不到对应weworkUserId,weworkUserNum:{}", weworkUserNum);
                continue;
            }
            threadPool.submit(() -> {
                try {
                    remindService.sendMsg(task.getCorpId(), weworkUserId, groupSendQYApiNoSendTemplate);
                } catch (Exception e) {
                    log.error("remindWeworkUser,weworkUserNum:{},提醒发送异常", weworkUserNum, e);
                }
            });
        }
    }


    @Override
    public TaskStatisticResp taskStatistic(TaskStatisticReq req) {
        log.info("taskStatistic,req:{}", req);
        req.validate();
        TaskStatisticResp resp = new TaskStatisticResp();
        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null) {
            log.info("taskStatistic,任务不存在");
            return resp;
        }
        if (GroupSendTaskType.QYAPI.getValue() != task.getTaskType().intValue()) {
            log.info("taskStatistic,任务不是企业统一群发");
            return resp;
        }

        resp.setSendWeworkUserCount(0);
        resp.setSendCustomerCount(0);
        resp.setCustomerAccessLimitCount(0);
        resp.setNonFriendSendFailureCount(0);
        int unSendWeworkUserCount= messageGroupSendWeworkMapper.countByTaskId(task.getId(), SendStatus.TO_BE_SEND.getValue());
        resp.setUnSendWeworkUserCount(unSendWeworkUserCount);

        if(task.getTaskStatus()<=SendStatus.TO_BE_SEND.getValue()){
            resp.setUnSendCustomerCount(task.getSendCount());
        }else{
            int sendWeworkUserCount = messageGroupSendWeworkMapper.countByTaskId(task.getId(), SendStatus.ALREADY_SEND.getValue());
            resp.setSendWeworkUserCount(sendWeworkUserCount);
            List<MessageGroupSendDetail> details=messageGroupSendDetailMapper.queryStatusByTaskIdAndStatus(task.getId(), Arrays.asList(SendStatus.TO_BE_SEND.getValue(),SendStatus.SENDING.getValue(),SendStatus.ALREADY_SEND.getValue(),SendStatus.SEND_FAIL.getValue()));
            if(CollectionUtils.isEmpty(details)){
                log.info("taskStatistic,没有符合状态的detail");
                return resp;
            }
            int sendCustomerCount=0;
            int unSendCustomerCount=0;
            int customerAccessLimitCount=0;
            int nonFriendSendFailureCount=0;
            for(MessageGroupSendDetail detail:details){
                Integer sendStatus=detail.getStatus();
                Integer contactStatus=detail.getContactStatus();
                if(SendStatus.ALREADY_SEND.getValue()==sendStatus){
                    sendCustomerCount++;
                }

                if(SendStatus.SENDING.getValue()>=sendStatus){
                    unSendCustomerCount++;
                }

                if(SendStatus.SEND_FAIL.getValue()==sendStatus||SendStatus.TO_BE_SEND.getValue()==sendStatus){
                    if(contactStatus!=null){
                        if(GroupSendContactStatus.LIMITED.getValue() == contactStatus){
                            customerAccessLimitCount++;
                        }else if(GroupSendContactStatus.NOT_FRIEND.getValue() == contactStatus){
                            nonFriendSendFailureCount++;
                        }
                    }else{
                        unSendCustomerCount++;
                    }

                }
            }
            resp.setSendCustomerCount(sendCustomerCount);
            resp.setUnSendCustomerCount(unSendCustomerCount);
            resp.setCustomerAccessLimitCount(customerAccessLimitCount);
            resp.setNonFriendSendFailureCount(nonFriendSendFailureCount);
        }
        return resp;
    }

    @Override
    public List<ReceiveListRespDto> receiveList(ReceiveListReqDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("receiveList,operatorId:{},req:{}", userInfo.getId(), req);
        req.validateParams();

        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        if (task == null) {
            log.info("根据taskNum:{}未查询到记录", req.getTaskNum());
            return Collections.emptyList();
        }

        //根据ownerName获取成员id
        Set<String> frontendWeworkUserIds = Sets.newHashSet();
        if(StringUtils.isNotEmpty(req.getOwnerName())) {
            Set<String> weworkUserIdsByName = weworkUserMapper.selectWeworkUserIdByName(userInfo.getCorpId(),
                    req.getOwnerName());
            if (CollectionUtils.isEmpty(weworkUserIdsByName)) {
                log.info("根据corpId:{},ownerName:{}未查询到成员id", userInfo.getCorpId(), req.getOwnerName());
                return Collections.emptyList();
            }
            frontendWeworkUserIds.addAll(weworkUserIdsByName);
        }

        //根据chatroomName获取群id
        Set<String> frontendWeworkRoomIds = null;
        if(StringUtils.isNotBlank(req.getChatroomName())){
            frontendWeworkRoomIds = weworkChatRoomMapper.queryWeworkRoomIdsByName(userInfo.getCorpId(), req.getChatroomName());
            if(CollectionUtils.isEmpty(frontendWeworkRoomIds)){
                log.info("根据corpId:{},chatroomName:{}未查询到群id", userInfo.getCorpId(), req.getChatroomName());
                return Collections.emptyList();
            }
        }
        //根据taskId获取群主以及群主发送状态
        Map<String, Integer> sendWeworkUserNum2StatusMap = messageGroupSendWeworkMapper.querySendWeworkNumSendStatusByTaskId(task.getId());
        if (MapUtils.isEmpty(sendWeworkUserNum2StatusMap)) {
            log.info("根据任务id:{}未查询到群主id", task.getId());
            return Collections.emptyList();
        }
        //获取群主列表
        List<WeworkUser> weworkUsers = weworkUserMapper.queryListByWeworkUserNums(sendWeworkUserNum2StatusMap.keySet());
        //key:weworkUserNum, value:weworkUserId
        Map<String, String> weworkUserNum2weworkUserIdMap = Maps.newHashMap();
        Map<String, WeworkUser> weworkUserId2WeworkUserMap = Maps.newHashMap();
        for(WeworkUser weworkUser : weworkUsers){
            weworkUserNum2weworkUserIdMap.put(weworkUser.getNum(), weworkUser.getWeworkUserId());
            weworkUserId2WeworkUserMap.put(weworkUser.getWeworkUserId(), weworkUser);
        }

        Set<String> owners = Sets.newHashSet();
        Set<String> sendWeworkUserIds=Sets.newHashSet();
        Set<String> notSendWeworkUserIds=Sets.newHashSet();
        for(Map.Entry<String, Integer> entry : sendWeworkUserNum2StatusMap.entrySet()){
            String weworkUserId = weworkUserNum2weworkUserIdMap.get(entry.getKey());
            if(StringUtils.isEmpty(weworkUserId)){
                log.info("根据weworkUserNum:{}未查询到weworkUserId", entry.getKey());
                continue;
            }
            if(entry.getValue().intValue() == SendStatus.TO_BE_SEND.getValue()){
                notSendWeworkUserIds.add(weworkUserId);
                continue;
            }
            if(entry.getValue().intValue() == SendStatus.ALREADY_SEND.getValue()){
                sendWeworkUserIds.add(weworkUserId);
                continue;
            }
        }

        List<WeworkChatRoom> weworkChatRooms;
        //根据群主id获取weworkRoomId,sendTime
        //key:weworkRoomId, value:发送时间
        Map<String, Date> weworkRoomId2SendTimeMap = Maps.newHashMap();
        int count;
        //发送状态为空时，根据群主id列表，群名筛选群主列表信息：1)已发送群主id列表的群名筛选对应的群，群发送时间 2）未发群主id列表的群名筛选对应的群
        if(req.getSendStatus() == null){

            if(CollectionUtils.isNotEmpty(frontendWeworkUserIds)){
                sendWeworkUserIds.retainAll(frontendWeworkUserIds);
                notSendWeworkUserIds.retainAll(frontendWeworkUserIds);
            }
            if(CollectionUtils.isEmpty(sendWeworkUserIds)&&CollectionUtils.isEmpty(notSendWeworkUserIds)){
                log.info("taskId:{},sendWeworkUserIds,notSendWeworkUserIds都为空", task.getId());
                return Collections.emptyList();
            }

            Set<String> sendWeworkRoomIds=Sets.newHashSet();
            if(CollectionUtils.isNotEmpty(sendWeworkUserIds)){
                //根据taskId查询群发消息id
                Set<String> msgIds=groupSendDetailMapper.queryMsgIdsByTaskId(task.getId());
                if(CollectionUtils.isNotEmpty(msgIds)){

                    List<WeworkGroupMsgResult> weworkGroupMsgResults=weworkGroupMsgResultMapper.queryTaskSendListByParams(userInfo.getCorpId(),msgIds,sendWeworkUserIds, frontendWeworkRoomIds, null);
                    weworkRoomId2SendTimeMap=weworkGroupMsgResults.stream().collect(Collectors.toMap(WeworkGroupMsgResult::getWeworkRoomId, WeworkGroupMsgResult::getSendTime));
                    sendWeworkRoomIds.addAll(weworkRoomId2SendTimeMap.keySet());
                }
            }

            if(CollectionUtils.isEmpty(sendWeworkRoomIds)&&CollectionUtils.isEmpty(notSendWeworkUserIds)){
                log.info("taskId:{},sendWeworkRoomIds,notSendWeworkUserIds都为空", task.getId());
                return Collections.emptyList();
            }

            weworkChatRooms=weworkChatRoomMapper.queryListWhenSendStatusIsNull(userInfo.getCorpId(),notSendWeworkUserIds,sendWeworkRoomIds, frontendWeworkRoomIds,req.getPageDto());
            if(CollectionUtils.isEmpty(weworkChatRooms)){
                return Collections.emptyList();
            }
            count=weworkChatRoomMapper.queryCountWhenSendStatusIsNull(userInfo.getCorpId(),notSendWeworkUserIds,sendWeworkRoomIds, frontendWeworkRoomIds);


        }else if(req.getSendStatus() == SendStatus.TO_BE_SEND.getValue()){ //根据未群发成员id，获取相应的群
            if(CollectionUtils.isNotEmpty(frontendWeworkUserIds)){
                notSendWeworkUserIds.retainAll(frontendWeworkUserIds);
            }
            if(CollectionUtils.isEmpty(notSendWeworkUserIds)){
                log.info("群发任务id:{}未发送的成员为空", task.getId());
                return Collections.emptyList();
            }
            weworkChatRooms = weworkChatRoomMapper.queryListByOwnersAndWeworkRoomIds(userInfo.getCorpId(), notSendWeworkUserIds, frontendWeworkRoomIds, req.getPageDto());
            if(CollectionUtils.isEmpty(weworkChatRooms)){
                return Collections.emptyList();
            }
            count = weworkChatRoomMapper.queryCountByOwnersAndWeworkRoomIds(userInfo.getCorpId(), notSendWeworkUserIds, frontendWeworkRoomIds);
        }else{ //根据已群发成员id,获取对应群发各群信息

            if(CollectionUtils.isNotEmpty(frontendWeworkUserIds)){
                sendWeworkUserIds.retainAll(frontendWeworkUserIds);
            }
            if(CollectionUtils.isEmpty(sendWeworkUserIds)){
                log.info("群发任务id:{}已发送的成员为空", task.getId());
                return Collections.emptyList();
            }
            //根据taskId查询群发消息id
            Set<String> msgIds=groupSendDetailMapper.queryMsgIdsByTaskId(task.getId());
            if(CollectionUtils.isEmpty(msgIds)){
                log.info("发送状态为已发送，根据群发任务id:{}未查询到msgIds", task.getId());
                return Collections.emptyList();
            }
            //根据发送的owners获取群信息
            List<WeworkGroupMsgResult> groupMsgResults = weworkGroupMsgResultMapper.queryTaskSendListByParams(userInfo.getCorpId(), msgIds, sendWeworkUserIds, frontendWeworkRoomIds, req.getPageDto());

            if(CollectionUtils.isEmpty(groupMsgResults)){
                return Collections.emptyList();
            }
            count = weworkGroupMsgResultMapper.queryTaskSendCountByParams(userInfo.getCorpId(), msgIds, sendWeworkUserIds, frontendWeworkRoomIds);
            Set<String> weworkChatRoomIds=Sets.newHashSet();
            for(WeworkGroupMsgResult msgResult : groupMsgResults){
                weworkChatRoomIds.add(msgResult.getWeworkRoomId());
                weworkRoomId2SendTimeMap.put(msgResult.getWeworkRoomId(), msgResult.getSendTime());
            }

            weworkChatRooms = weworkChatRoomMapper.queryByChatRoomIds(userInfo.getCorpId(), weworkChatRoomIds);
        }
        req.getPageDto().setCount(count);
        return buildReceiveList(weworkChatRooms, weworkUserId2WeworkUserMap, weworkRoomId2SendTimeMap);
    }

    private List<ReceiveListRespDto> buildReceiveList(List<WeworkChatRoom> weworkChatRooms, Map<String, WeworkUser> weworkUserId2WeworkUserMap, Map<String, Date> weworkRoomId2SendTimeMap) {
        if(CollectionUtils.isEmpty(weworkChatRooms)){
            return Collections.emptyList();
        }
        List<ReceiveListRespDto> respDtos = Lists.newArrayList();
        for(WeworkChatRoom weworkRoom : weworkChatRooms){
            ReceiveListRespDto respDto = new ReceiveListRespDto();
            respDtos.add(respDto);
            respDto.setChatroomId(weworkRoom.getWeworkRoomId());
            respDto.setChatroomName(weworkRoom.getName());
            if (MapUtils.isNotEmpty(weworkUserId2WeworkUserMap) && weworkUserId2WeworkUserMap.containsKey(weworkRoom.getOwner())) {
                respDto.setOwnerName(weworkUserId2WeworkUserMap.get(weworkRoom.getOwner()).getName());
                respDto.setOwnerAvatar(weworkUserId2WeworkUserMap.get(weworkRoom.getOwner()).getAvatar());
            }
            if (MapUtils.isNotEmpty(weworkRoomId2SendTimeMap) && weworkRoomId2SendTimeMap.containsKey(weworkRoom.getWeworkRoomId())) {
                respDto.setSendTime(weworkRoomId2SendTimeMap.get(weworkRoom.getWeworkRoomId()));
                respDto.setSendStatus(SendStatus.ALREADY_SEND.getValue());
                respDto.setSendStatusStr(SendStatus.ALREADY_SEND.getDesc());
            }else{
                respDto.setSendStatus(SendStatus.TO_BE_SEND.getValue());
                respDto.setSendStatusStr(SendStatus.TO_BE_SEND.getDesc());
            }
        }
        return respDtos;
    }

}
