package com.syrizo.scrm.groupsend.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardStageMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkNumPair;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.ContentDto;
import com.syrizo.scrm.groupsend.dto.SendTargetDto;
import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;
import com.syrizo.scrm.groupsend.dto.response.SendListResp;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.material.dto.response.MaterialListRespDto;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.wework.chatroom.service.ChatRoomService;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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
    private ChatRoomService chatRoomService;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private MarketingRewardMapper marketingRewardMapper;
    @Autowired
    private MarketingRewardStageMapper marketingRewardStageMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private MeetingMapper meetingMapper;
    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;

    @Resource
    private MeetingUrlCommonService meetingUrlCommonService;

    @Resource
    private MeetingCacheService meetingCacheService;


    /**
     * Builds one SendListResp per task id in the given order and appends it to respList, resolving
     * receiver names for contacts and chatrooms in bulk before the per-task loop.
     */
    private void buildResult(String corpId, CurrentUserInfo currentUserInfo, List<Long> sortedTaskIds, Map<Long, MaterialListRespDto> taskId2MaterialList, Map<Long, MessageGroupSendTask> taskId2Task, Map<Long, WeworkUserInfo> userId2EntityMap, List<SendListResp> respList, List<MessageGroupSendDetail> details, List<Id2StatusCount> id2StatusCounts) {
        //查询聊天室备注
        Set<String> contactIds = Sets.newHashSet();
        Set<String> chatroomIds = Sets.newHashSet();
        // Status counts must have unique task ids, otherwise toMap throws on the duplicate key.
        Map<Long, Id2StatusCount> taskId2IdStatusCount = id2StatusCounts.stream().collect(Collectors.toMap(a -> a.getId(), a -> a));
        for (MessageGroupSendDetail detail : details) {
            if (detail.getReceiveType().equals(ReceiveType.CONTACT.getType())) {
                contactIds.add(detail.getReceiveId());
            } else {
                chatroomIds.add(detail.getReceiveId());
            }
        }
        // Both maps stay null when there are no receivers of that kind, which is consistent
        // because forLoopDetail only reads the map matching each detail's receive type.
        Map<String, WeworkChatRoom> chatroomId2Entity = null;
        Map<String, UserContactInfo> contactId2Entity = null;
        if (CollectionUtils.isNotEmpty(contactIds)) {
            // Pairs are built from every detail, chatroom rows included, so the contact lookup is
            // keyed by sending member and receiver together. The resulting map keeps one entry per
            // contact id and toMap throws if the query returns the same contact twice.
            List<ContactWeworkNumPair> contactWeworkNumPairs = details.stream().map(a -> new ContactWeworkNumPair(a.getSendWeworkNum(), a.getReceiveId())).collect(Collectors.toList());
            contactId2Entity = weworkContactRelationMapper.queryContactInfoByWeworkUserNumAndNameQuery(corpId, null, contactWeworkNumPairs).stream().collect(Collectors.toMap(UserContactInfo::getContactId, Function.identity()));
        }
        if (CollectionUtils.isNotEmpty(chatroomIds)) {
            List<WeworkChatRoom> chatRoomList = chatRoomService.selectRoomList(currentUserInfo.getCorpId(), currentUserInfo.getBizId(), chatroomIds);
            // Keyed by room id; a duplicate room id in the result makes toMap throw.
            chatroomId2Entity = chatRoomList.stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, Function.identity()));
        }
        // The member name replaces the "{成员昵称}" placeholder both in the task summary and in each
        // target's text items.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(currentUserInfo.getWeworkUserNum());
        String weworkUserName = weworkUser.getName();
        log.info("getWeworkSidebarMeetingList weworkUserName: {}", weworkUserName);

        Map<Long, List<MessageGroupSendDetail>> taskId2Details = details.stream().collect(Collectors.groupingBy(MessageGroupSendDetail::getTaskId));
        // Output order follows sortedTaskIds, not the order of details; a task id with no details
        // still produces a response with an empty target list.
        for (Long taskId : sortedTaskIds) {
            List<MessageGroupSendDetail> detailList = taskId2Details.get(taskId);
            MessageGroupSendTask task = taskId2Task.get(taskId);
            detailList = filterMeetingGroupSendDetail(detailList, task);
            SendListResp sendListResp = new SendListResp();
            sendListResp.setSendTime(task.getSendTime());
            WeworkUserInfo weworkUserInfo = userId2EntityMap.get(task.getCreateBy());
            sendListResp.setCreatorName(weworkUserInfo != null ? weworkUserInfo.getName() : "");
            sendListResp.setDeadlineTime(task.getDeadline());
            sendListResp.setFkId(task.getFkTaskId());
            sendListResp.setFkType(task.getFkType());
            sendListResp.setTaskId(task.getId());
            sendListResp.setTaskName(task.getName());
            sendListResp.setTaskStatus(task.getTaskStatus());

            log.info("buildResult meeting type: {}", task.getFkType());
            String content = task.getContent();
            if(task.getFkType().equals(GroupSendFkType.MEETING.getType())){
                Meeting meeting = meetingMapper.selectByPrimaryKey(task.getFkTaskId());
                log.info("buildResult meeting : {}", meeting);
                if(meeting != null){
                    Integer inviteType = meeting.getInviteInfoType();
                    sendListResp.setMeetingInviteContentType(inviteType);

                    if (meeting.getLiveDeliverySwitch() == 1){
                        String wechatAuthMeetingCommerceUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(), weworkUser.getNum()
                                , false, meeting.getRoomId(), meeting.getMeetingUrl(), meeting.getLiveDeliveryAuthMode());
                        // The stored content holds the plain meeting URL; for live-delivery
                        // meetings each occurrence is swapped for the authorised URL built for the
                        // current member, so the link carries that member's number.
                        content = content.replace(meeting.getMeetingUrl(), wechatAuthMeetingCommerceUrl);
                        // 将员工的user_id标记为视为邀约的判定 ， 约定什么时候将标记失效 , 直接在会议的结束时间过期
                        try {
                            // Marks the current member as the inviter, with the mark expiring at
                            // the meeting end time. A failure here is only logged so the list
                            // still renders.
                            meetingCacheService.setInviteUserId(meeting.getBizId(), weworkUser.getNum(), meeting.getEndTime(), null);
                        } catch (Exception e){
                            log.error("setInviteUserId error", e);
                        }
                    }
                }
            }
            if (content.contains("{成员昵称}")) {
                content = content.replace("{成员昵称}", weworkUserName);
            }
            sendListResp.setContent(content);
            sendListResp.setSendStatus(SendStatus.getTypeForWeb(task.getSendStatus()).getValue());
            sendListResp.setTaskType(task.getTaskType());
            Id2StatusCount id2StatusCount = taskId2IdStatusCount.get(taskId);
            MsgGroupSendTaskProcessRespDto msgGroupSendTaskProcessRespDto = MsgGroupSendTaskProcessRespDto.buildFromId2StatusCount(id2StatusCount);
            sendListResp.setProcess(msgGroupSendTaskProcessRespDto);
            //转换每个任务的目标
            List<SendTargetDto> targets = Lists.newArrayList();
            // Targets are built from the raw task content, not from the rewritten content above,
            // so the URL and nickname replacements made for the summary text do not reach the
            // per-target message list.
            List<UniformMsgDto> contents = JSONArray.parseArray(task.getContent(), UniformMsgDto.class);
            MaterialListRespDto materialListRespDto = taskId2MaterialList.get(task.getId());
            Map<String, String> url2MediaId = Maps.newHashMap();
            if (materialListRespDto != null && CollectionUtils.isNotEmpty(materialListRespDto.getMaterialReqDtoList())) {
                // Several materials may share a file URL; the first media id wins on a duplicate
                // key instead of toMap throwing.
                url2MediaId = materialListRespDto.getMaterialReqDtoList().stream().collect(Collectors.toMap(a -> a.getFileUrl(), a -> a.getMediaId(), (a, b) -> a));
            }
            Map<Integer, Integer> stageRewardCountMap = Maps.newHashMap();
            Map<Integer, Integer> receiveStageRewardCountMap = Maps.newHashMap();
            // Reward stage counts are loaded only for friend-fission tasks; other tasks keep empty
            // maps, so any reward placeholder in their content would resolve to zero.
            if (task.getFkType().equals(GroupSendFkType.FRIEND_FISSION.getType())) {
                //查询玩法阶梯奖励数
                stageRewardCountMap = marketingRewardStageMapper.getStageRewardCountByPlanId(task.getFkTaskId());
                //查出当前帮谁获取的阶梯奖励数
                receiveStageRewardCountMap = marketingRewardMapper.getReceiveStageRewardCountByPlanId(task.getFkTaskId());
            }
            forLoopDetail(chatroomId2Entity, contactId2Entity, detailList, task, targets, contents, url2MediaId, stageRewardCountMap, receiveStageRewardCountMap, weworkUser);

            sendListResp.setTargets(targets);
            respList.add(sendListResp);
        }
    }


    private List<MessageGroupSendDetail> filterMeetingGroupSendDetail(List<MessageGroupSendDetail> messageGroupSendDetails, MessageGroupSendTask groupSendTask) {
        // Filtering applies only to tasks aimed at customers who did not arrive at a meeting;
        // every other task type passes through unchanged, and a null type is treated as not
        // matching.
        if (!Objects.isNull(groupSendTask.getFkType()) && groupSendTask.getFkType().intValue() == GroupSendFkType.UN_ARRIVE_MEETING.getType()) {

            List<MeetingCustomerInfo> meetingCustomerInfos = meetingCustomerInfoMapper.queryMeetingCustomerByNumber(groupSendTask.getBizId(), groupSendTask.getFkTaskId(), null);
            // If the meeting has no customer records at all, nobody can have arrived, so the
            // details are returned unfiltered.
            if (CollectionUtils.isEmpty(meetingCustomerInfos)) {
                return messageGroupSendDetails;
            }
            // Only customers whose arrival time is set count as having attended; registered
            // customers with no arrival time stay in the send list.
            List<String> arriveMeetingContactId = meetingCustomerInfos.stream().filter(customerInfo -> customerInfo.getArrivalTime() != null)
                    .map(MeetingCustomerInfo::getContactId)
                    .collect(Collectors.toList());
            List<String> shouldReceiveIds = messageGroupSendDetails.stream().map(MessageGroupSendDetail::getReceiveId).distinct().collect(Collectors.toList());

            // 剔除掉已经 参加了会议的 客户
            shouldReceiveIds.removeAll(arriveMeetingContactId);
            Map<String, List<MessageGroupSendDetail>> receiveIdTaskDetails = messageGroupSendDetails.stream().collect(Collectors.groupingBy(MessageGroupSendDetail::getReceiveId));
            for (String shouldReceiveId : shouldReceiveIds) {
                receiveIdTaskDetails.get(shouldReceiveId);
            }
            // Each remaining receive id maps back to every detail row that carried it, so a
            // contact who appears under several sending members keeps all of those rows, while
            // contacts with an arrival time recorded for this meeting drop out completely.
            return shouldReceiveIds.stream().map(receiveIdTaskDetails::get).flatMap(Collection::stream).collect(Collectors.toList());

        }
        return messageGroupSendDetails;
    }

    /**
     * Appends one SendTargetDto per detail to targets, each with a content list derived from the
     * task's parsed messages. Does nothing when the detail list is null or empty.
     */
    private void forLoopDetail(Map<String, WeworkChatRoom> chatroomId2Entity, Map<String, UserContactInfo> contactId2Entity, List<MessageGroupSendDetail> detailList, MessageGroupSendTask task, List<SendTargetDto> targets, List<UniformMsgDto> contents, Map<String, String> url2MediaId, Map<Integer, Integer> stageRewardCountMap, Map<Integer, Integer> receiveStageRewardCountMap, WeworkUser weworkUser) {
        if (CollectionUtils.isEmpty(detailList)) {
            return;
        }
        for (MessageGroupSendDetail detail : detailList) {
            SendTargetDto item = new SendTargetDto();
            item.setSendStatus(detail.getStatus());
            item.setDetailId(detail.getId());
            item.setTargetType(detail.getReceiveType());
            item.setTaskType(detail.getTaskType());
            if (detail.getReceiveType().equals(ReceiveType.CHATROOM.getType())) {
                // getOrDefault gives an empty entity for an unknown room, so the name is null
                // rather than the call failing.
                WeworkChatRoom chatRoom = chatroomId2Entity.getOrDefault(detail.getReceiveId(), new WeworkChatRoom());
                item.setTargetAlias("");
                item.setTargetAvatar("");
                item.setTargetName(chatRoom != null ? chatRoom.getName() : "");
            } else {
                UserContactInfo contact = contactId2Entity.getOrDefault(detail.getReceiveId(), new UserContactInfo());
                item.setTargetAlias("");
                item.setTargetAvatar(contact != null ? contact.getAvatar() : "");
                item.setTargetName(contact != null ? contact.getRemarkFirst() : "");
            }
            item.setTargetId(detail.getReceiveId());
            List<ContentDto> contentList = Lists.newArrayList();
            for (UniformMsgDto contentItem : contents) {
                ContentDto dto = new ContentDto();
                dto.setMsgType(contentItem.getMsgType());
                switch (JsMsgType.get(contentItem.getMsgType())) {
                    case FILE:
                    case VIDEO:
                    case IMAGE:
                        // File, video and image items share the same handling: the media id is
                        // looked up by file URL and is null when no material matched.
                        String mediaId = url2MediaId.get(contentItem.getFile().getFileUrl());
                        dto.setMediaId(mediaId);
                        dto.setFile(contentItem.getFile());
                        break;
                    case MINI_PROGRAM:
                        dto.setMiniprogram(contentItem.getMiniprogram());
                        break;
                    case NEWS:
                        dto.setNews(contentItem.getNews());
                        break;
                    case TEXT:
                        String content = contentItem.getContent();
                        if (content.contains("{成员昵称}")) {
                            content = content.replace("{成员昵称}", weworkUser.getName());
                        }
                        dto.setContent(content);
                        break;
                    case MEETING:
                        // 获取员工点选的链接
                        boolean continueFlag = processMeetingContent(weworkUser, task, detail, contentItem, dto);
                        // When processMeetingContent returns true, this continue skips to the next
                        // content item, so the dto is not added to the target's content list.
                        if (continueFlag) continue;
                        break;
                    case FRIEND_FISSION_WORDS:
                        String ffWordContent = contentItem.getContent();
                        // Fission placeholders are filled only for friend-fission tasks with
                        // non-blank wording; otherwise only the member nickname is replaced.
                        if (task.getFkType().equals(GroupSendFkType.FRIEND_FISSION.getType()) && StringUtils.isNotBlank(ffWordContent)) {
                            //替换请求昵称
                            ffWordContent = replaceFriendFissionPlaceHolder(contactId2Entity, stageRewardCountMap, receiveStageRewardCountMap, detail, ffWordContent);
                        }
                        if (ffWordContent.contains("{成员昵称}")) {
                            ffWordContent = ffWordContent.replace("{成员昵称}", weworkUser.getName());
                        }
                        // Friend-fission wording is delivered as plain text once its placeholders
                        // are filled in.
                        dto.setMsgType(JsMsgType.TEXT.getValue());
                        dto.setContent(ffWordContent);
                        break;
                    default:
                        break;
                }
                contentList.add(dto);
            }
            item.setContentList(contentList);
            targets.add(item);
        }
    }

    /**
     * Fills the friend-fission placeholders: the receiver's original name for "${nickname}" and,
     * for stages 1 to 3, the remaining reward count.
     */
    @Override
    public String replaceFriendFissionPlaceHolder(Map<String, UserContactInfo> contactId2Entity, Map<Integer, Integer> stageRewardCountMap,
                                                  Map<Integer, Integer> receiveStageRewardCountMap, MessageGroupSendDetail detail, String content) {
        if (content.contains("${nickname}")) {
            // Only real contact receivers get a name; chatroom receivers and the "emptyReceiverId"
            // marker get an empty string. An unknown contact yields an empty entity, so its name
            // is whatever that entity returns.
            if (detail.getReceiveType().equals(ReceiveType.CONTACT.getType()) && !"emptyReceiverId".equals(detail.getReceiveId())) {
                UserContactInfo userContactInfo = contactId2Entity.getOrDefault(detail.getReceiveId(), new UserContactInfo());
                content = StringUtils.replace(content, "${nickname}", userContactInfo.getOriginName());
            } else {
                content = StringUtils.replace(content, "${nickname}", "");
            }
        }
        if (content.contains("${remainReward-1}")) {
            int firstStageRewardCount = stageRewardCountMap.get(1) == null ? 0 : stageRewardCountMap.get(1);
            // The received-count map may be null and is then treated as all zeros; the stage total
            // map itself must not be null.
            int firstStageReceiveCount = receiveStageRewardCountMap == null ? 0 : (receiveStageRewardCountMap.get(1) == null ? 0 : receiveStageRewardCountMap.get(1));
            // Remaining rewards are the stage total minus rewards already received, floored at
            // zero, for example 10 total and 12 received gives 0, and 10 total and 4 received
            // gives 6. A missing stage in either map counts as 0.
            content = StringUtils.replace(content, "${remainReward-1}", Math.max(firstStageRewardCount - firstStageReceiveCount, 0) + "");
        }
        if (content.contains("${remainReward-2}")) {
            int firstStageRewardCount = stageRewardCountMap.get(2) == null ? 0 : stageRewardCountMap.get(2);
            int firstStageReceiveCount = receiveStageRewardCountMap == null ? 0 : (receiveStageRewardCountMap.get(2) == null ? 0 : receiveStageRewardCountMap.get(2));
            content = StringUtils.replace(content, "${remainReward-2}", Math.max(firstStageRewardCount - firstStageReceiveCount, 0) + "");
        }
        if (content.contains("${remainReward-3}")) {
            int firstStageRewardCount = stageRewardCountMap.get(3) == null ? 0 : stageRewardCountMap.get(3);
            int firstStageReceiveCount = receiveStageRewardCountMap == null ? 0 : (receiveStageRewardCountMap.get(3) == null ? 0 : receiveStageRewardCountMap.get(3));
            content = StringUtils.replace(content, "${remainReward-3}", Math.max(firstStageRewardCount - firstStageReceiveCount, 0) + "");
        }
        return content;
    }

}
