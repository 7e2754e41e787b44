/*
 * Serves chat-archive messages for the console and handles recall events. messageList and
 * messageAroundList each query raw ChatMsg lists from Elasticsearch through MessageCommonService,
 * scoped by the logged-in user's corp and biz. Both then pass the list to getMessageListRespDto.
 * That method resolves sender details from employee, contact and group-member lookups, sorts the
 * messages, and maps each one through buildTalkerMessage. handleRevokeMessage is separate: for a
 * recall action it briefly polls ES for the recalled message and marks it revoked.
 */
package com.syrizo.scrm.chat.service.impl;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.chat.msg.Revoke;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.chat.dto.message.MessageDetailReqDto;
import com.syrizo.scrm.chat.dto.message.MessageReqDto;
import com.syrizo.scrm.chat.service.WeworkMessageService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.MessageListRespDto;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.dto.TalkerMessageRespDto;
import com.syrizo.scrm.common.service.MessageCommonService;
import com.syrizo.scrm.common.service.dto.req.ChatEsReq;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.contact.dto.ContactQueryDto;
import com.syrizo.scrm.wework.contact.service.ContactRelationService;
import com.syrizo.scrm.wework.contact.service.ContactService;
import com.syrizo.scrm.wework.corp.service.WeworkCorpService;
import com.syrizo.scrm.wework.weworkuser.service.AgentWeworkUserService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds only injected collaborators and no per-request state, so a single instance can serve
 * concurrent calls.
 */
@Service
public class WeworkMessageServiceImpl implements WeworkMessageService {

    private static final Logger log = LoggerFactory.getLogger(WeworkMessageServiceImpl.class);

    @Autowired
    private MessageCommonService messageCommonService;
    @Autowired
    private ContactService contactService;
    @Autowired
    private WeworkUserService weworkUserService;
    @Autowired
    private AgentWeworkUserService agentWeworkUserService;
    @Autowired
    private ContactRelationService contactRelationService;
    @Autowired
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;
    @Autowired
    private WeworkCorpMapper weworkCorpMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private WeworkCorpService weworkCorpService;

    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;

    /**
     * Returns 1 only when the corp's isNewDkf flag equals 1, and 0 for null or any other value.
     * The result is passed as the useAgent argument to the later user, contact and relation
     * lookups. It expects a corp row to exist for bizId.
     */
    private Integer queryNewDKF(Long bizId) {
        WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(bizId);
        return Objects.equals(weworkCorp.getIsNewDkf(), 1) ? 1 : 0;
    }

    @Override
    public void handleRevokeMessage(ChatMsg chatMsg) {
        Revoke revoke = chatMsg.getRevoke();
        // Only messages whose action is "recall" and that carry a revoke payload go on; every
        // other message is ignored.
        if (!"recall".equals(chatMsg.getAction()) || Objects.isNull(revoke)) {
            return;
        }
        String preMsgId = revoke.getPreMsgId();

        // preMsgId names the recalled message. The update below uses that fetched message's own id
        // and msgTime, not anything from the recall event.
        Optional<ChatMsg> msgOptional = timeoutToFetchOriginMessage(preMsgId);
        msgOptional.ifPresent(t -> {
            messageCommonService.updateRevokeMsg(t.getMsgId(), new Date(t.getMsgTime()));
        });
    }

    /**
     * Queries once immediately, then retries while nothing is found and the deadline has not
     * passed. The deadline is checked before each 500 ms sleep, so the last retry can run after
     * it. Example: with the deadline at +1200 ms, retries run at about 500, 1000 and 1500 ms, so
     * count is at most 3. Despite its name, beginTime holds that deadline.
     */
    private Optional<ChatMsg> timeoutToFetchOriginMessage(String msgId) {
        ChatMsg originMessage = messageCommonService.selectByPrimaryKeyFromES(msgId);
        //撤回的原消息可能尚未入ES，在1200ms内每隔500ms重试查询
        Long beginTime = System.currentTimeMillis() + 1200L;
        int count = 0;
        while (Objects.isNull(originMessage) && System.currentTimeMillis() < beginTime) {
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                log.error("线程中断了");
                Thread.currentThread().interrupt();
                return Optional.empty();
            }
            originMessage = messageCommonService.selectByPrimaryKeyFromES(msgId);
            count++;
        }

        log.info("timeoutToFetchOriginMessage 重试次数：{}", count);

        return Optional.ofNullable(originMessage);
    }

    @Override
    public MessageListRespDto messageList(MessageReqDto req) {
        log.info("messageList params,req:{}", JSON.toJSONString(req));
        req.validate();
        StopWatchDto timer = new StopWatchDto("messageList", true, log);

        Date createTime = null;
        // A given msgId supplies the anchor time for paging. If that message is not in ES,
        // createTime stays null and the list query is built without an anchor.
        if (StringUtils.isNotBlank(req.getMsgId())) {
            timer.start("es单点查询");
            ChatMsg chatMsg = messageCommonService.selectByPrimaryKeyFromES(req.getMsgId());
            if (Objects.nonNull(chatMsg)) {
                createTime = new Date(chatMsg.getMsgTime());
            }
            timer.stop();
        }

        timer.start("es列表查询");

        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // Decrypts the corp id with null useAgent and bizId, unlike getMessageListRespDto, which
        // passes both.
        String decryptCorpId = weworkCorpService.getDecryptCorpId(currentUser.getCorpId(), null, null);

        // The fifth argument is true here, whereas messageAroundList passes false. The time range
        // and message-type filters from the request are added afterwards.
        ChatEsReq chatEsReq = ChatEsReq.buildChatEsReqParam(req.getConversationId(), createTime, req.getDirection(), req.getCount(), true, decryptCorpId, currentUser.getBizId());
        chatEsReq.setStartChatTime(req.getStartTime());
        chatEsReq.setEndChatTime(req.getEndTime());
        chatEsReq.setChatMsgTypes(req.getChatMsgTypes());
        List<ChatMsg> messageList = messageCommonService.queryListByCreateTimeCount(chatEsReq);

        timer.stop();
        timer.print();
        // Builds a fresh request carrying only the fields getMessageListRespDto reads, with
        // ascending order forced regardless of req.getDirection().
        MessageReqDto reqDto = new MessageReqDto();
        reqDto.setConversationId(req.getConversationId());
        reqDto.setWeworkUserId(req.getWeworkUserId());
        reqDto.setTalkerId(req.getTalkerId());
        reqDto.setMessageList(messageList);
        reqDto.setAscOrder(Boolean.TRUE);
        reqDto.setBizId(currentUser.getBizId());
        reqDto.setCorpId(currentUser.getCorpId());
        return getMessageListRespDto(reqDto);
    }

    /**
     * On an empty or null message list, it returns only the employee and talker ids, before any
     * corp or user lookup. Otherwise it gathers sender data in batch lookups, sorts the list in
     * place, and builds one TalkerMessageRespDto per message in sorted order.
     */
    @Override
    public MessageListRespDto getMessageListRespDto(MessageReqDto reqDto) {
        long commonDealMessageBeginTime = System.currentTimeMillis();
        String conversationId = reqDto.getConversationId();
        String weworkUserNum = reqDto.getWeworkUserId();
        String talkerId = reqDto.getTalkerId();
        List<ChatMsg> messageList = reqDto.getMessageList();
        // getAscOrder is unboxed here, so callers must set it.
        boolean ascOrder = reqDto.getAscOrder();
        Long bizId = reqDto.getBizId();
        String corpId = reqDto.getCorpId();

        StopWatchDto timer = new StopWatchDto("getMessageListRespDto", true, log);
        MessageListRespDto result = new MessageListRespDto();
        result.setWeworkUserId(weworkUserNum);
        result.setTalkerId(talkerId);
        if (CollectionUtils.isEmpty(messageList)) {
            return result;
        }

        Integer useAgent = queryNewDKF(bizId);

        String decryptCorpId = weworkCorpService.getDecryptCorpId(corpId, useAgent, bizId);

        // Starts with the conversation's own employee; sender employees are merged in later.
        Map<String, WeworkUser> userId2UserMap = weworkUserService.queryByWeworkUserNum(bizId, weworkUserNum, useAgent);

        String originWeworkUserId = weworkUserService.getDecryptWeworkUserId(weworkUserNum);

        List<TalkerMessageRespDto> talkerMsgList = Lists.newArrayListWithExpectedSize(messageList.size());

        // Keeps distinct non-blank senders. The same list serves as both contact ids and employee
        // ids, because a sender may be either.
        List<String> contactIds = messageList.stream().filter(t -> StringUtils.isNotBlank(t.getFrom())).map(ChatMsg::getFrom).distinct().collect(Collectors.toList());
        List<String> weworkUserIds = contactIds;
        ContactQueryDto queryDto = new ContactQueryDto();
        queryDto.setWeworkUserId(originWeworkUserId);
        queryDto.setBizId(bizId);
        queryDto.setContactIds(contactIds);
        queryDto.setUseAgent(useAgent);
        List<UserContactInfo> contactInfos = contactRelationService.queryContactInfo(queryDto);
        // Collectors.toMap throws IllegalStateException if two returned rows share a contactId.
        Map<String, UserContactInfo> contactMap = contactInfos.stream().collect(Collectors.toMap(a -> a.getContactId(), a -> a));


        Map<String, WeworkChatRoomRelation> contact2Relation = Maps.newHashMap();
        // Group-member relations are loaded only for conversation ids starting with "wr"; for
        // other conversations the map stays empty. As with contacts, a duplicate memberId makes
        // toMap throw.
        if (StringUtils.isNotBlank(conversationId) && StringUtils.startsWith(conversationId, "wr")) {
            List<WeworkChatRoomRelation> relations = weworkChatRoomRelationMapper.queryByRoomIdAndMemberId(useAgent, bizId, decryptCorpId, conversationId, weworkUserIds);
            contact2Relation = relations.stream().collect(Collectors.toMap(a -> a.getMemberId(), a -> a));
        }

        // putAll lets a sender's entry replace the initial employee entry when the keys match.
        userId2UserMap.putAll(weworkUserService.queryUserByWeworkUserIds(bizId, weworkUserIds, useAgent, corpId));
        log.info("userId2UserMap: {}, weworkUserIds: {}", userId2UserMap, weworkUserIds);
        timer.start("排序");
        // Sorting mutates the caller's list. msgId breaks ties between equal msgTime values. The
        // descending branch reverses the whole comparator, so both keys end up descending.
        if (ascOrder) {
            messageList.sort(Comparator.comparing(ChatMsg::getMsgTime)
                    .thenComparing(ChatMsg::getMsgId));
        } else {
            messageList.sort(Comparator.comparing(ChatMsg::getMsgTime)
                    .thenComparing(ChatMsg::getMsgId).reversed());
        }
        timer.stop();

        timer.start("forWechatMessageList");
        for (ChatMsg message : messageList) {
            TalkerMessageRespDto talkerMessageRespDto = buildTalkerMessage(message, contactMap, userId2UserMap, contact2Relation);
            talkerMsgList.add(talkerMessageRespDto);
        }
        timer.stop();
        result.setTalkerMsgList(talkerMsgList);
        log.info("getWechatMessageListRespDto开始时间:{},通用逻辑处理消息耗时：{}", commonDealMessageBeginTime, System.currentTimeMillis() - commonDealMessageBeginTime);
        timer.print();
        return result;
    }

    /**
     * 构建单条消息的返回对象，发送人信息依次取员工、客户、群成员
     */
    private TalkerMessageRespDto buildTalkerMessage(ChatMsg message, Map<String, UserContactInfo> contactMap, Map<String, WeworkUser> userId2UserMap, Map<String, WeworkChatRoomRelation> contact2Relation) {
        TalkerMessageRespDto talkerMessageRespDto = new TalkerMessageRespDto();
        // Sender fields are taken from the first match in this order: employee, contact, then
        // group member. With no match, name and avatar stay unset, but senderId is still filled.
        WeworkUser user = userId2UserMap.get(message.getFrom());
        UserContactInfo contactInfo = contactMap.get(message.getFrom());
        WeworkChatRoomRelation chatRoomRelation = contact2Relation.get(message.getFrom());
        if (user != null) {
            talkerMessageRespDto.setSendNum(user.getNum());
            talkerMessageRespDto.setSenderName(user.getName());
            talkerMessageRespDto.setSendOriginName(user.getName());
            talkerMessageRespDto.setAvatar(user.getAvatar());
        } else if (contactInfo != null) {
            // For a contact, the shown name is the remark and the original name is kept
            // separately.
            talkerMessageRespDto.setSenderName(contactInfo.getRemark());
            talkerMessageRespDto.setSendOriginName(contactInfo.getOriginName());
            talkerMessageRespDto.setAvatar(contactInfo.getAvatar());
        } else if (chatRoomRelation != null) {
            talkerMessageRespDto.setSenderName(chatRoomRelation.getGroupNickname());
            talkerMessageRespDto.setSendOriginName(chatRoomRelation.getName());
            talkerMessageRespDto.setAvatar("");
        }
        talkerMessageRespDto.setSenderId(message.getFrom());
        // The whole ChatMsg is converted to a map, so the client receives every message field as
        // well as the extracted ones below.
        Map<String, Object> msgMap = JacksonUtil.toMap(message);
        talkerMessageRespDto.setMessage(msgMap);
        talkerMessageRespDto.setMsgId(message.getMsgId());
        // msgText is filled only for messages that carry text content; other types leave it unset.
        if (Objects.nonNull(message.getText()) && Objects.nonNull(message.getText().getContent())) {
            talkerMessageRespDto.setMsgText(message.getText().getContent());
        }
        // msgTime is epoch milliseconds; a null time leaves the response time unset.
        if (Objects.nonNull(message.getMsgTime())) {
            talkerMessageRespDto.setMsgTime(new Date(message.getMsgTime()));
        }
        return talkerMessageRespDto;
    }

    @Override
    public MessageListRespDto messageAroundList(MessageDetailReqDto req) {
        log.info("messageAroundList params, req:{}", JSON.toJSONString(req));
        req.validate();
        StopWatchDto timer = new StopWatchDto("messageAroundList", true, log);
        timer.start("queryMessageFromES");
        ChatMsg chatMsg = messageCommonService.selectByPrimaryKeyFromES(req.getMsgId());
        timer.stop();
        // Unlike messageList, a missing anchor message is an error rather than a query without an
        // anchor.
        if (null == chatMsg) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "指定消息ID不存在");
        }

        //前or后查询条数，默认10
        Integer count = req.getCount();
        // count applies to each side separately. For example, null becomes 10, giving up to 10
        // messages before and up to 10 after.
        if (null == count) {
            count = 10;
        }

        Date createTime = new Date(chatMsg.getMsgTime());
        //查前面
        timer.start("queryListByCreateTimeCountBefore");
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        String decryptCorpId = weworkCorpService.getDecryptCorpId(currentUser.getCorpId(), null, null);

        // Direction false fetches the messages before the anchor time, and true fetches those
        // after it. Both queries use the same anchor and scope.
        ChatEsReq esReqBefore = ChatEsReq.buildChatEsReqParam(req.getConversationId(), createTime, false, count, false, decryptCorpId, currentUser.getBizId());
        List<ChatMsg> wechatMessageBeforeList = messageCommonService.queryListByCreateTimeCount(esReqBefore);
        timer.stop();
        //查后面
        timer.start("queryListByCreateTimeCountAfter");
        ChatEsReq esReqAfter = ChatEsReq.buildChatEsReqParam(req.getConversationId(), createTime, true, count, false, decryptCorpId, currentUser.getBizId());
        List<ChatMsg> wechatMessageAfterList = messageCommonService.queryListByCreateTimeCount(esReqAfter);
        timer.stop();
        timer.print();

        // Capacity 2*count+1 holds both sides plus the anchor, so 21 for the default count. The
        // concatenation order does not matter, because getMessageListRespDto re-sorts ascending.
        List<ChatMsg> wechatMessageList = Lists.newArrayListWithExpectedSize(2 * count + 1);
        wechatMessageList.addAll(wechatMessageBeforeList);
        wechatMessageList.add(chatMsg);
        wechatMessageList.addAll(wechatMessageAfterList);
        MessageReqDto reqDto = new MessageReqDto();
        reqDto.setConversationId(req.getConversationId());
        reqDto.setWeworkUserId(req.getWeworkUserId());
        reqDto.setTalkerId(req.getTalkerId());
        reqDto.setMessageList(wechatMessageList);
        reqDto.setAscOrder(Boolean.TRUE);
        reqDto.setBizId(currentUser.getBizId());
        reqDto.setCorpId(currentUser.getCorpId());
        return getMessageListRespDto(reqDto);
    }
}
