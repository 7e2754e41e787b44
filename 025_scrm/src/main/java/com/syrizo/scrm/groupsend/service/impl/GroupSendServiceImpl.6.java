package com.syrizo.scrm.groupsend.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.dto.jsmsg.JsNewsDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardStageMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkNumPair;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupsend.dto.ContentDto;
import com.syrizo.scrm.groupsend.dto.SendDetailResp;
import com.syrizo.scrm.groupsend.dto.SendTargetDto;
import com.syrizo.scrm.groupsend.dto.request.IdReq;
import com.syrizo.scrm.groupsend.dto.request.SendDetailListReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendTargetResp;
import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.material.dto.request.QueryMaterialReqDto;
import com.syrizo.scrm.material.dto.response.MaterialListRespDto;
import com.syrizo.scrm.material.service.MaterialManagerService;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.wework.chatroom.service.ChatRoomService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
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
    private WeworkUserService weworkUserService;

    @Autowired
    private ChatRoomService chatRoomService;


    @Autowired
    private MaterialManagerService materialManagerService;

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
    private MeetingUrlCommonService meetingUrlCommonService;
    @Resource
    private MeetingCacheService meetingCacheService;


    /**
     * Builds one page of per-recipient send details for a task, with the task's overall progress
     * and each recipient's message contents rendered for display. The task must exist, must not be
     * deleted, and must belong to the caller's corp, or a BusinessException is thrown.
     */
    @Override
    public SendDetailResp sendDetailList(SendDetailListReq req) {
        StopWatchDto timer = new StopWatchDto("sendDetailList", true, log);
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        // 未指定成员时使用当前登录成员
        if (StringUtils.isEmpty(req.getWeworkUserNum())) {
            timer.start("getWeworkUserNumById");
            String weworkUserNum = weworkUserService.getWeworkUserNumById(currentUserInfo.getCorpId(), currentUserInfo.getWeworkUserId());
            timer.stop();
            req.setWeworkUserNum(weworkUserNum);
        }
        log.info("sendDetailList with req={},operatorId={}", req, currentUserInfo.getId());
        req.validate();

        // The nickname used for placeholders comes from the logged-in member, not from
        // req.getWeworkUserNum(). When another member is queried, the text shows the caller's
        // name. A null result from this lookup fails on the next line.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(currentUserInfo.getWeworkUserNum());
        String weworkUserName = weworkUser.getName();

        log.info("sendDetailList weworkUserName: {}", weworkUserName);

        timer.start("selectTaskByPrimaryKey");
        MessageGroupSendTask task = groupSendTaskMapper.selectByPrimaryKey(req.getTaskId());
        timer.stop();
        if (task == null || task.getIsDeleted() == 1 || !Objects.equals(task.getCorpId(), corpId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务不存在");
        }

        // 查询进度
        timer.start("queryStatusByTaskIds");
        // Progress counts only detail rows of the SIDEBAR and CLIENT task types, filtered to the
        // requested member. Any other task type returns an empty response here.
        List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(Lists.newArrayList(task.getId()), req.getWeworkUserNum(),
                Lists.newArrayList(GroupSendTaskType.SIDEBAR.getValue(),GroupSendTaskType.CLIENT.getValue()));
        timer.stop();
        // With no progress row the method returns an empty response without filling the page
        // count.
        if (CollectionUtils.isEmpty(id2StatusCounts)) {
            timer.print();
            return new SendDetailResp();
        }
        Id2StatusCount id2StatusCount = id2StatusCounts.get(0);
        MsgGroupSendTaskProcessRespDto msgGroupSendTaskProcessRespDto = MsgGroupSendTaskProcessRespDto.buildFromId2StatusCount(id2StatusCount);

        // 查询消息
        List<Integer> sendStatusList = Lists.newArrayList();
        // Asking for ALREADY_EXPIRE also returns SEND_FAIL rows, so expired and failed sends
        // appear together in one list.
        if (req.getSendStatus().equals(SendStatus.ALREADY_EXPIRE.getValue())) {
            sendStatusList.add(SendStatus.ALREADY_EXPIRE.getValue());
            sendStatusList.add(SendStatus.SEND_FAIL.getValue());
        } else {
            sendStatusList.add(req.getSendStatus());
        }

        timer.start("queryDetailListByTaskId");
        // The count is queried only when a page is given, with the same filters as the page query,
        // so the page and the total stay consistent.
        List<MessageGroupSendDetail> details = groupSendDetailMapper.queryDetailListByTaskId(req.getTaskId(), req.getWeworkUserNum(),sendStatusList,req.getPageDto());
        timer.stop();
        if (req.getPageDto() != null) {
            req.getPageDto().setCurPageCount(details.size());
            timer.start("queryDetailCountByTaskId");
            int count = groupSendDetailMapper.queryDetailCountByTaskId(req.getTaskId(), req.getWeworkUserNum(),sendStatusList);
            timer.stop();
            req.getPageDto().setCount(count);
        }
        SendDetailResp resp = new SendDetailResp();
        List<SendTargetDto> list = Lists.newArrayList();

        resp.setList(list);
        resp.setProcess(msgGroupSendTaskProcessRespDto);
        Set<String> contactIds = Sets.newHashSet();
        Set<String> chatroomIds = Sets.newHashSet();
        for (MessageGroupSendDetail detail : details) {
            if (detail.getReceiveType().equals(ReceiveType.CONTACT.getType())) {
                // 个人
                contactIds.add(detail.getReceiveId());
            } else {
                // 群
                chatroomIds.add(detail.getReceiveId());
            }
        }

        Map<String, WeworkChatRoom> chatroomId2Entity = null;
        Map<String, UserContactInfo> contactId2Entity = null;
        if (CollectionUtils.isNotEmpty(contactIds)) {
            // Every detail is turned into a pair here, including chatroom details, and each pair
            // carries its own sender number. Collectors.toMap throws if two rows share a contact
            // id.
            List<ContactWeworkNumPair> contactWeworkNumPairs = details.stream().map(a -> new ContactWeworkNumPair(a.getSendWeworkNum(), a.getReceiveId())).collect(Collectors.toList());
            timer.start("queryContactInfoByWeworkUserNumAndNameQuery");
            contactId2Entity = weworkContactRelationMapper.queryContactInfoByWeworkUserNumAndNameQuery(task.getCorpId(),
                    null, contactWeworkNumPairs).stream()
                    .collect(Collectors.toMap(UserContactInfo::getContactId, Function.identity()));
            timer.stop();
        }
        if (CollectionUtils.isNotEmpty(chatroomIds)) {
            timer.start("selectRoomList");
            List<WeworkChatRoom> chatRoomList = chatRoomService.selectRoomList(currentUserInfo.getCorpId(), currentUserInfo.getBizId(), chatroomIds);
            timer.stop();
            // chatroomId2Entity stays null when the page has no chatroom rows, and
            // contactId2Entity stays null when it has no contact rows. The loop below reads each
            // map only for its own receive type, so a null map is never reached.
            chatroomId2Entity = chatRoomList.stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, Function.identity()));
        }

        List<UniformMsgDto> contents = JSONArray.parseArray(task.getContent(),UniformMsgDto.class);

        //查询物料,按文件url获取mediaId
        List<QueryMaterialReqDto> reqDtos = Lists.newArrayList();
        QueryMaterialReqDto queryMaterialReqDto = new QueryMaterialReqDto();
        // Foreign-key type 1 selects materials keyed by this task id. The media id for image,
        // video and file messages is found through the file URL.
        queryMaterialReqDto.setFkType(1);
        queryMaterialReqDto.setFkId(task.getId());
        reqDtos.add(queryMaterialReqDto);
        timer.start("queryMaterial");
        List<MaterialListRespDto> materialListRespDtoList  = materialManagerService.query(bizId,corpId,reqDtos);
        timer.stop();
        // This assumes the material service returns at most one entry per fkId, since toMap throws
        // on duplicate keys. It also assumes each file URL maps to a single media id.
        Map<Long,MaterialListRespDto> materialMap = materialListRespDtoList.stream().collect(Collectors.toMap(a->a.getFkId(),a->a));
        Map<String,String> url2MediaId = Maps.newHashMap();
        if(MapUtils.isNotEmpty(materialMap)) {
            MaterialListRespDto materialListRespDto = materialMap.get(task.getId());
            url2MediaId = materialListRespDto.getMaterialReqDtoList().stream().collect(Collectors.toMap(a->a.getFileUrl(),a->a.getMediaId()));
        }

        Map<Integer, Integer> stageRewardCountMap = Maps.newHashMap();
        Map<Integer, Integer> receiveStageRewardCountMap = Maps.newHashMap();
        // 仅好友裂变查询阶段奖励数
        if (task.getFkType().equals(GroupSendFkType.FRIEND_FISSION.getType())) {
            stageRewardCountMap = marketingRewardStageMapper.getStageRewardCountByPlanId(task.getFkTaskId());
            receiveStageRewardCountMap = marketingRewardMapper.getReceiveStageRewardCountByPlanId(task.getFkTaskId());
        }

        timer.start("loop");
        for (MessageGroupSendDetail detail : details) {
            SendTargetDto item = new SendTargetDto();
            item.setSendStatus(detail.getStatus());
            item.setDetailId(detail.getId());
            item.setTargetType(detail.getReceiveType());
            if (detail.getReceiveType().equals(ReceiveType.CHATROOM.getType())) {
                // A missing chatroom or contact falls back to an empty entity, so its name or
                // avatar shows as null instead of failing.
                WeworkChatRoom chatRoom = chatroomId2Entity.getOrDefault(detail.getReceiveId(), new WeworkChatRoom());
                item.setTargetAlias("");
                item.setTargetAvatar("");
                item.setTargetName(chatRoom.getName());
            } else {
                UserContactInfo contact = contactId2Entity.getOrDefault(detail.getReceiveId(), new UserContactInfo());
                item.setTargetAlias("");
                item.setTargetAvatar(contact.getAvatar());
                item.setTargetName(contact.getRemarkFirst());
            }
            item.setTargetId(detail.getReceiveId());
            List<ContentDto> contentList = Lists.newArrayList();
            for (UniformMsgDto contentItem : contents) {
                ContentDto dto = new ContentDto();
                dto.setMsgType(contentItem.getMsgType());
                // Each content item is rebuilt for every recipient, because the meeting and
                // friend-fission text depends on the detail row.
                switch (JsMsgType.get(contentItem.getMsgType())) {
                    case IMAGE:
                    case VIDEO:
                    case FILE:
                        // 从物料中获取
                        String mediaId = url2MediaId.get(contentItem.getFile().getFileUrl());
                        dto.setMediaId(mediaId);
                        dto.setFile(contentItem.getFile());
                        break;
                    case NEWS:
                        dto.setNews(contentItem.getNews());
                        break;
                    case MINI_PROGRAM:
                        dto.setMiniprogram(contentItem.getMiniprogram());
                        break;
                    case TEXT:
                        String content = contentItem.getContent();
                        // {成员昵称} is replaced with the member nickname. For example, "你好,我是{成员昵称}"
                        // with the name 张三 becomes "你好,我是张三".
                        if (content.contains("{成员昵称}")) {
                            content = content.replace("{成员昵称}", weworkUserName);
                        }
                        dto.setContent(content);
                        break;
                    case MEETING:
                        if (processMeetingContent(weworkUser, task, detail, contentItem, dto)) {
                            // Inside the switch, continue moves on to the next content item, so
                            // the dto is never added. Meeting content is dropped for tasks that
                            // are not meeting tasks.
                            continue;
                        }
                        break;
                    case FRIEND_FISSION_WORDS:
                        String ffWordContent = contentItem.getContent();
                        if (task.getFkType().equals(GroupSendFkType.FRIEND_FISSION.getType())
                                && StringUtils.isNotBlank(ffWordContent)) {
                            // The friend-fission placeholders are filled in first, then the
                            // nickname.
                            ffWordContent = replaceFriendFissionPlaceHolder(contactId2Entity, stageRewardCountMap, receiveStageRewardCountMap, detail, ffWordContent);
                        }

                        if (ffWordContent.contains("{成员昵称}")) {
                            ffWordContent = ffWordContent.replace("{成员昵称}", weworkUserName);
                        }
                        // 返回给前端的时候转成text类型
                        dto.setMsgType(JsMsgType.TEXT.getValue());
                        dto.setContent(ffWordContent);
                        break;
                    default:
                        break;

                }
                contentList.add(dto);
            }
            item.setContentList(contentList);
            list.add(item);
        }
        timer.stop();
        timer.print();
        return resp;
    }

    /**
     * 处理会议内容
     *
     * @return true 表示跳过该条内容
     */
    private boolean processMeetingContent(WeworkUser weworkUser, MessageGroupSendTask task,
                                          MessageGroupSendDetail detail, UniformMsgDto contentItem, ContentDto dto) {
        // Returning true tells the caller to leave this item out of the list.
        if (!task.getFkType().equals(GroupSendFkType.MEETING.getType())) {
            return true;
        }
        String meetingContent = contentItem.getContent();
        Meeting meeting = meetingMapper.selectByPrimaryKey(task.getFkTaskId());
        // The meeting may be null. In that case the text branch is used and no URL is replaced.
        if (Objects.nonNull(meeting) && meeting.getInviteInfoType() == 1) {
            if(meeting.getLiveDeliverySwitch() == 1){
                String wechatAuthMeetingCommerceUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(),
                        weworkUser.getNum(), false, meeting.getRoomId(), meeting.getMeetingUrl(),meeting.getLiveDeliveryAuthMode());
                meetingContent = meetingContent.replace(meeting.getMeetingUrl(),wechatAuthMeetingCommerceUrl);
                // A failure to cache the invite user is only logged, so rendering continues.
                try{
                    meetingCacheService.setInviteUserId(meeting.getBizId(), weworkUser.getNum(),
                            meeting.getEndTime(), null);
                }catch (Exception e){
                    log.error("setInviteUserId error",e);
                }
            }
            if (StringUtils.isNotBlank(detail.getExtField1()) && StringUtils.isNotBlank(meetingContent)) {
                // ${customstr} is replaced only when both the detail's extra field and the content
                // are non-blank.
                meetingContent = meetingContent.replace("${customstr}", detail.getExtField1());
            }
            if(meetingContent.contains("{成员昵称}")) {
                meetingContent = meetingContent.replace("{成员昵称}",weworkUser.getName());
            }
            // 返回卡片
            JsNewsDto newsDto = new JsNewsDto();
            // For the card, the content is JSON for JsNewsDto. When parsing fails, the empty card
            // created above is kept.
            try {
                newsDto = JacksonUtil.str2Obj(meetingContent, JsNewsDto.class);
            } catch (IOException e) {
            }
            // The raw text is cleared so that only the card is returned.
            dto.setContent(null);
            dto.setMsgType(JsMsgType.NEWS.getValue());
            dto.setNews(newsDto);
        } else {
            if (StringUtils.isNotBlank(detail.getExtField1()) && StringUtils.isNotBlank(meetingContent)) {
                meetingContent = meetingContent.replace("${customstr}", detail.getExtField1());
            }
            if(meetingContent.contains("{成员昵称}")) {
                meetingContent = meetingContent.replace("{成员昵称}",weworkUser.getName());
            }
            // 返回文本类型
            if(Objects.nonNull(meeting) && meeting.getLiveDeliverySwitch() == 1){
                String wechatAuthMeetingCommerceUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(),
                        weworkUser.getNum(), false, meeting.getRoomId(), meeting.getMeetingUrl(),meeting.getLiveDeliveryAuthMode());
                meetingContent = meetingContent.replace(meeting.getMeetingUrl(),wechatAuthMeetingCommerceUrl);
                try{
                    meetingCacheService.setInviteUserId(meeting.getBizId(), weworkUser.getNum(),
                            meeting.getEndTime(), null);
                }catch (Exception e){
                    log.error("setInviteUserId error",e);
                }
            }
            dto.setMsgType(JsMsgType.TEXT.getValue());
            dto.setContent(meetingContent);
        }
        return false;
    }

    @Override
    public GroupSendTargetResp sendTarget(IdReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("sendTarget with req={}, operatorId={}", req, currentUserInfo.getId());
        req.validateSendTarget();

        MessageGroupSendTask task = null;
        if (StringUtils.isNotBlank(req.getTaskNum())) {
            task = groupSendTaskMapper.queryByTaskNum(req.getTaskNum());
        } else {
            // SOP
            task = groupSendTaskMapper.queryOneBySopNum(req.getSopNum());
        }
        if (task == null || task.getIsDeleted() == 1 || !Objects.equals(task.getCorpId(), currentUserInfo.getCorpId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "群发任务不存在");
        }

        GroupSendTargetResp targetResp = new GroupSendTargetResp();
        targetResp.setQueryType(task.getQueryType());
        // A task still in TO_BE_QUERY with a positive send count has no detail rows stored yet, so
        // its targets are read through queryCacheDetail. Otherwise the stored details are used.
        if (task.getSendStatus().equals(SendStatus.TO_BE_QUERY.getValue()) && task.getSendCount() > 0) {
            // 待查询、有发送数
            queryCacheDetail(req.getPageDto(), task, targetResp);
        } else {
            queryExistDetail(req.getPageDto(), task, targetResp);
        }
        return targetResp;
    }

 }
