/*
 * Checks chat messages and contact-deletion events against each corp's sensitive-word and behavior
 * rules, stores each hit as a log document in Elasticsearch, and tells the configured people about
 * it. handleMessage passes recalls to the delay queue, sends text to sensitive-word matching, and
 * sends red-packet and card messages to behavior logging. The two deletion handlers queue their
 * work on one background thread. Every path builds a QualityCheckLogEs, stores it through save,
 * may raise the employee's statistics, and then calls notification. notification either messages
 * recipients at once or flags the stored log; batchNotification later groups flagged logs and
 * sends them once each rule's wait time has passed, keeping the last send time in Redis.
 */
package com.syrizo.scrm.chat.service.impl;

import cn.mirevo.wework.sdk.callback.corp.external.DelExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.DelFollowUser;
import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.enums.ChatMsgType;
import cn.mirevo.wework.sdk.enums.TalkerType;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.chat.check.CorpWordTree;
import com.syrizo.scrm.chat.check.MatchedResult;
import com.syrizo.scrm.chat.check.MatchedType;
import com.syrizo.scrm.chat.check.MatchedWord;
import com.syrizo.scrm.chat.service.CacheService;
import com.syrizo.scrm.chat.service.ChatMsgDelayQueueManager;
import com.syrizo.scrm.chat.service.QualityCheckEsService;
import com.syrizo.scrm.common.enums.QualityBehaviorType;
import com.syrizo.scrm.common.enums.QualityCheckType;
import com.syrizo.scrm.common.enums.QualitySenderType;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkContactIdMapper;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkUserIdMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkConversation;
import com.syrizo.scrm.dal.chat.mapper.WeworkConversationMapper;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckBehaviorSetting;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckLogEs;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckNotification;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckTriggerLogEs;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWordEs;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckBehaviorSettingMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckNotificationMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckNotificationScopeMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordGroupMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkNumPair;
import com.syrizo.scrm.dal.wework.dto.WeworkContactRelationDto;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUserStatisticsRecord;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserStatisticsRecordMapper;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.wework.insight.service.WeworkInsightService;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class QualityCheckEsServiceImpl implements QualityCheckEsService {

    private static final Logger log = LoggerFactory.getLogger(QualityCheckEsServiceImpl.class);

    /**
     * Index with one log document per checked message or deletion event. The document id is the
     * msgId for message logs and a generated id for deletion logs. save, getByMsgId, updateRevoke,
     * updateNotificationId, queryBatchNotify and updateBatchNotifyNo all use this index.
     */
    @Value("${scrm.elasticsearch.qualityCheckLogIndex}")
    private String index;

    /**
     * Index with one document per matched word of a log, keyed as built in
     * getQualityCheckTriggerGroupEs. save writes to it only for logs whose word list is not empty,
     * and updateBehaviorRevoke searches it by msgId.
     */
    @Value("${scrm.elasticsearch.qualityCheckTriggerLogIndex}")
    private String triggerIndex;

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Autowired
    private CorpWordTree corpWordTree;

    @Autowired
    private CacheService cacheService;

    @Resource
    private WeworkInsightService weworkInsightService;

    /**
     * Receives every message whose action is "recall", before any type filtering takes place.
     */
    @Autowired
    private ChatMsgDelayQueueManager delayQueueManager;

    /**
     * Source of the generated ids used for deletion logs, statistics record nums and batch
     * notification numbers.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private RemindService remindService;

    @Autowired
    private NodeService nodeService;

    @Resource
    private QualityCheckNotificationMapper notificationMapper;

    @Resource
    private QualityCheckNotificationScopeMapper notificationScopeMapper;

    @Resource
    private OrganizationMapper organizationMapper;

    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private QualityCheckBehaviorSettingMapper qualityCheckBehaviorSettingMapper;

    @Resource
    private QualityCheckWordGroupMapper qualityCheckWordGroupMapper;

    @Resource
    private WeworkConversationMapper weworkConversationMapper;

    @Resource
    private WeworkCorpMapper weworkCorpMapper;

    @Resource
    private AgentDecryptWeworkUserIdMapper agentDecryptWeworkUserIdMapper;

    @Resource
    private AgentDecryptWeworkContactIdMapper agentDecryptWeworkContactIdMapper;

    @Resource
    private WeworkUserStatisticsRecordMapper weworkUserStatisticsRecordMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Prefix of the per-notification Redis key that holds the last batch send time. batchNotify
     * reads the key and doBatchNotification writes it, and both build it as prefix +
     * "notificationNum:" + num, so the two places must stay identical.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    /**
     * Protocol and manager host joined into one base string, which starts every link in the
     * reminder and notification templates.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}")
    private String scrmManagerHost;

    /**
     * The only message types handleMessage checks; a "send" of any other type is logged and
     * dropped. Any new type added here also needs its own case in the switch of handleMessage, or
     * it passes the filter and nothing happens.
     */
    private static final Set<String> SENSITIVE_TYPES = Sets.newHashSet(
            ChatMsgType.TEXT.getValue(), ChatMsgType.CARD.getValue(),
            ChatMsgType.REDPACKET.getValue(), ChatMsgType.EXTERNAL_REDPACKET.getValue()
    );

    /**
     * A single worker thread, so deletion events from handleDelContact and handleDelByContact run
     * one at a time in the order they were submitted. Tasks that arrive while one is running wait
     * in the executor's queue.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    
    // 客户流失提醒模板
    private static final String REMIND_STR = "【客户流失提醒】\n [%s]删除了你的企业微信，请关注并及时跟进，避免客户流失\n\n>><a href=\"%s/clientSide?corpId=%s&contactId=%s\">查看客户详情</a>";

    /**
     * Placeholders in order: host, corpId, weworkUserId, conversationId and msgId. notification
     * fills the weworkUserId slot with the sender's user num, not the user id.
     */
    private static final String CONTEXT_FORMAT = ">><a href=\"%s/sessionContext?corpId=%s&weworkUserId=%s&conversationId=%s&msgId=%s\">查看上下文</a>";

    /**
     * Placeholders are host, corpId and contactId. notification appends this link only when it
     * receives a non-empty contactId, so group-chat notices have no customer link.
     */
    private static final String CONTACT_FORMAT = "   >><a href=\"%s/clientSide?corpId=%s&contactId=%s\">查看客户详情</a>";

    /**
     * Placeholders are the total record count, host, corpId and the batch number. The number is
     * the one doBatchNotification generates and also writes onto every record of the batch through
     * updateBatchNotifyNo, so the link finds exactly those records.
     */
    private static final String BATCH_NOTIFY_DETAILS = "共%s条违规记录， >><a href=\"%s/viloationNotice?corpId=%s&batchNo=%s\">查看详情</a>";

    /**
     * Entry point for each archived chat message. The steps run in this order: drop null, send
     * recalls to the delay queue, keep only "send" actions of the listed types, resolve the corp
     * by bizId, work out who sent the message, then switch on type. The sender direction and the
     * ids resolved here are written back onto chatMsg (EncryptCorpId, EncryptFormId and
     * EncryptToId). Every later method reads ids from those fields, so they must be set before any
     * check runs.
     */
    @Override
    public void handleMessage(ChatMsg chatMsg) {
        if (chatMsg == null) {
            return;
        }

        // The recall check comes before the type filter, so a recall of any message type reaches
        // the delay queue, which handles the revoke of any log already stored.
        if (chatMsg.getAction().equals("recall")) {
            delayQueueManager.dealRecallMsg(chatMsg);
            return;
        }

        // Stops everything that is not a "send" of a text, card, red-packet or external red-packet
        // message, and logs the msgId.
        if (!chatMsg.getAction().equals("send") || !SENSITIVE_TYPES.contains(chatMsg.getMsgType())) {
            log.info("不是关注的消息类型,msgId={}", chatMsg.getMsgId());
            return;
        }
        String from = chatMsg.getFrom();
        // Only the first recipient is used as the counterpart. In the employee branch it is looked
        // up as a contact id; in the contact branch it is looked up as the employee id.
        String to = chatMsg.getTolist().get(0);
        WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(chatMsg.getBizId());
        if (weworkCorp == null) {
            log.warn("WeworkCorp not found, corpId: {}", chatMsg.getBizId());
            return;
        }
        String corpId = weworkCorp.getCorpId();
        String weworkUserId;
        QualitySenderType senderType;
        // If `from` is found in the employee id mapping, the message counts as sent by an
        // employee. If it is not found, the sender is treated as a contact and the lookups of
        // `from` and `to` swap roles below.
        String testUserId = agentDecryptWeworkUserIdMapper.queryByDecryptUserId(chatMsg.getBizId(), from);
        if (StringUtils.isNotBlank(testUserId)) {
            weworkUserId = testUserId;
            senderType = QualitySenderType.WEWORK_USER;
            String contactId = agentDecryptWeworkContactIdMapper.queryByDecryptContactId(chatMsg.getBizId(), to);
            // For employee senders the employee becomes EncryptFormId and the contact EncryptToId.
            // The else branch swaps these, so EncryptFormId always holds the actual sender and
            // EncryptToId the receiver.
            chatMsg.setEncryptCorpId(corpId);
            chatMsg.setEncryptFormId(weworkUserId);
            chatMsg.setEncryptToId(contactId);
        } else {
            senderType = QualitySenderType.WEWORK_CONTACT;
            // Messages sent by a contact in a group chat end here, so contact-sent messages are
            // checked only in one-to-one chats.
            if (chatMsg.getTalkerType() == TalkerType.CHATROOM.getValue()) {
                log.info("忽略外部联系人在群聊的敏感词/敏感行为");
                return;
            }
            weworkUserId = agentDecryptWeworkUserIdMapper.queryByDecryptUserId(chatMsg.getBizId(), to);
            String contactId = agentDecryptWeworkContactIdMapper.queryByDecryptContactId(chatMsg.getBizId(), from);
            chatMsg.setEncryptCorpId(corpId);
            chatMsg.setEncryptFormId(contactId);
            chatMsg.setEncryptToId(weworkUserId);
        }

        // The user num always belongs to the employee side: the sender in the first branch, the
        // receiver in the second. buildBehaviorLog stops when it is blank; the text path continues
        // and stores it as it is.
        String weworkUserNum = cacheService.queryUserNum(corpId, weworkUserId);
        switch (ChatMsgType.getType(chatMsg.getMsgType())) {
            case TEXT:
                // Word groups are limited to departments, so a sender with no departments could
                // not match any group; the message is dropped here before matching starts.
                Set<Integer> departmentIds = cacheService.queryUserNode(corpId, weworkUserId);
                if (CollectionUtils.isEmpty(departmentIds)) {
                    log.info("未找到发送人所属部门,msgId={},from={}", chatMsg.getMsgId(), chatMsg.getFrom());
                    return;
                }
                matchSensitiveWord(chatMsg, senderType, departmentIds, weworkUserNum);
                break;
            case REDPACKET:
            case EXTERNAL_REDPACKET:
                // The red packet goes to the insight service before the behavior switch is
                // checked, so the insight service gets it even when red-packet checking is off.
                weworkInsightService.handleRedPacketMsg(chatMsg);
                // The switch is looked up by bizId, sender type and behavior, so red-packet
                // checking can be on for employee senders and off for contact senders, or the
                // other way round.
                if (!corpWordTree.isCheckBehavior(chatMsg.getBizId(), senderType, QualityBehaviorType.RED_PACKAGE)) {
                    log.info("未开启红包检测开关,msgId={},from={}", chatMsg.getMsgId(), chatMsg.getFrom());
                    return;
                }
                buildBehaviorLog(chatMsg, weworkUserNum, senderType, QualityBehaviorType.RED_PACKAGE, chatMsg.getRedPacket());
                break;
            case CARD:
                if (corpWordTree.isCheckBehavior(chatMsg.getBizId(), senderType, QualityBehaviorType.CARD)) {
                    buildBehaviorLog(chatMsg, weworkUserNum, senderType, QualityBehaviorType.CARD, chatMsg.getCard());
                } else {
                    log.info("未开启名片检测开关,msgId={},from={}", chatMsg.getMsgId(), chatMsg.getFrom());
                }
                break;
        }
    }

    /**
     * Matches the message text against the corp's word tree for this sender type; a null result
     * means no word matched. For each matched word and each word group it belongs to, the pair is
     * kept only if the group's node ids, expanded by queryAllDepartment, share a department with
     * the sender's. Example: word w is in groups 7 and 9, group 7 covers departments {3,4}, group
     * 9 covers {8}, sender is in {4}: only (7, w) is kept. The kept pairs go onto the log before
     * it is saved and notified.
     */
    private void matchSensitiveWord(ChatMsg chatMsg, QualitySenderType senderType, Set<Integer> departmentIds, String weworkUserNum) {
        MatchedResult result = corpWordTree.matchSensitiveWord(chatMsg.getBizId(), senderType, chatMsg.getText().getContent());
        if (result == null) {
            log.info("未匹配到敏感词, msgId={}", chatMsg.getMsgId());
            return;
        }
        // buildLog returns null for talker types other than contact and chat room, or when the
        // receiver id is blank; such a message is then not saved, even though words matched.
        QualityCheckLogEs dto = buildLog(chatMsg, senderType, weworkUserNum);
        if (dto == null) {
            return;
        }
        List<QualityCheckWordEs> matchList = Lists.newArrayList();
        for (MatchedWord matchedWord : result.getMatchedWordList()) {
            for (MatchedType item : matchedWord.getTypes()) {
                Set<Integer> nodeIds = corpWordTree.getNodeIdsByGroupId(chatMsg.getBizId(), item.getGroupId());
                // The cache service gets the corp id and the group's node ids and returns the
                // department set that the sender's departments are compared with.
                Set<Integer> allDepartmentIds = cacheService.queryAllDepartment(chatMsg.getEncryptCorpId(), nodeIds);
                if (CollectionUtils.containsAny(departmentIds, allDepartmentIds)) {
                    QualityCheckWordEs word = new QualityCheckWordEs();
                    word.setTriggerGroupId(item.getGroupId());
                    word.setTriggerWord(matchedWord.getWord());
                    matchList.add(word);
                }
            }
        }
        // A message whose matches all fall outside the sender's departments is neither saved nor
        // notified.
        if (CollectionUtils.isEmpty(matchList)) {
            log.info("匹配到敏感词,但没有和监听部门没有交集,corpId={},words={}", result.getCorpId(), result.getMatchedWordList());
            return;
        }
        dto.setWords(matchList);
        // Only employee-sent hits go into per-employee word statistics; contact-sent hits are
        // saved and notified but not counted.
        if (senderType == QualitySenderType.WEWORK_USER) {
            // 业务员发送消息，计入数据统计信息
            log.info("matchSensitiveWord insert trigger");
            Date msgTime = new Date(chatMsg.getMsgTime());
            handleWeworkContactTriggerReplyMsg(chatMsg.getBizId(), msgTime, chatMsg.getEncryptFormId(), QualityCheckType.WORD.getType());
        }
        // The log must be indexed before notification runs, because a batch rule makes
        // notification update this document by id, and an Elasticsearch update on a document that
        // does not exist yet fails.
        save(dto);
        // contactId is set only in one-to-one chats, taken from whichever side is the contact. In
        // a group chat it stays null, so the notice has no customer-details link.
        String contactId = null;
        if (TalkerType.CONTACT.getValue() == chatMsg.getTalkerType()) {
            if (senderType == QualitySenderType.WEWORK_USER) {
                contactId = chatMsg.getEncryptToId();
            } else {
                contactId = chatMsg.getEncryptFormId();
            }
        }
        // Group ids are de-duplicated before the lookup: two words from group 7 give one id, which
        // is turned into group nums for matching notification rules.
        Set<Long> wordGroupIds = matchList.stream().map(QualityCheckWordEs::getTriggerGroupId).collect(Collectors.toSet());
        List<String> wordNums = qualityCheckWordGroupMapper.queryGroupNumByIds(chatMsg.getEncryptCorpId(), wordGroupIds);
        notification(dto, wordNums, null, null, contactId);
    }

    /**
     * 检测红包、名片行为并进行日志记录。
     *
     * @param chatMsg      聊天消息
     * @param senderType   发送者类型
     * @param weworkUserNum  业务员工号
     */
    private void buildBehaviorLog(ChatMsg chatMsg, String weworkUserNum, QualitySenderType senderType, QualityBehaviorType behavior, Object content) {
        // Without an employee user num nothing is logged, notified or counted for this behavior.
        if (StringUtils.isBlank(weworkUserNum)) {
            return;
        }
        QualityCheckLogEs dto = new QualityCheckLogEs();
        dto.setId(chatMsg.getMsgId());
        dto.setBizId(chatMsg.getBizId());
        dto.setCorpId(chatMsg.getEncryptCorpId());
        dto.setSenderType(senderType.getType());
        // Stores the red-packet or card object as JSON, whereas text logs store the raw message
        // text.
        dto.setContent(JSON.toJSONString(content));
        dto.setExternalType(chatMsg.getExternalContact() ? 1 : 0);
        dto.setIsRevoke(chatMsg.getIsRevoked() != null && chatMsg.getIsRevoked() ? 1 : 0);
        // Starts as the message time; updateRevoke overwrites it with the recall time when a
        // recall arrives.
        dto.setRevokeTime(new Date(chatMsg.getMsgTime()));
        dto.setTriggerBehavior(behavior.getType());
        dto.setCreateTime(new Date());
        // 消息信息
        dto.setMsgId(chatMsg.getMsgId());
        dto.setMsgTime(new Date(chatMsg.getMsgTime()));
        dto.setMsgType(chatMsg.getMsgType());
        // Starts as the sender. For a contact-sent one-to-one message it is replaced by the
        // receiving employee below, so the field always names the employee.
        dto.setSendWeworkUserId(chatMsg.getEncryptFormId());
        dto.setTargetType(chatMsg.getTalkerType());
        String contactId = null;
        if (TalkerType.CONTACT.getValue() == chatMsg.getTalkerType()) {
            if (senderType == QualitySenderType.WEWORK_USER) {
                contactId = chatMsg.getEncryptToId();
                dto.setSendWeworkUserId(chatMsg.getEncryptFormId());
            }
            else {
                contactId = chatMsg.getEncryptFormId();
                dto.setSendWeworkUserId(chatMsg.getEncryptToId());
            }
            dto.setReceiveTargetId(contactId);
        } else if (TalkerType.CHATROOM.getValue() == chatMsg.getTalkerType()) {
            dto.setReceiveTargetId(chatMsg.getRoomId());
        } else {
            return;
        }
        // A missing receiver, for example a contact id with no mapping, ends the method before
        // anything is saved.
        if (StringUtils.isBlank(dto.getReceiveTargetId())) {
            return;
        }

        dto.setType(QualityCheckType.BEHAVIOR.getType());
        dto.setSendWeworkUserNum(weworkUserNum);
        dto.setUpdateTime(new Date());
        dto.setConversationId(chatMsg.getConversationId());
        // 敏感行为的触发和敏感词的触发均进入日志
        save(dto);
        // Statistics count only employee senders, and only when the behavior's setting, found by
        // its description in checkBehaviorOpen, has status 1. This check is separate from the
        // isCheckBehavior switch that let the message in.
        if (senderType == QualitySenderType.WEWORK_USER) {
            // 如果是业务员的统计
            if (checkBehaviorOpen(chatMsg.getBizId(), behavior.getDesc())){
                log.info("send card or redPacket insert trigger");
                String weworkUserId = chatMsg.getEncryptFormId();
                Date msgTime = new Date(chatMsg.getMsgTime());
                handleWeworkContactTriggerReplyMsg(chatMsg.getBizId(), msgTime, weworkUserId, QualityCheckType.BEHAVIOR.getType());
            }
        }

        // 进行通知
        String behaviorNum = qualityCheckBehaviorSettingMapper.queryBehaviorNum(chatMsg.getEncryptCorpId(), behavior.getType());
        // Behavior notices match rules by the behavior's num and pass no word nums; contactId is
        // null for group chats.
        notification(dto, null, behaviorNum, null, contactId);
    }

    /**
     * Builds the base log for a text hit and returns null when no receiver can be found.
     * SendWeworkUserId always holds the employee: EncryptFormId for employee senders, EncryptToId
     * for contact senders. The receiver is the contact id in one-to-one chats or the room id in
     * groups. Words start empty, and the caller must fill them before save, because save writes
     * trigger documents only for non-empty word lists.
     */
    private QualityCheckLogEs buildLog(ChatMsg chatMsg, QualitySenderType senderType, String weworkUserNum) {
        QualityCheckLogEs dto = new QualityCheckLogEs();
        dto.setId(chatMsg.getMsgId());
        dto.setBizId(chatMsg.getBizId());
        dto.setCorpId(chatMsg.getEncryptCorpId());
        dto.setSenderType(senderType.getType());
        dto.setContent(chatMsg.getText().getContent());
        dto.setExternalType(chatMsg.getExternalContact() ? 1 : 0);
        dto.setIsRevoke(chatMsg.getIsRevoked() != null && chatMsg.getIsRevoked() ? 1 : 0);
        dto.setRevokeTime(new Date(chatMsg.getMsgTime()));
        dto.setWords(Lists.newArrayList());
        dto.setTriggerBehavior(QualityBehaviorType.NONE.getType());
        dto.setCreateTime(new Date());
        // 消息信息
        dto.setMsgId(chatMsg.getMsgId());
        dto.setMsgTime(new Date(chatMsg.getMsgTime()));
        dto.setMsgType(chatMsg.getMsgType());

        dto.setTargetType(chatMsg.getTalkerType());
        if (senderType == QualitySenderType.WEWORK_USER) {
            dto.setSendWeworkUserId(chatMsg.getEncryptFormId());
            if (TalkerType.CONTACT.getValue() == chatMsg.getTalkerType()) {
                dto.setReceiveTargetId(chatMsg.getEncryptToId());
            } else if (TalkerType.CHATROOM.getValue() == chatMsg.getTalkerType()) {
                dto.setReceiveTargetId(chatMsg.getRoomId());
            } else {
                return null;
            }
        } else {
            dto.setSendWeworkUserId(chatMsg.getEncryptToId());
            if (TalkerType.CONTACT.getValue() == chatMsg.getTalkerType()) {
                dto.setReceiveTargetId(chatMsg.getEncryptFormId());
            } else if (TalkerType.CHATROOM.getValue() == chatMsg.getTalkerType()) {
                dto.setReceiveTargetId(chatMsg.getRoomId());
            } else {
                return null;
            }
        }
        if (StringUtils.isBlank(dto.getReceiveTargetId())) {
            log.info("receiveTargetId is empty, dto: {}", dto);
            return null;
        }
        // Marks the log as a word hit; notification and the batch template choose their action
        // text from this type.
        dto.setType(QualityCheckType.WORD.getType());
        dto.setSendWeworkUserNum(weworkUserNum);
        dto.setUpdateTime(new Date());
        dto.setConversationId(chatMsg.getConversationId());
        return dto;
    }

    /**
     * Returns at once; the deletion work runs on the single worker thread. The try/catch writes
     * any failure to the log; without it the exception would stay inside the Future that submit
     * returns, which nothing reads.
     */
    @Override
    public void handleDelContact(DelExternalContact event) {
        log.info("handleDelContact with event={}", event);
        executorService.submit(() -> {
            try {
                delContactTask(event);
            } catch (Exception e) {
                log.error("delContactTask with error", e);
            }
        });
    }

    /**
     * Handles an employee deleting a contact. It stops if the corp is unknown or DEL_CONTACT
     * checking is off. Ids are mapped through the agent tables only when queryNewDKF returns 1,
     * and only for the conversation lookup. A conversation that is found supplies the conversation
     * id and its msg id. Then the statistics are updated if enabled, the log is saved, and
     * notification runs with the behavior num.
     */
    private void delContactTask(DelExternalContact event) {
        String corpId = event.getToUserName();
        WeworkCorp weworkCorp = weworkCorpMapper.getByCorpId(corpId);
        if (weworkCorp == null) {
            log.warn("not find weworkCorp, corpId: {}", corpId);
            return;
        }
        Long bizId = weworkCorpMapper.getByCorpId(corpId).getBizId();
        if (!corpWordTree.isCheckBehavior(bizId, QualitySenderType.WEWORK_USER, QualityBehaviorType.DEL_CONTACT)) {
            log.info("corpId={}未开启删除好友敏感行为监控", corpId);
            return;
        }
        String weworkUserId = event.getUserId();
        String contactId = event.getExternalUserId();
        // The mapped ids are used only to find the conversation; the stored log keeps the user and
        // contact ids exactly as they came in the event.
        int useAgent = queryNewDKF(bizId);
        if (useAgent == 1) {
            weworkUserId = agentDecryptWeworkUserIdMapper.queryByEncryptUserId(bizId, weworkUserId);
            contactId = agentDecryptWeworkContactIdMapper.queryByEncryptContactId(bizId, contactId);
        }
        WeworkConversation conversation = weworkConversationMapper.queryConversion(corpId, weworkUserId, contactId);
        QualityCheckLogEs dto = new QualityCheckLogEs();
        // The generated id becomes both the document id and the initial msgId. A found
        // conversation later replaces msgId, but the document id stays the generated one.
        String id = idGen.getNum();
        dto.setId(id);
        dto.setBizId(cacheService.queryBizId(corpId));
        dto.setCorpId(event.getToUserName());
        dto.setSenderType(QualitySenderType.WEWORK_USER.getType());
        dto.setExternalType(1);
        dto.setIsRevoke(0);
        dto.setTriggerBehavior(QualityBehaviorType.DEL_CONTACT.getType());
        dto.setContent("");
        // 消息信息
        dto.setMsgId(id);
        // The event's createTime is in seconds and Date needs milliseconds, so it is multiplied by
        // 1000: a createTime of 2 becomes 2000 ms.
        dto.setMsgTime(new Date(event.getCreateTime() * 1000));
        dto.setMsgType(event.getMsgType());
        dto.setSendWeworkUserId(event.getUserId());

        dto.setTargetType(TalkerType.CONTACT.getValue());
        dto.setReceiveTargetId(event.getExternalUserId());

        dto.setType(QualityCheckType.BEHAVIOR.getType());
        // The user num is looked up with the event's user id, so it depends on that raw id being
        // known to the cache service.
        dto.setSendWeworkUserNum(cacheService.queryUserNum(dto.getCorpId(), dto.getSendWeworkUserId()));
        dto.setCreateTime(new Date());
        dto.setUpdateTime(new Date());
        if (conversation != null) {
            // The conversation id is rebuilt from the stored conversation's user and talker ids;
            // notification uses it for the context link.
            dto.setConversationId(ChatMsg.getConversationId(null, conversation.getWeworkUserId(), conversation.getTalkerId()));
            dto.setMsgId(conversation.getMsgId());
        }
        // Statistics are keyed on the bizId from the cache service and on the event's raw user id,
        // and run only when the DEL_CONTACT setting is enabled.
        if (checkBehaviorOpen(cacheService.queryBizId(corpId), QualityBehaviorType.DEL_CONTACT.getDesc())) {
            log.info("del contact insert trigger");
            Date msgTime = new Date(event.getCreateTime() * 1000);
            handleWeworkContactTriggerReplyMsg(cacheService.queryBizId(corpId), msgTime, event.getUserId(), QualityCheckType.BEHAVIOR.getType());
        }
        // Saved before notification so that a batch rule can update this document by id.
        save(dto);
        String behaviorNum = qualityCheckBehaviorSettingMapper.queryBehaviorNum(corpId, QualityBehaviorType.DEL_CONTACT.getType());
        notification(dto, null, behaviorNum, null, event.getExternalUserId());
        log.info("delContact weworkUserId={},contactId={}", dto.getSendWeworkUserId(), dto.getReceiveTargetId());
    }

    @Override
    public void handleDelByContact(DelFollowUser event) {
        log.info("handleDelByContact with event={}", event);
        executorService.submit(()-> {
            try {
                QualityCheckLogEs checkLog = delByContactTask(event);
                String corpId = event.getToUserName();
                String weworkUserId = event.getUserId();
                String contactId = event.getExternalUserId();
                // 被客户删除的行为统计
                Long bizId = cacheService.queryBizId(corpId);
                if (checkBehaviorOpen(bizId, QualityBehaviorType.DEL_BY_CONTACT.getDesc())) {
                    log.info("del by contact insert trigger");
                    Date msgTime = new Date(event.getCreateTime() * 1000);
                    handleWeworkContactTriggerReplyMsg(bizId, msgTime, weworkUserId, QualityCheckType.BEHAVIOR.getType());
                }

                // 推送企业微信工作提醒
                // 客户名称
                String name = null;
                // The display name falls back to a fixed placeholder when the contact is gone; a
                // non-blank remark on the relation overrides both the placeholder and the
                // contact's name.
                WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, contactId);
                if (contact == null) {
                    log.warn("contact not exist, corpId={}, contactId={}, weworkUserId={}", corpId, contactId, weworkUserId);
                    name = "已删除";
                } else {
                    name = contact.getName();
                }

                // 客户备注
                WeworkContactRelation relation = weworkContactRelationMapper.get(corpId, weworkUserId, contactId);
                if (relation == null) {
                    log.warn("联系人已删除, corpId={}, contactId={}, weworkUserId={}", corpId, contactId, weworkUserId);
                } else {
                    // 优先级是备注>昵称
                    if (StringUtils.isNotBlank(relation.getRemark())) {
                        name = relation.getRemark();
                    }
                }

                // Fills the reminder template with the display name, host, corpId and the event's
                // contact id, in that order.
                String content = String.format(REMIND_STR, name, scrmManagerHost, corpId, contactId);
                log.info("ready to send qyremind with corpId={}, weworkUserId={}, content={}", corpId, weworkUserId, content);
                // 发送企业微信工作提醒
                remindService.sendMsg(corpId, weworkUserId, content);

                // 自定义通知
                String behaviorNum = qualityCheckBehaviorSettingMapper.queryBehaviorNum(corpId, QualityBehaviorType.DEL_BY_CONTACT.getType());
                // Without a saved log there is nothing for notification to work on, so the custom
                // notification is skipped.
                if (checkLog != null) {
                    notification(checkLog, null, behaviorNum, null, contactId);
                }
            } catch (Exception e) {
                log.error("delByContactTask with error", e);
            }
        });

    }

    @Override
    public void notification(QualityCheckLogEs checkLog, List<String> wordNums, String behaviorNum, Integer isNotifyTimeout, String contactId) {
        log.info("notification checkLog: {}, wordNums: {}, behaviorNum: {}, isNotifyTimeout: {}, contactId: {}", checkLog, wordNums, behaviorNum, isNotifyTimeout, contactId);
        String corpId = checkLog.getCorpId();
        Long bizId = checkLog.getBizId();
        List<String> behaviorNums = Lists.newArrayList();
        // A blank behavior num gives an empty list; word hits pass null here and behavior paths
        // pass null word nums.
        if (StringUtils.isNotBlank(behaviorNum)) {
            behaviorNums.add(behaviorNum);
        }
        List<QualityCheckNotification> notifications = notificationMapper.queryMatchNotification(corpId,
                checkLog.getSenderType(), wordNums, behaviorNums, isNotifyTimeout);
        if (CollectionUtils.isEmpty(notifications)) {
            log.info("not find match notification corpId: {}", corpId);
            return;
        }
        // 查询用户的部门，通过bizId，departId查询orgId
        Set<Integer> departmentIds = cacheService.queryUserNode(corpId, checkLog.getSendWeworkUserId());
        List<Long> weworkUserOfOrgIds = organizationMapper.queryOrgIdByDepartmentIds(bizId, departmentIds);
        QualityCheckNotification matchNotification = matchNotification(notifications, checkLog.getSendWeworkUserNum(), weworkUserOfOrgIds);
        if (matchNotification == null) {
            log.info("not find notification, corpId: {}", corpId);
            return;
        }
        log.info("match notification num:{}", matchNotification.getNum());
        // notifyType 2 sends nothing now. It sets batchNotify=1 and the rule id on the stored
        // document, and batchNotification later picks these up by the flag.
        if (matchNotification.getNotifyType() == 2) {
            // 如果是批量通知更新在记录表的ES
            checkLog.setBatchNotify(1);
            checkLog.setNotificationId(matchNotification.getId());
            log.info("update checkLog id: {}", checkLog.getId());
            updateNotificationId(checkLog);
            return;
        }

        QualitySenderType senderType = QualitySenderType.getByType(checkLog.getSenderType());
        // The employee name is read by user num from a one-entry map, with the num as the key.
        String weworkUserName = weworkUserMapper.queryWeworkUserNameMapByNums(corpId,
                Lists.newArrayList(checkLog.getSendWeworkUserNum())).get(checkLog.getSendWeworkUserNum());
        // 客户备注
        WeworkContactRelation relation = weworkContactRelationMapper.get(corpId, checkLog.getSendWeworkUserId(), checkLog.getReceiveTargetId());
        String contactName = "";
        if (relation != null) {
            contactName = relation.getRemark();
        }
        //企业内部的好友用户名称
        if (checkLog.getExternalType() == 0 && checkLog.getTargetType() == 1) {
            WeworkUser innerUser = weworkUserMapper.queryWeworkUserInfo(corpId, checkLog.getReceiveTargetId());
            if (innerUser != null) {
                contactName = innerUser.getName();
            }
        }

        // The room is looked up for every log, but its name is printed only when targetType is 2.
        WeworkChatRoom weworkChatRoom = weworkChatRoomMapper.getWeworkChatRoom(corpId, checkLog.getReceiveTargetId());
        String chatRoomName = "";
        if (weworkChatRoom != null) {
            chatRoomName = weworkChatRoom.getName();
        }

        String action;
        // Type 0 lists the matched words joined by commas, so words a and b give "聊天消息违规 (a,b)".
        // Type 1 shows the description of the triggered behavior.
        if (checkLog.getType() == 0) {
            if (CollectionUtils.isNotEmpty(checkLog.getWords())) {
                String words = checkLog.getWords().stream().map(QualityCheckWordEs::getTriggerWord).collect(Collectors.joining(","));
                action = "聊天消息违规 (" + words + ")";
            } else {
                action = "聊天消息违规";
            }
        } else if (checkLog.getType() == 1) {
            action = QualityBehaviorType.getByType(checkLog.getTriggerBehavior()).getDesc();
        } else {
            log.warn("未知的违规类型：{}", checkLog.getType());
            action = "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("【违规通知】\n ");
        // The line reads sender label, then receiver label, then action. For a contact sender in a
        // one-to-one chat the receiver shown is the employee, and for an employee sender it is the
        // contact.
        if (senderType == QualitySenderType.WEWORK_USER) { //业务员发送
            sb.append("员工[").append(weworkUserName).append("] ");
        } else { //客户发送
            sb.append("客户[").append(contactName).append("] ");
        }
        if (checkLog.getTargetType() == 1) { //消息接收对象
            if (senderType == QualitySenderType.WEWORK_CONTACT) {
                sb.append("对员工 [").append(weworkUserName).append("] ");
            } else {
                sb.append("对好友 [").append(contactName).append("] ");
            }
        } else if (checkLog.getTargetType() == 2) {
            sb.append("在群里 [").append(chatRoomName).append("] ");
        }
        sb.append(action).append("！\n\n ");

        // The context link needs a conversation id; deletion logs have one only if a conversation
        // was found.
        if (StringUtils.isNotBlank(checkLog.getConversationId())) {
            sb.append(String.format(CONTEXT_FORMAT, scrmManagerHost, corpId, checkLog.getSendWeworkUserNum(),
                    checkLog.getConversationId(), checkLog.getMsgId()));
        }
        if (StringUtils.isNotEmpty(contactId)) {
            sb.append(String.format(CONTACT_FORMAT, scrmManagerHost, corpId, contactId));
        }

        String notificationMsg = sb.toString();

        // chargeNum is split on commas, so "n1,n2" gives [n1, n2], and the nums are turned into
        // user ids in one query.
        List<String> chargeNums = Splitter.on(",").splitToList(matchNotification.getChargeNum());
        List<String> chargeIds = weworkUserMapper.queryWeworkUserIdByNums(chargeNums);
        if (CollectionUtils.isNotEmpty(chargeIds)) {
            for (String chargeId : chargeIds) {
                remindService.asyncSendMsg(corpId, chargeId, notificationMsg);
            }
        }
        // 部门负责人
        String departMasterNum = matchNotification.getDepartMasterNum();
        List<String> departMasterNums = Lists.newArrayList();
        List<String> departMasterIds = Lists.newArrayList();
        if (StringUtils.isNotEmpty(departMasterNum)) {
            departMasterNums = Splitter.on(",").splitToList(departMasterNum);
            departMasterIds = weworkUserMapper.queryWeworkUserIdByNums(departMasterNums);
            for (String departMasterId : departMasterIds) {
                // Masters who are also charge users are skipped, so nobody gets the same notice
                // twice.
                if (!chargeIds.contains(departMasterId)) {
                    remindService.asyncSendMsg(corpId, departMasterId, notificationMsg);
                }
            }
        }
        // 是否通知本人
        if (matchNotification.getIsNotify() == 1 && !chargeIds.contains(checkLog.getSendWeworkUserId())
                && !departMasterIds.contains(checkLog.getSendWeworkUserId())) {
            remindService.asyncSendMsg(corpId, checkLog.getSendWeworkUserId(), notificationMsg);
        }
    }

    /**
     * Returns the first rule in list order that covers the employee, or null. Scope 0 covers
     * everyone and ends the search. Scope 1 first checks direct membership of the user num.
     * Failing that, it turns the rule's org nums into ids, expands them with getPosterityIds, and
     * matches if the result shares an id with the employee's org ids. Example: the rule names org
     * A, the employee's department maps to org B, and B is among A's posterity ids, so the rule
     * matches. Rules with any other scope are passed over.
     */
    private QualityCheckNotification matchNotification(List<QualityCheckNotification> notifications, String weworkUserNum,  List<Long> weworkUserOfOrgIds) {
        QualityCheckNotification result = null;
        for (QualityCheckNotification notification : notifications) {
            if (notification.getScope() == 0) {
                result = notification;
                break;
            } else if (notification.getScope() == 1) {
                // 匹配员工或者部门
                int count = notificationScopeMapper.matchWeworkUserList(notification.getCorpId(), notification.getNum(), weworkUserNum);
                if (count > 0) {
                    result = notification;
                    break;
                }
                // The org scopes are loaded one rule at a time, under that rule's own corp and
                // num.
                Map<String, List<String>> notificationOrgMap = notificationScopeMapper.queryNotificationOrgMap(notification.getCorpId(), Lists.newArrayList(notification.getNum()));
                List<String> orgNums = notificationOrgMap.get(notification.getNum());
                if (CollectionUtils.isEmpty(orgNums)) {
                    // A scope-1 rule with no orgs is skipped, so rules after it are still
                    // checked.
                    continue;
                }
                Map<String, Long> orgIdMap = nodeService.getIdByNums(notification.getBizId(), orgNums);
                // Each rule is expanded under its own bizId, so the employee's org ids must come
                // from the same biz to intersect.
                Set<Long> managerOrgIds = nodeService.getPosterityIds(orgIdMap.values(), notification.getBizId());
                Collection<Long> intersection = CollectionUtils.intersection(managerOrgIds, weworkUserOfOrgIds);
                if (CollectionUtils.isNotEmpty(intersection)) {
                    result = notification;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same record building as delContactTask, but for DEL_BY_CONTACT. It only saves and returns
     * the log, or returns null when the corp is missing or checking is off; the statistics and
     * notices are handled by the caller in handleDelByContact.
     */
    private QualityCheckLogEs delByContactTask(DelFollowUser event) {
        String corpId = event.getToUserName();
        WeworkCorp weworkCorp = weworkCorpMapper.getByCorpId(corpId);
        if (weworkCorp == null) {
            log.warn("weworkCorp is null corpId: {}", corpId);
            return null;
        }
        Long bizId = weworkCorp.getBizId();
        if (!corpWordTree.isCheckBehavior(bizId, QualitySenderType.WEWORK_USER, QualityBehaviorType.DEL_BY_CONTACT)) {
            log.info("corpId={}未开启被好友删除敏感行为监控", corpId);
            return null;
        }
        String weworkUserId = event.getUserId();
        String contactId = event.getExternalUserId();
        int useAgent = queryNewDKF(bizId);
        if (useAgent == 1) {
            weworkUserId = agentDecryptWeworkUserIdMapper.queryByEncryptUserId(bizId, weworkUserId);
            contactId = agentDecryptWeworkContactIdMapper.queryByEncryptContactId(bizId, contactId);
        }
        WeworkConversation conversation = weworkConversationMapper.queryConversion(corpId, weworkUserId, contactId);
        QualityCheckLogEs dto = new QualityCheckLogEs();
        String id = idGen.getNum();
        dto.setId(id);
        dto.setBizId(cacheService.queryBizId(corpId));
        dto.setCorpId(event.getToUserName());
        dto.setSenderType(QualitySenderType.WEWORK_USER.getType());
        dto.setExternalType(1);
        dto.setIsRevoke(0);
        dto.setTriggerBehavior(QualityBehaviorType.DEL_BY_CONTACT.getType());
        dto.setContent("");
        // 消息信息
        dto.setMsgId(id);
        dto.setMsgType(event.getMsgType());
        dto.setMsgTime(new Date(event.getCreateTime() * 1000));
        dto.setSendWeworkUserId(event.getUserId());
        dto.setTargetType(TalkerType.CONTACT.getValue());
        dto.setReceiveTargetId(event.getExternalUserId());

        dto.setType(QualityCheckType.BEHAVIOR.getType());
        dto.setSendWeworkUserNum(cacheService.queryUserNum(dto.getCorpId(), dto.getSendWeworkUserId()));
        dto.setCreateTime(new Date());
        dto.setUpdateTime(new Date());
        // When a conversation exists, its conversation id and msg id replace the generated msgId,
        // so the context link opens the last message of that conversation.
        if (conversation != null) {
            dto.setConversationId(ChatMsg.getConversationId(null, conversation.getWeworkUserId(), conversation.getTalkerId()));
            dto.setMsgId(conversation.getMsgId());
        }
        save(dto);
        log.info("delByContact weworkUserId={},contactId={}", dto.getSendWeworkUserId(), dto.getReceiveTargetId());
        return dto;
    }

    /**
     * Returns 1 only when isNewDkf equals 1; Objects.equals makes a null flag count as 0.
     */
    private Integer queryNewDKF(Long bizId) {
        WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(bizId);
        return Objects.equals(weworkCorp.getIsNewDkf(), 1) ? 1 : 0;
    }

    /**
     * Builds a statistics record with year, month, week of year and the employee id, then upserts
     * it into the behavior or the word counters depending on type; any other type writes nothing.
     * The Calendar falls back to now when msgTime is null, but statisticTime keeps the raw
     * msgTime.
     */
    private void handleWeworkContactTriggerReplyMsg(Long bizId, Date msgTime, String weworkUserId, Integer type) {
        log.info("handleWeworkContactTriggerReplyMsg bizId: {}, weworkUserId: {}, type: {}", bizId, weworkUserId, type);
        Calendar calendar = Calendar.getInstance();
        if (msgTime != null) {
            calendar.setTime(msgTime);
        } else {
            calendar.setTime(new Date());
        }
        WeworkUserStatisticsRecord statisticsRecord = new WeworkUserStatisticsRecord();
        statisticsRecord.setBizId(bizId);
        statisticsRecord.setNum(idGen.getNum());
        statisticsRecord.setYear(calendar.get(Calendar.YEAR));
        // Calendar months start at 0, so 1 is added: a March message gives MONTH 2, stored as 3.
        statisticsRecord.setMonth(calendar.get(Calendar.MONTH) + 1);
        // WEEK_OF_YEAR follows the default locale's first day of the week and minimal days, so the
        // same date can give different week numbers under different locales.
        statisticsRecord.setWeek(calendar.get(Calendar.WEEK_OF_YEAR));
        statisticsRecord.setStatisticTime(msgTime);
        statisticsRecord.setCreateTime(new Date());
        statisticsRecord.setUpdateTime(new Date());
        statisticsRecord.setWeworkUserId(weworkUserId);

        if (type.equals(QualityCheckType.BEHAVIOR.getType())) {
            // 统计业务员触发敏感行为的情况
            weworkUserStatisticsRecordMapper.insertOrUpdateTriggerBehaviorData(statisticsRecord);
        }
        if (type.equals(QualityCheckType.WORD.getType())) {
            // 统计业务员触发敏感词的情况
            weworkUserStatisticsRecordMapper.insertOrUpdateTriggerWordData(statisticsRecord);
        }
    }

    /**
     * Loads all behavior settings of the biz and keeps those whose checkDesc equals the
     * description passed in; the first of them decides, with status 1 meaning on. No settings, or
     * no match, gives false. Matching is by description text, so a description that changes in
     * QualityBehaviorType stops matching until the settings change with it.
     */
    private boolean checkBehaviorOpen(Long bizId, String behaviorType) {
        log.info("Qualitycheck Behavior bizId: {}, behaviorType: {}", bizId, behaviorType);
        List<QualityCheckBehaviorSetting> settingList = qualityCheckBehaviorSettingMapper.queryBehaviorListByBizId(bizId);
        if (CollectionUtils.isEmpty(settingList)) {
            log.info("Qualitycheck Behavior  get settingList is null");
            return false;
        }
        List<QualityCheckBehaviorSetting> settings = settingList.stream().filter(a -> a.getCheckDesc().equals(behaviorType)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(settings)) {
            log.info("Qualitycheck Behavior setting is null");
            return  false;
        }
        QualityCheckBehaviorSetting setting = settings.get(0);
        log.info("checkBehaviorOpen bizId: {}, behaviorType: {}, status: {}", bizId, behaviorType, setting.getCheckStatus());
        return setting.getCheckStatus() == 1;
    }

    @Override
    public void batchNotification() {
        List<QualityCheckLogEs> qualityCheckLogs = queryBatchNotify();
        if (CollectionUtils.isEmpty(qualityCheckLogs)) {
            log.info("wait batch notify is empty");
            return;
        }
        qualityCheckLogs = Lists.reverse(qualityCheckLogs);
        // 以通知id分组
        Map<Long, List<QualityCheckLogEs>> notifyGroupMap = Maps.newHashMap();
        for (QualityCheckLogEs log : qualityCheckLogs) {
            // getOrDefault followed by put builds each group's list and keeps the newest-first
            // order within the group.
            List<QualityCheckLogEs> list = notifyGroupMap.getOrDefault(log.getNotificationId(), Lists.newArrayList());
            list.add(log);
            notifyGroupMap.put(log.getNotificationId(), list);
        }
        // 查询所有的notification节点
        Set<Long> notificationIds = notifyGroupMap.keySet();
        List<QualityCheckNotification> notifications = notificationMapper.queryByIds(notificationIds);
        Map<Long, QualityCheckNotification> notificationMap = Maps.newHashMap();
        for (QualityCheckNotification notification : notifications) {
            notificationMap.put(notification.getId(), notification);
        }
        // 遍历notifyGroupMap所有key,处理批量通知
        for (Long notificationId : notifyGroupMap.keySet()) {
            // notificationMap has no entry for an id that queryByIds did not return, and
            // that group is skipped.
            QualityCheckNotification notification = notificationMap.get(notificationId);
            if (notification == null) {
                continue;
            }
            List<QualityCheckLogEs> checkList = notifyGroupMap.get(notificationId);
            // 距上次通知已超过等待时间才发送
            if (batchNotify(notification)) {
                doBatchNotification(notification, checkList);
            }
        }
    }

    private boolean batchNotify(QualityCheckNotification notification) {
        // Decides whether a rule may send again. The last send time comes from Redis, or from the
        // rule's updateTime if there is no key yet. waitTime is in minutes, changed to
        // milliseconds. Example: waitTime 30 gives 1,800,000 ms; a last send at T checked at
        // T+1,200,000 returns false, and at T+1,800,000 returns true. A null waitTime gives 0, so
        // the check always passes.
        String key = redisKeyPrefix + "notificationNum:" + notification.getNum();
        String lastBatchNotifyTime = redisTemplate.opsForValue().get(key);
        // 上次通知时间
        long lastNotifyTime = notification.getUpdateTime().getTime();
        if (StringUtils.isNotEmpty(lastBatchNotifyTime)) {
            lastNotifyTime = Long.parseLong(lastBatchNotifyTime);
        }
        // 当前时间
        long curTime = System.currentTimeMillis();
        // 需要等待的时间
        long waitTime = 0;
        if (notification.getWaitTime() != null) {
            waitTime = notification.getWaitTime() * 60 * 1000;
        }
        return curTime - lastNotifyTime >= waitTime;
    }

    /**
     * Sends one batch for one rule. It generates one batch number, builds the content, and
     * messages the charge users, the masters not already charged, and, if isNotify is 1, each
     * distinct sending employee once. It then stamps the logs with the batch number, clearing
     * their flag, and stores the send time in Redis under the rule's key.
     */
    private void doBatchNotification(QualityCheckNotification notification, List<QualityCheckLogEs> checkList) {
        // 生成批次号并构建通知内容
        String corpId = notification.getCorpId();
        String batchNotifyNo = idGen.getNum();

        String notifyContent = buildBatchNotificationTemplate(corpId, batchNotifyNo, checkList);
        // 当前时间
        Long curTime = System.currentTimeMillis();

        List<String> chargeNums = Splitter.on(",").splitToList(notification.getChargeNum());
        List<String> chargeIds = weworkUserMapper.queryWeworkUserIdByNums(chargeNums);
        if (CollectionUtils.isNotEmpty(chargeIds)) {
            for (String chargeId : chargeIds) {
                remindService.asyncSendMsg(corpId, chargeId, notifyContent);
            }
        }
        // 部门负责人
        String departMasterNum = notification.getDepartMasterNum();
        List<String> departMasterNums = Lists.newArrayList();
        List<String> departMasterIds = Lists.newArrayList();
        if (StringUtils.isNotEmpty(departMasterNum)) {
            departMasterNums = Splitter.on(",").splitToList(departMasterNum);
            departMasterIds = weworkUserMapper.queryWeworkUserIdByNums(departMasterNums);
            for (String departMasterId : departMasterIds) {
                if (!chargeIds.contains(departMasterId)) {
                    remindService.asyncSendMsg(corpId, departMasterId, notifyContent);
                }
            }
        }
        // Remembers employees already messaged, so an employee with several logs in the batch gets
        // one message.
        Set<String> touchUserIds = Sets.newHashSet();
        // 是否通知本人
        if (notification.getIsNotify() == 1) {
            for (QualityCheckLogEs checkLog : checkList) {
                if (!chargeIds.contains(checkLog.getSendWeworkUserId())
                        && !departMasterIds.contains(checkLog.getSendWeworkUserId())
                        && !touchUserIds.contains(checkLog.getSendWeworkUserId())) {
                    remindService.asyncSendMsg(corpId, checkLog.getSendWeworkUserId(), notifyContent);
                    touchUserIds.add(checkLog.getSendWeworkUserId());
                }
            }
        }
        // 修改记录的批量通知已发送编号
        Set<String> ids = checkList.stream().map(QualityCheckLogEs::getId).collect(Collectors.toSet());
        // Clearing batchNotify removes these logs from the next queryBatchNotify; if this bulk
        // update fails, they stay flagged and appear again in a later batch.
        updateBatchNotifyNo(ids, batchNotifyNo);

        // 并将该批量通知的时间存入Redis
        String key = redisKeyPrefix + "notificationNum:" + notification.getNum();
        // Written after the sends and updates; batchNotify reads it as the last send time of this
        // rule.
        redisTemplate.opsForValue().set(key, String.valueOf(curTime));
    }

    /**
     * Collects ids by target kind, looks up all names in bulk queries, writes at most five record
     * lines, adds "....." when there are more, and ends with the details link carrying the full
     * count. Example: 7 logs give 5 lines, the ellipsis, and a count of 7.
     */
    private String buildBatchNotificationTemplate(String corpId, String batchNotifyNo, List<QualityCheckLogEs> checkList) {
        // 收集员工工号、群、内部成员和客户关系
        Set<String> weworkUserNums = Sets.newHashSet();
        Set<String> chatRoomIds = Sets.newHashSet();
        Set<String> innerUserIds = Sets.newHashSet();
        Set<ContactWeworkNumPair> contactWeworkPairs = Sets.newHashSet();
        for (QualityCheckLogEs checkLog : checkList) {
            weworkUserNums.add(checkLog.getSendWeworkUserNum());
            // One-to-one targets are internal users when externalType is 0 and contacts otherwise,
            // the contacts keyed by (user num, contact id) pairs; group targets are room ids.
            if (checkLog.getTargetType() == 1) {
                if (checkLog.getExternalType() == 0) {
                    innerUserIds.add(checkLog.getReceiveTargetId());
                } else {
                    ContactWeworkNumPair pair = new ContactWeworkNumPair(checkLog.getSendWeworkUserNum(), checkLog.getReceiveTargetId());
                    contactWeworkPairs.add(pair);
                }
            } else if (checkLog.getTargetType() == 2) {
                chatRoomIds.add(checkLog.getReceiveTargetId());
            }
        }
        Map<String, String> weworkUserNameMap = weworkUserMapper.queryWeworkUserNameMapByNums(corpId, weworkUserNums);
        Map<String, String> contactRemarkNameMap = Maps.newHashMap();
        // 查询客户备注
        List<WeworkContactRelationDto> pairList = weworkContactRelationMapper.queryContactRelationByPair(corpId, contactWeworkPairs);
        // Remarks are keyed only by contact id, so when one contact appears in several returned
        // rows the last row's remark wins.
        for (WeworkContactRelationDto pair : pairList) {
            contactRemarkNameMap.put(pair.getContactId(), pair.getRemark());
        }
        Map<String, String> chatRoomNameMap = weworkChatRoomMapper.queryNameMap(corpId, chatRoomIds);
        Map<String, String> innerUserNameMap = Maps.newHashMap();
        // Internal user names are queried only when some log has an internal target; otherwise an
        // empty map is used.
        if (CollectionUtils.isNotEmpty(innerUserIds)) {
            innerUserNameMap = weworkUserMapper.queryWeworkUserNameMap(corpId, innerUserIds);
        }

        StringBuilder str = new StringBuilder("【违规通知】 \n");

        int count = checkList.size();
        for (int i = 0; i < count && i < 5; i++) {
            QualityCheckLogEs checkLog = checkList.get(i);
            String weworkUserName = weworkUserNameMap.get(checkLog.getSendWeworkUserNum());
            String contactName = contactRemarkNameMap.get(checkLog.getReceiveTargetId());
            // For internal targets the name comes from the internal user map, not from the contact
            // remarks.
            if (checkLog.getExternalType() == 0) {
                contactName = innerUserNameMap.get(checkLog.getReceiveTargetId());
            }
            String chatRoomName = chatRoomNameMap.get(checkLog.getReceiveTargetId());

            String action;
            if (checkLog.getType() == 0) {
                if (CollectionUtils.isNotEmpty(checkLog.getWords())) {
                    String words = checkLog.getWords().stream().map(QualityCheckWordEs::getTriggerWord).collect(Collectors.joining(","));
                    action = "聊天消息违规 (" + words + ")";
                } else {
                    action = "聊天消息违规";
                }
            } else if (checkLog.getType() == 1) {
                action = QualityBehaviorType.getByType(checkLog.getTriggerBehavior()).getDesc();
            } else {
                action = "";
                log.warn("未知的触发类型: {}", checkLog.getType());
            }

            QualitySenderType senderType = QualitySenderType.getByType(checkLog.getSenderType());
            if (senderType == QualitySenderType.WEWORK_CONTACT) { //客户发送
                str.append("客户 [").append(contactName).append("] ");
            } else { //业务员发送
                str.append("员工 [").append(weworkUserName).append("] ");
            }
            if (checkLog.getTargetType() == 1) { //消息接收对象
                if (senderType == QualitySenderType.WEWORK_CONTACT) {
                    str.append("对员工 [").append(weworkUserName).append("] ");
                } else {
                    str.append("对客户 [").append(contactName).append("] ");
                }
            } else if (checkLog.getTargetType() == 2) {
                str.append("在群里 [").append(chatRoomName).append("] ");
            }
            str.append(action).append(" \n");
        }

        // Only the first five logs are written out, but the count in the footer is the full list
        // size.
        if (count > 5) {
            str.append("..... \n");
        }
        str.append(String.format(BATCH_NOTIFY_DETAILS, count, scrmManagerHost, corpId, batchNotifyNo));
        return str.toString();
    }

    @Override
    public void save(QualityCheckLogEs checkLog) {
        save(Collections.singletonList(checkLog));
    }

    @Override
    public void save(List<QualityCheckLogEs> list) {
        //bulk insert trigger
        BulkRequest triggerBulkRequest = new BulkRequest();
        for (QualityCheckLogEs qualityCheckLogEs : list) {
            if (CollectionUtils.isEmpty(qualityCheckLogEs.getWords())){
                continue;
            }
            for (QualityCheckWordEs wordEs : qualityCheckLogEs.getWords()) {
                QualityCheckTriggerLogEs triggerGroupEs = getQualityCheckTriggerGroupEs(qualityCheckLogEs, wordEs);
                IndexRequest indexRequest = new IndexRequest(triggerIndex, "doc", triggerGroupEs.getId());
                indexRequest.source(JSON.toJSONString(triggerGroupEs), XContentType.JSON);
                triggerBulkRequest.add(indexRequest);
            }
        }
        if (!triggerBulkRequest.requests().isEmpty()){
            try {
                BulkResponse bulkResponse = restHighLevelClient.bulk(triggerBulkRequest, new Header[0]);
                log.info("bulk response:{}", bulkResponse.status());
            } catch (Exception e) {
                log.error("bulk save quality_check_log_trigger failed, bulkRequest:{}", triggerBulkRequest, e);
            }
        }

        BulkRequest bulkRequest = new BulkRequest();
        for (QualityCheckLogEs qualityCheckLogEs : list) {
            IndexRequest indexRequest = new IndexRequest(index, "doc", qualityCheckLogEs.getId());
            indexRequest.source(JSON.toJSONString(qualityCheckLogEs), XContentType.JSON);
            bulkRequest.add(indexRequest);
        }
        try {
            BulkResponse bulkResponse = restHighLevelClient.bulk(bulkRequest, new Header[0]);
            log.info("bulk response:{}", bulkResponse.status());
        } catch (Exception e) {
            log.error("bulk save quality_check_log failed, bulkRequest:{}", bulkRequest, e);
        }
    }

    private QualityCheckTriggerLogEs getQualityCheckTriggerGroupEs(QualityCheckLogEs qualityCheckLogEs, QualityCheckWordEs wordEs) {
        // The trigger id joins the log id, group id and the hash of the word: log m1, group 7,
        // word hash 99 gives "m1_7_99". The same word in the same group for the same log therefore
        // always maps to one document.
        String id = qualityCheckLogEs.getId() + "_" + wordEs.getTriggerGroupId() + "_" + wordEs.getTriggerWord().hashCode();
        QualityCheckTriggerLogEs triggerGroupEs = new QualityCheckTriggerLogEs();
        triggerGroupEs.setId(id);
        triggerGroupEs.setMsgId(qualityCheckLogEs.getMsgId());
        triggerGroupEs.setBizId(qualityCheckLogEs.getBizId());
        triggerGroupEs.setCorpId(qualityCheckLogEs.getCorpId());
        triggerGroupEs.setSenderType(qualityCheckLogEs.getSenderType());
        triggerGroupEs.setTriggerGroupId(wordEs.getTriggerGroupId());
        triggerGroupEs.setTriggerWord(wordEs.getTriggerWord());
        triggerGroupEs.setCreateTime(qualityCheckLogEs.getCreateTime());
        triggerGroupEs.setSendWeworkUserId(qualityCheckLogEs.getSendWeworkUserId());
        triggerGroupEs.setReceiveTargetId(qualityCheckLogEs.getReceiveTargetId());
        triggerGroupEs.setIsRevoke(qualityCheckLogEs.getIsRevoke());
        return triggerGroupEs;
    }

    @Override
    public QualityCheckLogEs getByMsgId(String msgId) {
        // 1.构建请求
        GetRequest request = new GetRequest(index, "doc", msgId);
        // 2.客户端发送请求，获取响应对象
        GetResponse response;
        try {
            response = restHighLevelClient.get(request, new Header[0]);
            log.info("get checkLog, result:{}", response);
        } catch (IOException e) {
            log.error("get elasticsearch failed, request={}", request, e);
            return null;
        }

        QualityCheckLogEs result = null;
        // 3.解析响应结果
        if (response.isExists()) {
            try {
                result = JacksonUtil.str2Obj(response.getSourceAsString(), QualityCheckLogEs.class);
            } catch (Exception e) {
                log.error("解析记录失败",e);
            }
        } else {
            log.info("没有查询到符合条件的数据");
        }
        return result;
    }

    @Override
    public void updateRevoke(QualityCheckLogEs checkLog, Long msgTime) {
        log.info("update revoke checkLog:{}, msgTime:{}", checkLog, msgTime);
        long revokeTime;
        if (msgTime != null) {
            revokeTime = msgTime;
        } else {
            revokeTime = System.currentTimeMillis();
        }
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("isRevoke", 1);
        jsonMap.put("revokeTime", revokeTime);
        jsonMap.put("updateTime", System.currentTimeMillis());

        UpdateRequest updateRequest = new UpdateRequest(index, "doc", checkLog.getId());
        try {
            updateRequest.doc(jsonMap);
            updateRequest.retryOnConflict(3);
            UpdateResponse response = restHighLevelClient.update(updateRequest, new Header[0]);
            if (response.getResult() == DocWriteResponse.Result.UPDATED) {
                log.info("doc updated successfully.");
            } else if (response.getResult() == DocWriteResponse.Result.NOOP) {
                log.info("No changes to the document.");
            }
        } catch (IOException e) {
            log.error("update failed:{}", updateRequest, e);
        }

        updateBehaviorRevoke(checkLog.getMsgId());
    }

    /**
     * 更新已经触发的行为的撤回状态
     * @param msgId 消息id
     */
    public void updateBehaviorRevoke(String msgId) {
        log.info("updateBehaviorRevoke msgId: {}", msgId);
        // The keyword subfield gives an exact term match on the whole msgId rather than on
        // analyzed tokens.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.termQuery("msgId.keyword", msgId));
        SearchRequest searchRequest = new SearchRequest(triggerIndex);
        searchRequest.types("doc");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // One page of at most 9999 hits starting at 0; matching documents beyond that are not
        // returned or updated.
        searchSourceBuilder.size(9999);
        searchSourceBuilder.from(0);
        searchRequest.source(searchSourceBuilder);
        log.info("updateBehaviorRevoke searchRequest: {}", searchRequest.source().toString());
        SearchResponse searchResponse;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (IOException e) {
            log.error("updateBehaviorRevoke Search es failed, searchRequest={}", searchRequest, e);
            return;
        }
        log.info("updateBehaviorRevoke searchResponse: {}", searchResponse);
        SearchHits hits = searchResponse.getHits();
        if (hits.getTotalHits() == 0) {
            log.info("没有查询到符合条件的数据");
            return;
        }
        List<QualityCheckTriggerLogEs> result = Lists.newArrayListWithCapacity((int) hits.getTotalHits());

        for (SearchHit searchHit : hits.getHits()) {
            String sourceAsString = searchHit.getSourceAsString();
            QualityCheckTriggerLogEs chatMsg = JSON.parseObject(sourceAsString, QualityCheckTriggerLogEs.class);
            result.add(chatMsg);
        }
        log.info("updateBehaviorRevoke get result size: {}, msgId: {}", result.size(), msgId);
        if (CollectionUtils.isEmpty(result)) {
            return;
        }

        for (QualityCheckTriggerLogEs logEs : result) {
            log.info("updateBehaviorRevoke update id: {}", logEs.getId());
            UpdateRequest updateRequest = new UpdateRequest(triggerIndex, "doc", logEs.getId());
            try {
                XContentBuilder builder3 =
                        XContentFactory.jsonBuilder().startObject().field("isRevoke", 1).endObject();
                updateRequest.doc(builder3);
                UpdateResponse response = restHighLevelClient.update(updateRequest, new Header[0]);
                if (response.getResult() == DocWriteResponse.Result.UPDATED) {
                    log.info("updateBehaviorRevoke successfully.");
                } else if (response.getResult() == DocWriteResponse.Result.NOOP) {
                    log.info("updateBehaviorRevoke No changes to the document.");
                }
            } catch (IOException e) {
                log.error("update failed:{}", updateRequest, e);
            }
        }
    }

    /**
     * Stores the batch flag and rule id on the log with a partial update, retried up to 3 times on
     * conflict. A failure is only logged, and then batchNotification will not pick the log up.
     */
    private void updateNotificationId(QualityCheckLogEs checkLog) {
        log.info("update notification, id:{}", checkLog.getId());
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("batchNotify", checkLog.getBatchNotify());
        jsonMap.put("notificationId", checkLog.getNotificationId());
        jsonMap.put("updateTime", System.currentTimeMillis());
        UpdateRequest updateRequest = new UpdateRequest(index, "doc", checkLog.getId()).doc(jsonMap);
        updateRequest.retryOnConflict(3);
        try {
            UpdateResponse updateResponse = restHighLevelClient.update(updateRequest, new Header[0]);
            if (updateResponse.getResult() == DocWriteResponse.Result.UPDATED) {
                log.info("update notification success id:{}", checkLog.getId());
            }
        } catch (IOException e) {
            log.error("update notification failed, id:{}", checkLog.getId(), e);
        }

    }

    private List<QualityCheckLogEs> queryBatchNotify() {
        // Returns every log flagged batchNotify=1, ascending by createTime, up to 9999 hits; an
        // empty list on a search error or when nothing is flagged.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.termQuery("batchNotify", 1));
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.types("doc");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.sort("createTime", SortOrder.ASC);
        searchSourceBuilder.size(9999);
        searchSourceBuilder.from(0);
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (IOException e) {
            log.error("Search es failed, searchRequest={}", searchRequest, e);
            return Collections.emptyList();
        }
        SearchHits hits = searchResponse.getHits();
        if (hits.getTotalHits() == 0) {
            log.info("没有查询到符合条件的数据");
            return Collections.emptyList();
        }
        List<QualityCheckLogEs> result = Lists.newArrayListWithCapacity((int) hits.getTotalHits());

        for (SearchHit searchHit : hits.getHits()) {
            String sourceAsString = searchHit.getSourceAsString();
            QualityCheckLogEs chatMsg = JSON.parseObject(sourceAsString, QualityCheckLogEs.class);
            result.add(chatMsg);
        }
        return result;
    }

    /**
     * Applies the same field map, flag 0 plus batch number and update time, to every id in one
     * bulk request, each update retried up to 3 times on conflict.
     */
    private void updateBatchNotifyNo(Set<String> ids, String batchNotifyNo) {
        log.info("update batchNotifyNo:{}, ids:{}", batchNotifyNo, ids);
        // 清除待批量通知标记并记录批次号
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("batchNotify", 0);
        jsonMap.put("batchNotifyNo", batchNotifyNo);
        jsonMap.put("updateTime", System.currentTimeMillis());

        BulkRequest bulkRequest = new BulkRequest();
        for (String id : ids) {
            UpdateRequest updateRequest = new UpdateRequest(index, "doc", id).doc(jsonMap);
            updateRequest.retryOnConflict(3);
            bulkRequest.add(updateRequest);
        }
        try {
            BulkResponse bulkResponse = restHighLevelClient.bulk(bulkRequest, new Header[0]);
            log.info("bulk response:{}", bulkResponse.status());
        } catch (IOException e) {
            log.error("bulk update batchNotifyNo failed, bulkRequest:{}", bulkRequest, e);
        }
    }

}
