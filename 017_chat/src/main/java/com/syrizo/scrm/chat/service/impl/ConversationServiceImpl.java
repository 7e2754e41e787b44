/*
 * Keeps one conversation row per permitted member and talker up to date from archived chat
 * messages, and serves conversation lists, a combined search and message detail pages for the
 * logged-in user. handleConversation turns each sent message into rows through
 * getConversationFromMsg and buildConversation, then splits them into inserts and updates by a
 * member-plus-talker key. getConversationList pages stored rows and fills in names, avatars and
 * status from contact, internal user and chatroom lookups. conversationSearch runs the contact,
 * chatroom and message searches in a set order, because they share id sets and a
 * talker-to-conversation map. A per-business flag from queryNewDKF switches lookups to their agent
 * variants.
 */
package com.syrizo.scrm.chat.service.impl;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.enums.ChatMsgType;
import cn.mirevo.wework.sdk.enums.TalkerType;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.chat.dto.QueryChatroomReq;
import com.syrizo.scrm.chat.dto.conversation.ContactSearchRespDto;
import com.syrizo.scrm.chat.dto.conversation.ConversationRespDto;
import com.syrizo.scrm.chat.dto.conversation.ConversationSearchRespDto;
import com.syrizo.scrm.chat.dto.conversation.MessageSearchRespDto;
import com.syrizo.scrm.chat.dto.conversation.WeworkRoomSearchRespDto;
import com.syrizo.scrm.chat.dto.message.MessageDetailReqDto;
import com.syrizo.scrm.chat.dto.message.MessageReqDto;
import com.syrizo.scrm.chat.service.ConversationService;
import com.syrizo.scrm.chat.service.WeworkMessageService;
import com.syrizo.scrm.chat.service.WeworkUserChatConfigService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.MessageListRespDto;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.dto.TalkerMsgCountDto;
import com.syrizo.scrm.common.enums.IsDelete;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.MessageCommonService;
import com.syrizo.scrm.common.utils.ChatCommonUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkContactIdMapper;
import com.syrizo.scrm.dal.chat.dto.ConversationDto;
import com.syrizo.scrm.dal.chat.dto.ConversationListQueryParam;
import com.syrizo.scrm.dal.chat.entity.WeworkConversation;
import com.syrizo.scrm.dal.chat.mapper.WeworkConversationMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkChatroomDto;
import com.syrizo.scrm.dal.wework.dto.conversation.ConversionQueryParams;
import com.syrizo.scrm.dal.wework.dto.conversation.SelectedTagsDto;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.wework.chatroom.dto.request.UserChatroomQuery;
import com.syrizo.scrm.wework.chatroom.service.AgentChatRoomService;
import com.syrizo.scrm.wework.chatroom.service.ChatRoomService;
import com.syrizo.scrm.wework.contact.dto.ContactQueryDto;
import com.syrizo.scrm.wework.contact.service.ContactRelationService;
import com.syrizo.scrm.wework.contact.service.ContactService;
import com.syrizo.scrm.wework.corp.service.WeworkCorpService;
import com.syrizo.scrm.wework.weworkuser.service.AgentWeworkUserService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConversationServiceImpl implements ConversationService {

    private static final Logger log = LoggerFactory.getLogger(ConversationServiceImpl.class);

    @Autowired
    private WeworkConversationMapper weworkConversationMapper;
    @Resource
    private CustomerStageMapper customerStageMapper;

    /**
     * Supplies the set of member ids whose messages produce conversation rows; a message whose
     * parties are all outside this set changes nothing.
     */
    @Autowired
    private WeworkUserChatConfigService weworkUserChatConfigService;

    @Autowired
    private WeworkUserService weworkUserService;

    @Autowired
    private AgentWeworkUserService agentWeworkUserService;
    @Autowired
    private ContactService contactService;
    @Autowired
    private ChatRoomService chatRoomService;

    @Autowired
    private AgentChatRoomService agentChatRoomService;

    @Autowired
    private MessageCommonService messageCommonService;

    @Autowired
    private WeworkMessageService weworkMessageService;

    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;

    @Autowired
    private ContactRelationService contactRelationService;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;
    @Autowired
    private WeworkCorpService weworkCorpService;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    /**
     * Used only when the agent flag is 1, to map the talker ids of contact conversations to the id
     * returned in the response.
     */
    @Autowired
    private AgentDecryptWeworkContactIdMapper agentDecryptWeworkContactIdMapper;

    /**
     * Returns the agent flag used as useAgent across this class: 1 only when the business's corp
     * has isNewDkf equal to 1. A null or any other value gives 0.
     */
    private Integer queryNewDKF(Long bizId) {
        WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(bizId);
        return Objects.equals(weworkCorp.getIsNewDkf(), 1) ? 1 : 0;
    }

    @Override
    public void handleConversation(ChatMsg chatMsg) {
        log.info("handleConversation {}", chatMsg.getMsgId());
        // Only messages whose action is "send" create or refresh conversations; any other action
        // returns before anything is read.
        if (!"send".equals(chatMsg.getAction())) {
            return;
        }

        List<WeworkConversation> conversationList = getConversationFromMsg(chatMsg);
        // Empty when neither party of a one-to-one message, nor the sender or any listed group
        // member, is in the permitted set.
        if (CollectionUtils.isEmpty(conversationList)) {
            log.warn("conversationList empty {}", chatMsg.getMsgId());
            return;
        }

        List<ConversationDto> conversationDtos = conversationList.stream()
                .map(t -> new ConversationDto(t.getWeworkUserId(), t.getTalkerId()))
                .collect(Collectors.toList());
        // Loads the stored rows for all member/talker pairs in one query and keys them like
        // conversationKey; if two stored rows share a key, the later one wins.
        Map<String, WeworkConversation> existsConversationMap = weworkConversationMapper.queryExistsConversationBatch(chatMsg.getCorpId(), chatMsg.getBizId(), conversationDtos)
                .stream().collect(Collectors.toMap(this::conversationKey, Function.identity(), (u, v) -> v));

        List<WeworkConversation> updateList = Lists.newArrayList();
        List<WeworkConversation> insertList = Lists.newArrayList();
        // A matched row lends its id to the new row so batchUpdate overwrites it with the new
        // digest, time and message id; unmatched rows become inserts.
        for (WeworkConversation conversation : conversationList) {
            WeworkConversation existsConversation = existsConversationMap.get(conversationKey(conversation));
            if (Objects.nonNull(existsConversation)) {
                conversation.setId(existsConversation.getId());
                updateList.add(conversation);
            } else {
                insertList.add(conversation);
            }
        }


        if (CollectionUtils.isNotEmpty(insertList)) {
            // Inserts are ordered by member id, then talker id, and updates below by id ascending,
            // so every batch writes its rows in the same order.
            List<WeworkConversation> sortedList = insertList.stream()
                    .sorted(Comparator.comparing(WeworkConversation::getWeworkUserId).thenComparing(WeworkConversation::getTalkerId))
                    .collect(Collectors.toList());
            int count = weworkConversationMapper.batchInsert(sortedList);
            log.info("batchInsert:{}", count);
        }

        if (CollectionUtils.isNotEmpty(updateList)) {
            List<WeworkConversation> sortedList = updateList.stream()
                    .sorted(Comparator.comparing(WeworkConversation::getId))
                    .collect(Collectors.toList());
            int count = weworkConversationMapper.batchUpdate(sortedList);
            log.info("batchUpdate:{}", count);
        }
    }

    /**
     * Builds the lookup key as member id, underscore, talker id; for example member "u1" and
     * talker "c9" give "u1_c9".
     */
    private String conversationKey(WeworkConversation conversation) {
        return conversation.getWeworkUserId() + "_" + conversation.getTalkerId();
    }


    /**
     * Creates at most one row per permitted party. For a one-to-one message the talker of each row
     * is the other party; for a group message the talker is the room id and the member is the
     * sender or each permitted recipient.
     */
    private List<WeworkConversation> getConversationFromMsg(ChatMsg chatMsg) {
        Set<String> permitUserSet = weworkUserChatConfigService.getPermitUserList(chatMsg.getBizId());
        log.info("getConversationFromMsg permitUserSet: {}, bizId: {}",permitUserSet, chatMsg.getBizId());

        List<WeworkConversation> list = Lists.newArrayList();
        String weworkId;
        if (chatMsg.getTalkerType() == TalkerType.CONTACT.getValue()) {
            String senderId = chatMsg.getFrom();
            // One-to-one messages are read as having exactly one recipient, the first entry of
            // tolist, so tolist must not be empty here.
            String talkerId = chatMsg.getTolist().get(0);
            if (permitUserSet.contains(senderId)) {
                weworkId = chatMsg.getFrom();
                list.add(buildConversation(chatMsg.getBizId(), chatMsg, senderId, talkerId, weworkId));
            }

            // The recipient's copy uses the sender as talker. If both A and B are permitted and A
            // sends to B, the rows are (A, talker B, isSend 1) and (B, talker A, isSend 0).
            if (permitUserSet.contains(talkerId)) {
                weworkId = talkerId;
                list.add(buildConversation(chatMsg.getBizId(), chatMsg, senderId, senderId, weworkId));
            }
        } else {
            // The sender's own copy of a group message; recipients are added below only if they
            // are both permitted and listed in tolist.
            if (permitUserSet.contains(chatMsg.getFrom())) {
                list.add(buildConversation(chatMsg.getBizId(), chatMsg, chatMsg.getFrom(), chatMsg.getRoomId(), chatMsg.getFrom()));
            }
            Set<String> memberIds = Sets.newHashSet();
            if (CollectionUtils.isNotEmpty(chatMsg.getTolist())) {
                memberIds = new HashSet<>(chatMsg.getTolist());
            }
            // A null or empty tolist gives an empty intersection, so only the sender's row, if
            // any, is returned.
            Sets.SetView<String> view = Sets.intersection(permitUserSet, memberIds);
            if (CollectionUtils.isEmpty(view)) {
                return list;
            }
            for (String weworkUserId : view) {
                list.add(buildConversation(chatMsg.getBizId(), chatMsg, chatMsg.getFrom(), chatMsg.getRoomId(), weworkUserId));
            }
        }
        if (CollectionUtils.isEmpty(list)) {
            return list;
        }
        return list;
    }

    /**
     * Fills a row from the message. The bizId comes from the caller while corpId, type and message
     * id come from the message; digestUser records who sent the last message whatever member owns
     * the row.
     */
    private WeworkConversation buildConversation(Long bizId, ChatMsg chatMsg, String senderId, String talkerId, String weworkId) {
        WeworkConversation conversation = new WeworkConversation();
        conversation.setBizId(bizId);
        conversation.setCorpId(chatMsg.getCorpId());
        conversation.setDigestUser(senderId);
        conversation.setDigest(getDigest(chatMsg));
        conversation.setCreateTime(new Date());
        conversation.setIsDeleted(IsDelete.NOT_DELETED.getDelStatus());
        // msgTime is passed to the Date constructor, so it is taken as milliseconds since the
        // epoch; create and update times are the time of processing.
        conversation.setLastMsgTime(new Date(chatMsg.getMsgTime()));
        conversation.setMsgId(chatMsg.getMsgId());
        conversation.setMsgType(chatMsg.getMsgType());
        conversation.setTalkerType(chatMsg.getTalkerType());
        conversation.setExternalType(chatMsg.getExternalContact() ? 1 : 0);
        conversation.setTalkerId(talkerId);
        conversation.setUpdateTime(new Date());
        conversation.setWeworkUserId(weworkId);
        // isSend is 1 only on the sender's own row, where the member id equals the sender id, and
        // 0 on every recipient row.
        conversation.setIsSend(weworkId.equals(senderId) ? 1 : 0);
        return conversation;
    }

    /**
     * Delegates to convertToDigest with no other processing.
     */
    private String getDigest(ChatMsg chatMsg) {
        return convertToDigest(chatMsg);
    }

    /**
     * Maps the message type to the short preview stored as the row's digest: text keeps its own
     * content, every other type gets a fixed bracketed label.
     */
    private String convertToDigest(ChatMsg chatMsg) {
        String digestStr;
        switch (ChatMsgType.getType(chatMsg.getMsgType())) {
            case TEXT:
                // abbreviate keeps at most 20 characters, ending with "..." when it cuts: a
                // 25-character text becomes its first 17 characters plus "...". Shorter text is
                // kept as is.
                digestStr = StringUtils.abbreviate(chatMsg.getText().getContent(), 20);
                break;
            case AGREE:
                digestStr = "[同意]";
                break;
            case DISAGREE:
                digestStr = "[不同意]";
                break;
            case CALENDAR:
                digestStr = "[日程]";
                break;
            case CARD:
                // A card whose corp name equals this fixed literal gets the personal card label; a
                // card with any other corp name gets the corp card label.
                if ("微信".equals(chatMsg.getCard().getCorpName())) {
                    digestStr = "[个人名片]";
                } else {
                    digestStr = "[企业微信名片]";
                }
                break;
            case COLLECT:
                digestStr = "[填表]";
                break;
            case CHATRECORD:
                digestStr = "[会话记录]";
                break;
            case DOCMSG:
                digestStr = "[在线文档]";
                break;
            case EMOTION:
                digestStr = "[动图]";
                break;
            case EXTERNAL_REDPACKET:
            // Both red packet types share one label.
            case REDPACKET:
                digestStr = "[红包]";
                break;
            case FILE:
                digestStr = "[文件]";
                break;
            case IMAGE:
                digestStr = "[图片]";
                break;
            case LINK:
                digestStr = "[链接卡片]";
                break;
            case LOCATION:
                digestStr = "[定位]";
                break;
            case MARKDOWN:
                digestStr = "[markdown]";
                break;
            case MEETING:
                digestStr = "[会议]";
                break;
            case MEETING_VOICE_CALL:
                digestStr = "[音频存档消息]";
                break;
            case MIXED:
                digestStr = "[混合消息]";
                break;
            case REVOKE:
                digestStr = "[撤回消息]";
                break;
            case VIDEO:
                digestStr = "[视频]";
                break;
            case VOICE:
                digestStr = "[语音]";
                break;
            case VOIP_DOC_SHARE:
                digestStr = "[音频共享文档]";
                break;
            case TODO:
                digestStr = "[待办消息]";
                break;
            case VOTE:
                digestStr = "[投票]";
                break;
            case WEAPP:
                digestStr = "[小程序]";
                break;
            case NEWS:
                digestStr = "[图文消息]";
                break;
            case SPHFEED:
                digestStr = "[视频号消息]";
                break;
            case VOIPTEXT:
                digestStr = "[音视频通话]";
                break;
            case QYDISKFILE:
                digestStr = "[微盘文件]";
                break;
            // Any type without its own case, including types added to the enum later, gets the
            // generic unknown-type label.
            default:
                digestStr = "[未知类型消息]";
        }
        return digestStr;
    }

    @Override
    public List<ConversationRespDto> getConversationList(ConversionQueryParams req, CurrentUserInfo currentUserInfo) {
        log.info("getConversationList req:{}", JSON.toJSONString(req));
        req.validate();
        // Tag and stage filters do not apply to talker type 2
        if ((CollectionUtils.isNotEmpty(req.getSelectedTags()) || req.getStageId() != null) && Objects.equals(req.getTalkerType(), 2)) {
            return Lists.newArrayList();
        }
        // Reads the id from req before it is overwritten below; this form is used later to load
        // the current member's own user record.
        String encodeWeworkUserId = weworkUserService.getWeworkUserIdByNum(req.getWeworkUserId());
        Long bizId = LoginUtils.getCurrentUserBizId();
        Integer useAgent = queryNewDKF(bizId);
//        加密解析
        String weworkUserId = weworkUserService.getDecryptWeworkUserId(req.getWeworkUserId());
        req.setWeworkUserId(weworkUserId);
        List<String> matchedContactIds = filterSelectedTagGroup(req, currentUserInfo, useAgent);
        ConversationListQueryParam param = new ConversationListQueryParam();
        param.setPageDto(req.getPageDto());
        param.setStageId(req.getStageId());
        param.setBizId(currentUserInfo.getBizId());
        param.setTalkerType(req.getTalkerType());
        param.setUseAgent(useAgent);
        param.setWeworkUserId(weworkUserId);
        param.setContactIds(matchedContactIds);
        // matchedContactIds is empty both when no tags were chosen and when no contact matched;
        // this flag, set only when tags were chosen, is what tells the two cases apart in the
        // query parameters.
        if (CollectionUtils.isNotEmpty(req.getSelectedTags())) {
            param.setCheckContactIds(1);
        }
        // An unknown stage id leaves stageType null while stageId stays set.
        if (req.getStageId()!=null){
            CustomerStage customerStage = customerStageMapper.queryStageByPrimaryKey(req.getStageId());
            if (customerStage!=null){
                param.setStageType(customerStage.getType());
            }
        }

        // The total is counted first and stored in the page before the list is read; a count of 0
        // returns an empty list without running the list query.
        int count = weworkConversationMapper.queryListCountByWeworkUserId(param);
        req.getPageDto().setCount(count);
        if (0 == count) {
            return Collections.emptyList();
        }


        List<WeworkConversation> wechatConversationList = weworkConversationMapper.queryListByWeworkUserId(param);

        // Distinct talker ids of contact rows; they are looked up both as external contacts and as
        // internal users, because a one-to-one talker can be either.
        List<String> contactIds = wechatConversationList.stream()
                .filter(t -> t.getTalkerType() == TalkerType.CONTACT.getValue())
                .map(WeworkConversation::getTalkerId)
                .distinct()
                .collect(Collectors.toList());

        ContactQueryDto queryDto = new ContactQueryDto();
        queryDto.setContactIds(contactIds);
        queryDto.setWeworkUserId(weworkUserId);
        queryDto.setBizId(currentUserInfo.getBizId());
        queryDto.setUseAgent(useAgent);

        List<UserContactInfo> contactInfos = contactRelationService.queryContactInfo(queryDto);
        Map<String, UserContactInfo> contactMap = contactInfos
                .stream().collect(Collectors.toMap(UserContactInfo::getContactId, Function.identity(), (u, v) -> v));

        Map<String, WeworkUser> internalTalkerMap = weworkUserService.queryUserByWeworkUserIds(currentUserInfo.getBizId(), contactIds, useAgent, currentUserInfo.getCorpId());

        // Room talker ids go to a separate chatroom lookup that uses the corp id decrypted for the
        // current agent mode.
        List<String> roomIds = wechatConversationList.stream()
                .filter(t -> t.getTalkerType() == TalkerType.CHATROOM.getValue())
                .map(WeworkConversation::getTalkerId)
                .collect(Collectors.toList());

        UserChatroomQuery userChatroomQuery = new UserChatroomQuery();
        userChatroomQuery.setChatroomIds(roomIds);
        userChatroomQuery.setWeworkUserId(weworkUserId);
        userChatroomQuery.setBizId(currentUserInfo.getBizId());
        userChatroomQuery.setUseAgent(useAgent);
        String decryptCorpId = weworkCorpService.getDecryptCorpId(currentUserInfo.getCorpId(), useAgent, bizId);
        userChatroomQuery.setCorpId(decryptCorpId);
        List<WeworkChatroomDto> chatroomDtos = chatRoomService.queryUserChatroom(userChatroomQuery);

        Map<String, WeworkChatroomDto> chatRoomMap = chatroomDtos
                .stream().collect(Collectors.toMap(WeworkChatroomDto::getWeworkRoomId, Function.identity(), (u, v) -> v));
        // The current member's own record, loaded by the id as it came in; it serves the agent
        // relation lookup and the case where the member is the last sender.
        WeworkUser weworkUser = weworkUserService.selectByWeworkUserId(currentUserInfo.getCorpId(), currentUserInfo.getBizId(), encodeWeworkUserId);

        List<ConversationRespDto> result = Lists.newArrayListWithExpectedSize(wechatConversationList.size());
        Map<String, String> contactIdMap = Maps.newHashMap();
        Map<String, WeworkContactRelation> groupByContactId = Maps.newHashMap();
        // In agent mode contactIdMap maps the stored talker ids of this page to the id returned as
        // talkerId, and the member's relations to those mapped ids are loaded to supply deleted
        // and zombie-fan flags.
        if (useAgent == 1) {
            contactIdMap = agentDecryptWeworkContactIdMapper.queryByDecryptContactIds(bizId, contactIds);
            Collection<String> values = contactIdMap.values();
            if (Objects.nonNull(weworkUser)) {
                List<WeworkContactRelation> weworkContactRelations = weworkContactRelationMapper.selectByCorpIdAndContactIdsAndWeworkUserIds(LoginUtils.getCurrentUserCorpId(), values, Lists.newArrayList(weworkUser.getWeworkUserId()));
                // toMap has no merge function here, so two relations with the same contact id make
                // it throw IllegalStateException.
                groupByContactId = weworkContactRelations.stream().collect(Collectors.toMap(WeworkContactRelation::getContactId, Function.identity()));
            }
        }
        for (WeworkConversation conversation : wechatConversationList) {
            ConversationRespDto dto = new ConversationRespDto();

            dto.setLastMsgDigest(conversation.getDigest());
            dto.setLastMsgSendTime(conversation.getLastMsgTime());
            dto.setTalkerId(conversation.getTalkerId());
            // Outside agent mode talkerId is the stored id; in agent mode it is the mapped id,
            // falling back to the stored one when no mapping exists.
            if (useAgent == 1) {
                dto.setTalkerId(contactIdMap.getOrDefault(conversation.getTalkerId(), conversation.getTalkerId()));
            }
            dto.setTalkerType(conversation.getTalkerType());
            dto.setIsTop(conversation.getIsTop());
            dto.setExternalType(conversation.getExternalType());

            // The dto is added before it is filled; later setters still show in the result because
            // the list holds the same object.
            result.add(dto);
            if (conversation.getTalkerType() == TalkerType.CONTACT.getValue()) {

                // Lookups use the stored talker id, not the mapped one, because contactMap and
                // internalTalkerMap were keyed by those ids.
                UserContactInfo contact = contactMap.get(conversation.getTalkerId());
                if (!Objects.isNull(contact)) {

                    dto.setConversationId(ChatMsg.getConversationId(null, weworkUserId, conversation.getTalkerId()));
                    dto.setTalkerName(contact.getOriginName());
                    dto.setType(contact.getExternalType());
                    dto.setCorpName(contact.getCorpName());
                    dto.setAvatar(contact.getAvatar());
                    dto.setIsDeleted(contact.getIsDeleted());
                    dto.setIsZombieFans(contact.getIsZombieFans());
                    dto.setTalkerRemark(contact.getRemark());
                } else {
                    WeworkUser weworkUser1 = internalTalkerMap.get(conversation.getTalkerId());
                    if (!Objects.isNull(weworkUser1)) {
                        String conversationId;
                        // In agent mode the conversation id is built from the stored talker id,
                        // otherwise from the colleague's own user id; type 2 marks an internal
                        // colleague.
                        if (YnEnum.YES.getValue().equals(useAgent)) {
                            conversationId = ChatMsg.getConversationId(null, weworkUserId, conversation.getTalkerId());
                        } else {
                            conversationId = ChatMsg.getConversationId(null, weworkUserId, weworkUser1.getWeworkUserId());
                        }
                        dto.setConversationId(conversationId);
                        dto.setTalkerName(weworkUser1.getName());
                        dto.setType(2);
                        dto.setCorpFullName(null);
                        dto.setCorpName(null);
                        dto.setAvatar(weworkUser1.getAvatar());
                    } else {
                        // A talker found in neither lookup still gets a conversation id, so the
                        // row stays usable without a name or avatar.
                        dto.setConversationId(ChatMsg.getConversationId(null, weworkUserId, conversation.getTalkerId()));
                        log.info("not found talkerId={}", conversation.getTalkerId());
                    }
                }
                // Relation flags override the contact's deleted and zombie-fan values. They are
                // matched by dto.getTalkerId(), the mapped id, which is what the relations were
                // loaded by.
                if (MapUtils.isNotEmpty(groupByContactId)) {
                    WeworkContactRelation contactRelation = groupByContactId.get(dto.getTalkerId());
                    if (Objects.nonNull(contactRelation)) {
                        dto.setIsDeleted(contactRelation.getIsDeleted());
                        dto.setIsZombieFans(contactRelation.getIsZombieFans());
                    }
                }
            } else {

                // An unknown room falls back to an empty dto, so name, level and dismiss flags
                // stay null while the row is still returned.
                WeworkChatroomDto chatroomDto = chatRoomMap.getOrDefault(conversation.getTalkerId(), new WeworkChatroomDto());
                dto.setTalkerName(chatroomDto.getName());
                // For rooms the conversation id is the room id itself.
                dto.setConversationId(conversation.getTalkerId());
                dto.setIsLevel(chatroomDto.getIsLevel());
                dto.setIsDismiss(chatroomDto.getIsDismiss());
            }

            // The sender name order is: external contact remark, then internal user name, then the
            // current member's own name. The first two maps hold only this page's contact talker
            // ids, so in a group an unlisted sender gets a name only when it is the current
            // member.
            if (conversation.getDigestUser() == null) {
                continue;
            }
            UserContactInfo sender = contactMap.get(conversation.getDigestUser());
            WeworkUser digestUser = internalTalkerMap.get(conversation.getDigestUser());
            if (Objects.nonNull(sender)) {
                dto.setSenderName(sender.getRemark());
            } else if (Objects.nonNull(digestUser)) {
                dto.setSenderName(digestUser.getName());
            } else if (weworkUser != null && conversation.getDigestUser().equals(weworkUserId)) {
                dto.setSenderName(weworkUser.getName());
            }
        }

        return result;
    }

    /**
     * Returns the contact ids matching the chosen tags, or an empty list when the talker type is a
     * room, when no tags are chosen, or when the chosen groups hold no tag ids.
     */
    private List<String> filterSelectedTagGroup(ConversionQueryParams req, CurrentUserInfo currentUserInfo, Integer useAgent) {
        List<String> contactIds = Lists.newArrayList();
        if ((Objects.isNull(req.getTalkerType()) || req.getTalkerType() == TalkerType.CONTACT.getValue())
                && CollectionUtils.isNotEmpty(req.getSelectedTags())) {
            List<TagGroupPair> groupPairs = Lists.newArrayList();
            // Flattens groups into (tag, group) pairs: group g1 with tags t1 and t2 plus group g2
            // with t3 give three pairs for one query.
            for (SelectedTagsDto selectedTag : req.getSelectedTags()) {
                for (String tagId : selectedTag.getTagIds()) {
                    TagGroupPair item = new TagGroupPair();
                    item.setTagId(tagId);
                    item.setGroupId(selectedTag.getTagGroupId());
                    groupPairs.add(item);
                }
            }
            if (CollectionUtils.isNotEmpty(groupPairs)) {
                contactIds = weworkContactTagMapper.queryMatchedContactIdByGroupAndTag(useAgent, currentUserInfo.getBizId(), currentUserInfo.getCorpId(), req.getWeworkUserId(), groupPairs);
            }
        }
        return contactIds;
    }

    @Override
    public ConversationSearchRespDto conversationSearch(String weworkUserId, String query, Integer type, Integer querySize) {
        log.info("conversationSearch with weworkUserId={},query={},type={},querySize={}", weworkUserId, query, type, querySize);
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "成员ID为空");
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "用户信息为空");
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Integer useAgent = queryNewDKF(bizId);
        StopWatchDto timer = new StopWatchDto("conversationSearch", true, log);

        Set<String> contactIds = Sets.newHashSet();
        Set<String> chatroomIds = Sets.newHashSet();

        Map<String, WeworkConversation> talkerId2ConversationMap = Maps.newHashMap();

        List<ContactSearchRespDto> contactList = Lists.newArrayList();
        //联系人
        if (type == null || type == 0 || type == 1) {
            contactList = queryContact(useAgent, weworkUserId, query, bizId, timer, contactIds);
        }

        Map<String, String> contactIdMap = Maps.newHashMap();
        // Runs after queryContact because it needs the contact ids that call collected.
        if (useAgent == 1) {
            contactIdMap = agentDecryptWeworkContactIdMapper.queryByDecryptContactIds(bizId, Lists.newArrayList(contactIds));
        }

        List<WeworkRoomSearchRespDto> chatRoomList = Lists.newArrayList();
        //群聊
        if (type == null || type == 0 || type == 2) {
            QueryChatroomReq req = new QueryChatroomReq();
            req.setTalkerId2ConversationMap(talkerId2ConversationMap);
            req.setBizId(bizId);
            req.setQuery(query);
            req.setUseAgent(useAgent);
            req.setWeworkUserId(weworkUserId);
            req.setTimer(timer);
            req.setCorpId(corpId);
            chatRoomList = queryChatroom(req, chatroomIds);
        }

        //聊天记录

        List<MessageSearchRespDto> messageList = queryMessageHistory(useAgent, weworkUserId, query, bizId, timer, contactIds, chatroomIds, talkerId2ConversationMap, corpId, querySize);

        //填充最近一条消息
        for (ContactSearchRespDto item : contactList) {

            // talkerId2ConversationMap is filled only inside queryMessageHistory, so last-message
            // fields are copied here, after it returns. In agent mode a contact's talkerId is
            // mapped only when a conversation was found.
            WeworkConversation weworkConversation = talkerId2ConversationMap.get(item.getTalkerId());
            if (!Objects.isNull(weworkConversation)) {
                item.setLastMsgDigest(weworkConversation.getDigest());
                item.setLastMsgSendTime(weworkConversation.getLastMsgTime());
                item.setExternalType(weworkConversation.getExternalType());
                if (useAgent == 1) {
                    item.setTalkerId(contactIdMap.getOrDefault(weworkConversation.getTalkerId(), weworkConversation.getTalkerId()));
                }
            }
        }
        for (WeworkRoomSearchRespDto item : chatRoomList) {

            WeworkConversation weworkConversation = talkerId2ConversationMap.get(item.getTalkerId());
            if (!Objects.isNull(weworkConversation)) {
                item.setLastMsgDigest(weworkConversation.getDigest());
                item.setLastMsgSendTime(weworkConversation.getLastMsgTime());
                item.setExternalType(weworkConversation.getExternalType());
            }
        }

        // Each list may be empty; an unrequested type or a blank query gives an empty list, not
        // null.
        ConversationSearchRespDto result = new ConversationSearchRespDto();
        result.setContactList(contactList);
        result.setWeworkRoomList(chatRoomList);
        result.setMessageList(messageList);

        // The timer covers only the spans started and stopped inside this call and its helpers.
        timer.stop();
        timer.print();
        return result;
    }

    /**
     * Searches the member's chatrooms by name, builds one result per room and adds every room id
     * to chatroomIds for the message step.
     */
    private List<WeworkRoomSearchRespDto> queryChatroom(QueryChatroomReq param, Set<String> chatroomIds) {
        param.getTimer().start("queryListByWeworkUserIdNameQuery-weworkRoom");

        UserChatroomQuery req = new UserChatroomQuery();
        req.setQuery(param.getQuery());
        req.setBizId(param.getBizId());
        req.setCorpId(param.getCorpId());
        req.setWeworkUserId(param.getWeworkUserId());
        req.setUseAgent(param.getUseAgent());
        List<WeworkChatroomDto> weworkChatroomDtos = chatRoomService.queryUserChatroom(req);
        param.getTimer().stop();

        List<WeworkRoomSearchRespDto> chatRoomList = Lists.newArrayListWithExpectedSize(weworkChatroomDtos.size());
        for (WeworkChatroomDto weworkChatRoom : weworkChatroomDtos) {
            WeworkRoomSearchRespDto wechatChatRoomSearchRespDto = new WeworkRoomSearchRespDto();
            wechatChatRoomSearchRespDto.from(weworkChatRoom, param.getQuery());

            // The map has no entries yet when this runs from conversationSearch, so externalType
            // here stays unset until the later fill loop.
            WeworkConversation weworkConversation = param.getTalkerId2ConversationMap().get(weworkChatRoom.getWeworkRoomId());
            if (Objects.nonNull(weworkConversation)) {
                wechatChatRoomSearchRespDto.setExternalType(weworkConversation.getExternalType());
            }
            chatRoomList.add(wechatChatRoomSearchRespDto);
            chatroomIds.add(weworkChatRoom.getWeworkRoomId());
        }
        return chatRoomList;
    }

    /**
     * Searches the member's contacts by query, builds one result per contact with a conversation
     * id for this member, and adds each contact id to contactIds.
     */
    private List<ContactSearchRespDto> queryContact(Integer useAgent, String weworkUserId, String query, Long bizId, StopWatchDto timer, Set<String> contactIds) {
        timer.start("queryByWeworkUserIdNameQuery-contact");
        ContactQueryDto queryDto = new ContactQueryDto();
        queryDto.setQuery(query);
        queryDto.setBizId(bizId);
        queryDto.setWeworkUserId(weworkUserId);
        queryDto.setUseAgent(useAgent);
        List<UserContactInfo> userContactInfos = contactRelationService.queryContactInfo(queryDto);
        timer.stop();

        List<ContactSearchRespDto> contactList = Lists.newArrayListWithExpectedSize(userContactInfos.size());
        for (UserContactInfo contact : userContactInfos) {
            ContactSearchRespDto wechatContactSearchRespDto = new ContactSearchRespDto();
            wechatContactSearchRespDto.from(contact, query);

            contactIds.add(contact.getContactId());

            String conversationId = ChatMsg.getConversationId(null, weworkUserId, contact.getContactId());
            wechatContactSearchRespDto.setConversationId(conversationId);
            contactList.add(wechatContactSearchRespDto);
        }
        return contactList;
    }


    /**
     * Counts messages matching the query per conversation, in the order the service returns them,
     * and builds one result per conversation with its name, avatar and last message. It also loads
     * every known conversation of the found talkers into talkId2ConversationMap for the caller.
     */
    private List<MessageSearchRespDto> queryMessageHistory(Integer useAgent, String weworkUserId, String query, Long bizId, StopWatchDto timer, Set<String> contactIds, Set<String> chatroomIds, Map<String, WeworkConversation> talkId2ConversationMap, String corpId, Integer querySize) {
        timer.start("聊天记录匹配条数");

        List<TalkerMsgCountDto> talkerMsgCountDtos = Lists.newArrayList();
        // A blank query skips the count search, so no message results are built, but the
        // conversation lookup below still runs for the ids from the name searches.
        if (StringUtils.isNotBlank(query)) {
            talkerMsgCountDtos = messageCommonService.queryTalkerCountByWechatIdMessageQuery(weworkUserId, query, querySize);
        }
        // LinkedHashMap keeps the service's order for the final list; if a conversation id
        // repeats, the later count wins.
        LinkedHashMap<String, Integer> talkerIdCountMap = talkerMsgCountDtos
                .stream()
                .collect(Collectors.toMap(TalkerMsgCountDto::getTalkerId, TalkerMsgCountDto::getCount, (k1, k2) -> k2, LinkedHashMap::new));
        timer.stop();


        timer.start("群的昵称");

        // Count keys are conversation ids, and the talker type is read from the id itself; room
        // conversation ids are used directly as room ids for the name lookup.
        Set<String> talkerChatRoomIds = talkerIdCountMap.keySet().stream().filter(k -> ChatMsg.getTalkerTypeByConversationId(k) == TalkerType.CHATROOM.getValue()).collect(Collectors.toSet());
        Map<String, String> weworkRoomIdNickNameMap;
        if (Objects.equals(1, useAgent)) {
            weworkRoomIdNickNameMap = agentChatRoomService.selectRoomList(bizId, Lists.newArrayList(talkerChatRoomIds)).stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, WeworkChatRoom::getName, (u, v) -> v));
        } else {
            weworkRoomIdNickNameMap = chatRoomService.selectRoomList(null, bizId, Lists.newArrayList(talkerChatRoomIds)).stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, WeworkChatRoom::getName, (u, v) -> v));
        }
        timer.stop();


        timer.start("联系人的昵称");
        // One-to-one conversation ids are reduced to the other party's id relative to this member
        // before the contact and internal user lookups.
        Set<String> talkerContactIds = talkerIdCountMap.keySet().stream().filter(k -> ChatMsg.getTalkerTypeByConversationId(k) == TalkerType.CONTACT.getValue()).map(a -> ChatCommonUtil.getTalkerId(a, weworkUserId)).collect(Collectors.toSet());


        Map<String, WeworkUser> internalTalkerMap = weworkUserService.queryUserByWeworkUserIds(bizId, talkerContactIds, useAgent, corpId);
        // The union of talkers from the message search and both name searches, so a single
        // conversation query serves both the message results and the caller's map.
        Set<String> allTalkers = Sets.newHashSet();
        allTalkers.addAll(talkerChatRoomIds);
        allTalkers.addAll(talkerContactIds);
        allTalkers.addAll(contactIds);
        allTalkers.addAll(chatroomIds);
        ConversationListQueryParam param = new ConversationListQueryParam();
        param.setWeworkUserId(weworkUserId);
        // No page is set, so this query is not limited to one page.
        param.setPageDto(null);
        param.setContactIds(Lists.newArrayList(allTalkers));
        param.setBizId(bizId);
        param.setUseAgent(useAgent);
        List<WeworkConversation> conversationList = weworkConversationMapper.queryListByWeworkUserId(param);
        if (CollectionUtils.isNotEmpty(conversationList)) {
            // Rows are keyed by talker id and merged into the caller's map; toMap without a merge
            // function throws IllegalStateException if two rows share a talker id.
            Map<String, WeworkConversation> talkId2Conversation = conversationList.stream().collect(Collectors.toMap(WeworkConversation::getTalkerId, a -> a));
            talkId2ConversationMap.putAll(talkId2Conversation);
        }
        // Rekeys the same rows by conversation id, built the same way as the count keys, so each
        // count entry can find its last message.
        Map<String, WeworkConversation> conversationMap = conversationList.stream().collect(Collectors.toMap(a -> {
            String conversationId;
            if (a.getTalkerType() == TalkerType.CHATROOM.getValue()) {
                conversationId = ChatMsg.getConversationId(a.getTalkerId(), null, null);
            } else {
                conversationId = ChatMsg.getConversationId(null, a.getWeworkUserId(), a.getTalkerId());
            }
            return conversationId;
        }, a -> a));
        // External contacts of the member for the one-to-one talkers, used before internal users
        // when naming a result.
        Map<String, WeworkContact> contactMap = contactService.selectContactList(useAgent, bizId, weworkUserId, Lists.newArrayList(talkerContactIds)).stream()
                .collect(Collectors.toMap(WeworkContact::getContactId, Function.identity(), (u, v) -> v));


        timer.stop();

        timer.start("fillResult");

        List<MessageSearchRespDto> messageList = Lists.newArrayList();
        // Results follow the count order; conversations without a stored row still appear, without
        // digest or time.
        for (Map.Entry<String, Integer> entry : talkerIdCountMap.entrySet()) {
            String conversationId = entry.getKey();

            MessageSearchRespDto messageSearchRespDto = new MessageSearchRespDto();
            messageSearchRespDto.setConversationId(conversationId);
            messageSearchRespDto.setMatchCount(entry.getValue());

            WeworkConversation weworkConversation = conversationMap.get(conversationId);
            if (!Objects.isNull(weworkConversation)) {
                messageSearchRespDto.setLastMsgDigest(weworkConversation.getDigest());
                messageSearchRespDto.setLastMsgSendTime(weworkConversation.getLastMsgTime());
                messageSearchRespDto.setExternalType(weworkConversation.getExternalType());
            }
            if (ChatMsg.getTalkerTypeByConversationId(conversationId) == TalkerType.CHATROOM.getValue()) {
                messageSearchRespDto.setTalkerName(weworkRoomIdNickNameMap.get(conversationId));
                messageSearchRespDto.setTalkerType(TalkerType.CHATROOM.getValue());
            } else {
                String talkerId = ChatCommonUtil.getTalkerId(conversationId, weworkUserId);
                // A one-to-one id from which no talker id can be read is dropped from the results.
                if (StringUtils.isBlank(talkerId)) {
                    continue;
                }
                messageSearchRespDto.setTalkerType(TalkerType.CONTACT.getValue());
                // An external contact supplies name and avatar; otherwise an internal user
                // supplies name, alias as remark and avatar; otherwise only the count and ids are
                // returned.
                WeworkContact contact = contactMap.get(talkerId);
                if (!Objects.isNull(contact)) {
                    messageSearchRespDto.setTalkerName(contact.getName());
                    messageSearchRespDto.setAvatar(contact.getAvatar());
                } else {
                    WeworkUser weworkUser = internalTalkerMap.get(talkerId);
                    if (!Objects.isNull(weworkUser)) {
                        messageSearchRespDto.setTalkerName(weworkUser.getName());
                        messageSearchRespDto.setTalkerRemark(weworkUser.getAlias());
                        messageSearchRespDto.setAvatar(weworkUser.getAvatar());
                    } else {
                        log.info("not exist talkId={}", talkerId);
                    }
                }
            }
            messageList.add(messageSearchRespDto);
        }
        return messageList;
    }

    @Override
    public MessageListRespDto conversationSearchMessageDetail(MessageDetailReqDto req) {
        log.info("conversationSearchMessageDetail req:{}", JSON.toJSONString(req));
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getConversationId()), "conversationId不能为空");
        // A missing type defaults to 0, and a missing page gets a fresh PageDto with its own
        // default page number and size.
        if (req.getType() == null) {
            req.setType(0);
        }
        if (null == req.getPageDto()) {
            req.setPageDto(new PageDto());
        }

        PageDto pageDto = req.getPageDto();
        if (pageDto == null) {
            pageDto = new PageDto();
            pageDto.setPageNum(1);
            pageDto.setPageSize(20);
        }

        StopWatchDto timer = new StopWatchDto("conversationSearchMessageDetail", true, log);
        String corpId = LoginUtils.getCurrentUserCorpId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        // The corp id is decrypted with no agent flag or business id, unlike the list and search
        // paths.
        String decryptCorpId = weworkCorpService.getDecryptCorpId(corpId, null, null);
        timer.start("queryPageList");
        Pair<List<ChatMsg>, Long> pair = messageCommonService.queryPageList(req.getConversationId(), req.getQuery(), req.getType(), pageDto.getOffset(), pageDto.getPageSize(), decryptCorpId);
        List<ChatMsg> messageList = pair.getLeft();
        // The total comes back as a Long and is narrowed to int for the page count.
        pageDto.setCount(pair.getRight().intValue());
        timer.stop();

        timer.start("getWechatMessageListRespDto");

        MessageReqDto reqDto = new MessageReqDto();
        reqDto.setConversationId(req.getConversationId());
        reqDto.setWeworkUserId(req.getWeworkUserId());
        reqDto.setTalkerId(req.getTalkerId());
        reqDto.setMessageList(messageList);
        // The page is handed over with ascOrder false, so the builder does not treat it as
        // ascending.
        reqDto.setAscOrder(false);
        reqDto.setBizId(bizId);
        reqDto.setCorpId(corpId);
        MessageListRespDto result = weworkMessageService.getMessageListRespDto(reqDto);

        timer.stop();

        timer.print();
        return result;
    }

}
