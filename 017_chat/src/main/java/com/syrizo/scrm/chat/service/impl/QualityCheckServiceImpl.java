/*
 * Runs chat quality checks: it screens each sent text, business card and red-packet message, and
 * each contact-deletion event, against a corporation's sensitive-word and behavior settings, and
 * stores a QualityCheckLog for each hit. handleMessage reads the message type and routes text to
 * matchSensitiveWord, and cards or red packets to buildBehaviorLog. The two deletion callbacks run
 * their tasks on a single background thread. Every stored hit goes to notification, which picks
 * the first matching notification rule. That rule either alerts its recipients at once or marks
 * the log for batchNotification. batchNotification runs later and uses a Redis timestamp for each
 * rule to space out summary messages. A separate per-user statistics counter is bumped only when
 * the behavior setting table marks that check as open.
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
import com.syrizo.scrm.chat.check.CorpWordTree;
import com.syrizo.scrm.chat.check.MatchedResult;
import com.syrizo.scrm.chat.check.MatchedType;
import com.syrizo.scrm.chat.check.MatchedWord;
import com.syrizo.scrm.chat.service.CacheService;
import com.syrizo.scrm.chat.service.ChatMsgDelayQueueManager;
import com.syrizo.scrm.chat.service.QualityCheckService;
import com.syrizo.scrm.common.dto.CorpSensitiveWordBehaviorDto;
import com.syrizo.scrm.common.enums.QualityBehaviorType;
import com.syrizo.scrm.common.enums.QualityCheckType;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkContactIdMapper;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkUserIdMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkConversation;
import com.syrizo.scrm.dal.chat.mapper.WeworkConversationMapper;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckBehaviorSetting;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckLog;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckNotification;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckBehaviorSettingMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckLogMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckNotificationMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckNotificationScopeMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordGroupMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkNumPair;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkPair;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkContactRelationDto;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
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

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

@Deprecated
public class QualityCheckServiceImpl implements QualityCheckService {

    private static final Logger log = LoggerFactory.getLogger(QualityCheckServiceImpl.class);

    @Autowired
    private CorpWordTree corpWordTree;

    @Autowired
    private CacheService cacheService;

    @Resource
    private WeworkInsightService weworkInsightService;

    @Resource
    private QualityCheckLogMapper qualityCheckLogMapper;

    @Autowired
    private ChatMsgDelayQueueManager delayQueueManager;

    @Autowired
    private IdGen idGen;

    @Autowired
    private RemindService remindService;

    @Autowired
    private NodeService nodeService;

    @Resource
    private WeworkContactRelationMapper contactRelationMapper;

    @Resource
    private QualityCheckNotificationMapper notificationMapper;

    @Resource
    private QualityCheckNotificationScopeMapper notificationScopeMapper;

    @Resource
    private OrganizationMapper organizationMapper;

    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private QualityCheckBehaviorSettingMapper behaviorSettingMapper;

    @Resource
    private QualityCheckWordGroupMapper wordGroupMapper;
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
     * Prefix for the Redis keys that hold, for each notification rule, the time of its last batch
     * send. The full key is this prefix plus "notificationNum:" plus the rule's num.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    /**
     * Two properties joined with nothing between them, the protocol followed by the manager
     * domain. Every link placed into reminder and notification texts starts with this value.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}")
    private String scrmManagerHost;


    /**
     * Only messages whose type string is in this set get past the filter in handleMessage. Those
     * are text, card, red packet and external red packet; every other type is logged and dropped.
     */
    private static final Set<String> SENSITIVE_TYPES
            = Sets.newHashSet(ChatMsgType.TEXT.getValue(), ChatMsgType.CARD.getValue(),
            ChatMsgType.REDPACKET.getValue(), ChatMsgType.EXTERNAL_REDPACKET.getValue());

    /**
     * One worker thread, so the deletion tasks run one at a time in the order they were submitted.
     * Callers return right away and never see a task's outcome.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Reminder sent to an employee after a customer deletes them. The placeholders, in order, are
     * the contact's remark, scrmManagerHost, the corp id and the contact id; the last three build
     * the customer-detail link.
     */
    private static final String REMIND_STR = "【客户流失提醒】\n [%s]删除了你的企业微信，请关注并及时跟进，避免客户流失\n\n" +
            ">><a href=\"%s/clientSide?corpId=%s&contactId=%s\">查看客户详情</a>";

    /**
     * Body of an immediate alert. The placeholders are the employee name, a relation phrase ("to a
     * friend" or "in a group"), the contact or group name, and the action text built in
     * notification.
     */
    private static final String NOTIFICATION_FORMAT = "【违规通知】\n 员工[%s] %s [%s] %s！\n\n ";

    /**
     * Context link appended when the log has a conversation id. notification fills the
     * weworkUserId slot with the sender's user num, not the user id.
     */
    private static final String CONTEXT_FORMAT = ">><a href=\"%s/sessionContext?corpId=%s&weworkUserId=%s&conversationId=%s&msgId=%s\">查看上下文</a>";
    /**
     * Customer-detail link. It is appended only when notification receives a non-empty contactId.
     */
    private static final String CONTACT_FORMAT = "   >><a href=\"%s/clientSide?corpId=%s&contactId=%s\">查看客户详情</a>";

    /**
     * One line per log in a batch summary. It takes the same four values as NOTIFICATION_FORMAT.
     */
    private static final String BATCH_NOTIFY_TEMPLATE = "员工 [%s] %s [%s] %s \n";

    /**
     * Closing line of a batch summary: the total log count, then a link keyed by the batch number
     * that doDatchNotification also writes onto the logs.
     */
    private static final String BATCH_NOTIFY_DETAILS = "共%s条违规记录， >><a href=\"%s/viloationNotice?corpId=%s&batchNo=%s\">查看详情</a>";

    /**
     * Entry point for each archived chat message. It returns early on null, on recalls, on
     * unwanted types, and when the corporation's switch or the data is missing. Otherwise it
     * resolves the stored ids and dispatches by type. A branch returns when nothing was recorded,
     * so the closing log line marks a recorded violation.
     */
    @Override
    public void handleMessage(ChatMsg chatMsg) {
        if (chatMsg == null) {
            return;
        }
        // A recall is handed to the delay queue manager and goes through no check. Any action
        // other than "recall" or "send" falls through to the filter below and is dropped there.
        if (chatMsg.getAction().equals("recall")) {
            delayQueueManager.dealRecallMsg(chatMsg);
            return;
        }

        // Both conditions must hold to continue. For example, a "send" of a type outside
        // SENSITIVE_TYPES, or a text with any other action, ends here.
        if (!chatMsg.getAction().equals("send") || !SENSITIVE_TYPES.contains(chatMsg.getMsgType())) {
            log.info("不是关注的消息类型,msgId={}", chatMsg.getMsgId());
            return;
        }

        // When the corporation's record has isNewDkf equal to 1, the message carries decrypted
        // ids. The corp id is then taken from the record found by bizId, and the sender and first
        // recipient are mapped through the agent mapper tables. In that case a missing corp record
        // stops processing.
        int useAgent = queryNewDKF(chatMsg.getBizId());
        String corpId = chatMsg.getCorpId();
        String weworkUserId = chatMsg.getFrom();
        // The first recipient is taken as the contact, even for group chats. buildLog and
        // buildBehaviorLog use the room id instead when the talker type is a chat room.
        String contactId = chatMsg.getTolist().get(0);
        if (useAgent == 1) {
            WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(chatMsg.getBizId());
            if (weworkCorp == null) {
                log.warn("weworkCorp is null corpId: {}", corpId);
                return;
            }
            corpId = weworkCorp.getCorpId();
            weworkUserId = agentDecryptWeworkUserIdMapper.queryByDecryptUserId(chatMsg.getBizId(), weworkUserId);
            contactId = agentDecryptWeworkContactIdMapper.queryByDecryptContactId(chatMsg.getBizId(), contactId);
        }
        // The resolved ids are written back onto the message. Every later step reads the encrypt*
        // getters, not getCorpId or getFrom, so this must happen before the switch.
        chatMsg.setEncryptCorpId(corpId);
        chatMsg.setEncryptFormId(weworkUserId);
        chatMsg.setEncryptToId(contactId);
        // The user num can come back blank. buildBehaviorLog stops on a blank num, while buildLog
        // stores whatever value it gets.
        String weworkUserNum = cacheService.queryUserNum(corpId, weworkUserId);

        switch (ChatMsgType.getType(chatMsg.getMsgType())) {
            case TEXT:
                // Word groups are scoped to departments, so a sender with no known department
                // cannot match any group and the message is skipped.
                Set<Integer> departmentIds = cacheService.queryUserNode(corpId, weworkUserId);

                if (CollectionUtils.isEmpty(departmentIds)) {
                    log.info("未找到发送人所属部门,msgId={},from={}", chatMsg.getMsgId(), chatMsg.getFrom());
                    return;
                }

                // 检测敏感词
                if (matchSensitiveWord(chatMsg, departmentIds, weworkUserNum)) {
                    return;
                }
                break;
            // A card is recorded only when the corporation's behavior DTO has sendCardCheck on.
            // This switch is separate from the behavior setting row that checkBehaviorOpen reads
            // later for statistics.
            case CARD:
                Integer cardBehavior = QualityBehaviorType.CARD.getType();
                CorpSensitiveWordBehaviorDto behaviorDto = corpWordTree.getBehaviorDto(chatMsg.getBizId());
                if (!Objects.isNull(behaviorDto) && behaviorDto.isSendCardCheck()) {
                    // 开启了发送名片检测
                    if (buildBehaviorLog(chatMsg, weworkUserNum, cardBehavior,chatMsg.getCard(),QualityBehaviorType.CARD.getDesc())) {
                    	return;
					}
                }else {
                    log.info("未开启名片检测开关,msgId={},from={}", chatMsg.getMsgId(), chatMsg.getFrom());
                    return;
                }
                break;
            // Both red-packet types share one path. The message goes to the insight service before
            // the check switch is read, so that call happens even when red-packet checking is off.
            case EXTERNAL_REDPACKET:
            case REDPACKET:
            	//调用企微洞察接口，处理红包
                weworkInsightService.handleRedPacketMsg(chatMsg);
                // The DTO is read again here because the variable declared in the CARD case is
                // only in scope, not assigned, on this path.
                behaviorDto = corpWordTree.getBehaviorDto(chatMsg.getBizId());
                if (!Objects.isNull(behaviorDto) && behaviorDto.isSendHongbaoCheck()) {
                    Integer redPacketBehavior = QualityBehaviorType.RED_PACKAGE.getType();
                	if (buildBehaviorLog(chatMsg, weworkUserNum, redPacketBehavior,chatMsg.getRedPacket(),QualityBehaviorType.RED_PACKAGE.getDesc())) {
                		return;
					}
                } else {
                    log.info("未开启红包检测开关,msgId={},from={}", chatMsg.getMsgId(), chatMsg.getFrom());
                    return;
                }
                break;
            default:
                // DO NOTHING
        }

        // Reached after a branch stored a violation. For the default case, it is reached with
        // nothing stored.
        log.info("qualityCheck find msgId={}", chatMsg.getMsgId());
    }

    /**
     * 匹配消息中的敏感词，只打印匹配结果，不入库也不通知
     */
    public void test(ChatMsg chatMsg) {
        // Runs the same word-matching and department-intersection steps as matchSensitiveWord, but
        // with the raw corp id and sender. It writes the resulting logs to the log output and
        // stores or sends nothing.
        String encryptCorpId = chatMsg.getCorpId();
        String weworkUserNum = cacheService.queryUserNum(encryptCorpId, chatMsg.getFrom());
        Set<Integer> departmentIds = cacheService.queryUserNode(encryptCorpId, chatMsg.getFrom());
        if (CollectionUtils.isEmpty(departmentIds)) {
            log.info("未找到发送人所属部门,msgId={},from={}", chatMsg.getMsgId(), chatMsg.getFrom());
            return;
        }
        // 检测敏感词
        MatchedResult result = corpWordTree.matchSensitiveWord(chatMsg.getBizId(), chatMsg.getText().getContent());
        if (result == null) {

            log.info("未匹配到敏感词, msgId={}", chatMsg.getMsgId());
            return;
        }
        List<QualityCheckLog> matchList = Lists.newArrayList();
        // This walks each matched word and each group that contains it. A pair counts only if the
        // sender's departments overlap the departments the cache returns for that group's node
        // ids.
        for (MatchedWord matchedWord : result.getMatchedWordList()) {
            for (MatchedType item : matchedWord.getTypes()) {
                Set<Integer> nodeIds = corpWordTree.getNodeIdsByGroupId(chatMsg.getBizId(), item.getGroupId());
                Set<Integer> allDepartmentIds = cacheService.queryAllDepartment(encryptCorpId, nodeIds);
                if (CollectionUtils.containsAny(departmentIds, allDepartmentIds)) {
                    QualityCheckLog dto = buildLog(chatMsg, matchedWord, item, weworkUserNum);
                    if (dto == null) {
                        continue;
                    }
                    matchList.add(dto);
                }
            }
        }
        log.info("matchList:{}", matchList);
    }

    /**
     * Returns true when nothing was stored, meaning the caller should stop quietly. Returns false
     * after at least one log was inserted and notification was called. The word-tree match is
     * looked up by bizId, and the department lookups use the resolved corp id.
     */
    private boolean matchSensitiveWord(ChatMsg chatMsg,
                                       Set<Integer> departmentIds,
                                       String weworkUserNum) {
        MatchedResult result = corpWordTree.matchSensitiveWord(chatMsg.getBizId(), chatMsg.getText().getContent());
        // A null result means no word in the group tree matched the text.
        if (result == null) {
            log.info("未匹配到敏感词, msgId={}", chatMsg.getMsgId());
            return true;
        }

        List<QualityCheckLog> matchList = Lists.newArrayList();
        // The same word can yield several logs, one per group whose scope includes the sender. For
        // example, if the sender is in department 12 and one group expands to {10, 11, 12}, that
        // pair produces a log; a group expanding to {20} does not.
        for (MatchedWord matchedWord : result.getMatchedWordList()) {
            for (MatchedType item : matchedWord.getTypes()) {
                Set<Integer> nodeIds = corpWordTree.getNodeIdsByGroupId(chatMsg.getBizId(), item.getGroupId());
                Set<Integer> allDepartmentIds = cacheService.queryAllDepartment(chatMsg.getEncryptCorpId(), nodeIds);
                if (CollectionUtils.containsAny(departmentIds, allDepartmentIds)) {
                    QualityCheckLog dto = buildLog(chatMsg, matchedWord, item, weworkUserNum);
                    if (dto == null) {
                        continue;
                    }
                    matchList.add(dto);
                }
            }
        }

        // Words matched but every group was out of scope, or buildLog rejected every pair. Nothing
        // is stored in that case.
        if (CollectionUtils.isEmpty(matchList)) {
            log.info("匹配到敏感词,但没有和监听部门没有交集,corpId={},words={}", result.getCorpId(), result.getMatchedWordList());
            return true;
        }

        log.info("matchSensitiveWord insert trigger");
        // The statistics counter is bumped once per message, not once per matched pair, and before
        // the logs are inserted.
        handleWeworkContactTriggerReplyMsg(chatMsg.getBizId(),new Date(chatMsg.getMsgTime()),chatMsg.getEncryptFormId(),QualityCheckType.WORD.getType());
        qualityCheckLogMapper.batchInsert(matchList);

        // The customer-detail link is only added for one-to-one contact chats. For group chats
        // contactId stays null.
        String contactId = null;
        if (TalkerType.CONTACT.getValue() == chatMsg.getTalkerType()) {
            contactId = chatMsg.getEncryptToId();
        }
        // Each distinct group id that hit is turned into a group num. notification uses these nums
        // to pick the rules that cover any of those groups.
        Set<Long> wordGroupIds = matchList.stream().map(QualityCheckLog::getTriggerGroupId).collect(Collectors.toSet());
        List<String> wordNums = wordGroupMapper.queryGroupNumByIds(chatMsg.getEncryptCorpId(), wordGroupIds);
        // Only the first log is passed, so a single alert describes the message. In batch mode the
        // message-id update inside notification marks every row sharing this message id.
        notification(matchList.get(0), wordNums, null, null, contactId);
        return false;
    }

    /**
     * Stores one behavior log for a card or red packet and then calls notification. It returns
     * true without storing anything when the user num is blank, the talker type is neither contact
     * nor chat room, or the target id is blank. It returns false once stored.
     */
    private boolean buildBehaviorLog(ChatMsg chatMsg,
                                             String weworkUserNum
            ,Integer behavior,Object content,String behaviorType) {
        if (StringUtils.isBlank(weworkUserNum)) {
            return true;
        }
        QualityCheckLog dto = new QualityCheckLog();
        dto.setNum(idGen.getNum());
        dto.setBizId(chatMsg.getBizId());
        dto.setCorpId(chatMsg.getEncryptCorpId());
        // The card or red-packet object is stored as JSON text in the content field. Word logs
        // store the raw message text instead.
        dto.setContent(JSON.toJSONString(content));
        dto.setExternalType(chatMsg.getExternalContact() ? 1 : 0);
        // A null revoke flag counts as not revoked. The revoke time is filled with the message
        // time either way.
        dto.setIsRevoke(chatMsg.getIsRevoked() != null && chatMsg.getIsRevoked() ? 1 : 0);
        dto.setRevokeTime(new Date(chatMsg.getMsgTime()));
        dto.setTriggerBehavior(behavior);
        dto.setTriggerWord("");
        dto.setTriggerGroupId(0L);
        dto.setCreateTime(new Date());
        dto.setMsgId(chatMsg.getMsgId());
        dto.setMsgTime(new Date(chatMsg.getMsgTime()));
        dto.setMsgType(chatMsg.getMsgType());
        dto.setSendWeworkUserId(chatMsg.getEncryptFormId());
        dto.setTargetType(chatMsg.getTalkerType());
        String contactId = null;
        // For a one-to-one chat, the target is the resolved contact, which is also used for the
        // detail link. For a room, the target is the room id, and no contact link is produced.
        if (TalkerType.CONTACT.getValue() == chatMsg.getTalkerType()) {
            dto.setReceiveTargetId(chatMsg.getEncryptToId());
            contactId = chatMsg.getEncryptToId();
        } else if (TalkerType.CHATROOM.getValue() == chatMsg.getTalkerType()) {
            dto.setReceiveTargetId(chatMsg.getRoomId());
        } else {
            return true;
        }

        if (StringUtils.isBlank(dto.getReceiveTargetId())) {
            return true;
        }

        dto.setType(QualityCheckType.BEHAVIOR.getType());
        dto.setSendWeworkUserNum(weworkUserNum);
        dto.setUpdateTime(new Date());
        dto.setConversationId(chatMsg.getConversationId());

        // The log is inserted before the setting check. A card or red packet is therefore stored
        // whenever the DTO switch is on, even if the setting row is closed and no statistics are
        // counted.
        qualityCheckLogMapper.insertSelective(dto);

        // 走规则,去表中查找是否启用这种行为规则
        if (checkBehaviorOpen(chatMsg.getBizId(), behaviorType)) {
            log.info("send card or redPacket insert trigger");
            handleWeworkContactTriggerReplyMsg(chatMsg.getBizId(),new Date(chatMsg.getMsgTime()),chatMsg.getEncryptFormId(),QualityCheckType.BEHAVIOR.getType());
        }

        // The behavior num picks the notification rules that cover this behavior. notification
        // then decides whether anyone is alerted.
        String behaviorNum = behaviorSettingMapper.queryBehaviorNum(chatMsg.getEncryptCorpId(), behavior);
        notification(dto, null, behaviorNum, null, contactId);
        return false;
    }

    /**
     * Builds, without storing, one word log for a matched word and group. It returns null when the
     * talker type is neither contact nor chat room, or when the target id is blank; callers skip
     * nulls.
     */
    private QualityCheckLog buildLog(ChatMsg chatMsg, MatchedWord matchedWord, MatchedType item, String weworkUserNum) {
        QualityCheckLog dto = new QualityCheckLog();
        dto.setNum(idGen.getNum());
        dto.setBizId(chatMsg.getBizId());
        dto.setCorpId(chatMsg.getEncryptCorpId());
        dto.setContent(chatMsg.getText().getContent());
        dto.setExternalType(chatMsg.getExternalContact() ? 1 : 0);
        dto.setIsRevoke(chatMsg.getIsRevoked() != null && chatMsg.getIsRevoked() ? 1 : 0);
        dto.setRevokeTime(new Date(chatMsg.getMsgTime()));
        dto.setTriggerGroupId(item.getGroupId());
        dto.setTriggerWord(matchedWord.getWord());
        // Word logs carry the NONE behavior, a blank group is never set, and type WORD marks the
        // row for the action text in notification.
        dto.setTriggerBehavior(QualityBehaviorType.NONE.getType());
        dto.setCreateTime(new Date());
        dto.setMsgId(chatMsg.getMsgId());
        dto.setMsgTime(new Date(chatMsg.getMsgTime()));
        dto.setMsgType(chatMsg.getMsgType());
        dto.setSendWeworkUserId(chatMsg.getEncryptFormId());
        dto.setTargetType(chatMsg.getTalkerType());

        if (TalkerType.CONTACT.getValue() == chatMsg.getTalkerType()) {
            dto.setReceiveTargetId(chatMsg.getEncryptToId());
        } else if (TalkerType.CHATROOM.getValue() == chatMsg.getTalkerType()) {
            dto.setReceiveTargetId(chatMsg.getRoomId());
        } else {
            return null;
        }
        if (StringUtils.isBlank(dto.getReceiveTargetId())) {
            log.info("receiveTargetId is empty, dto: {}", dto);
            return null;
        }
        dto.setType(QualityCheckType.WORD.getType());
        dto.setSendWeworkUserNum(weworkUserNum);
        dto.setUpdateTime(new Date());
        dto.setConversationId(chatMsg.getConversationId());
        return dto;
    }

    /**
     * Called for the event where an employee deletes an external contact. The work runs on
     * executorService, and any exception is caught and logged inside the task.
     */
    @Override
    public void handleDelContact(DelExternalContact event) {
        log.info("handleDelContact with event={}", event);
        executorService.submit(
                () -> {
                    try {
                        delContactTask(event);
                    } catch (Exception e) {
                        log.error("delContactTask with error", e);
                    }
                }
        );
    }

    /**
     * Records a DEL_CONTACT behavior log when the corporation's behavior DTO has delContactCheck
     * on. It then bumps statistics if the behavior setting is open, and calls notification with
     * the contact id from the event.
     */
    private void delContactTask(DelExternalContact event) {
        String corpId = event.getToUserName();
        WeworkCorp weworkCorp = weworkCorpMapper.getByCorpId(corpId);
        if (weworkCorp == null) {
            log.warn("not find weworkCorp, corpId: {}", corpId);
            return;
        }
        Long bizId = weworkCorpMapper.getByCorpId(corpId).getBizId();
        CorpSensitiveWordBehaviorDto behaviorDto = corpWordTree.getBehaviorDto(bizId);
        // A missing DTO counts as switched off, so the event is ignored.
        if (behaviorDto == null || !behaviorDto.isDelContactCheck()) {
            log.info("corpId={}未开启删除好友敏感行为监控", corpId);
            return;
        }

        String weworkUserId = event.getUserId();
        String contactId = event.getExternalUserId();
        int useAgent = queryNewDKF(bizId);

        // The mapped ids are used only to find the conversation. The stored log keeps the user id
        // and external id exactly as they arrive in the event.
        if (useAgent == 1) {
            // 改为查询明文
            weworkUserId = agentDecryptWeworkUserIdMapper.queryByEncryptUserId(bizId, weworkUserId);
            contactId = agentDecryptWeworkContactIdMapper.queryByEncryptContactId(bizId, contactId);
        }

        // The conversation supplies the context link and the last message id. It may be absent,
        // and then the log keeps the generated id.
        WeworkConversation conversation = weworkConversationMapper.queryConversion(corpId, weworkUserId, contactId);

        QualityCheckLog dto = new QualityCheckLog();
        dto.setNum(idGen.getNum());
        dto.setBizId(cacheService.queryBizId(corpId));
        dto.setCorpId(event.getToUserName());
        dto.setExternalType(1);
        dto.setIsRevoke(0);
        dto.setTriggerBehavior(QualityBehaviorType.DEL_CONTACT.getType());
        dto.setContent("");
        dto.setTriggerWord("");
        // A generated number stands in as the message id so the row has one. It is replaced below
        // when a conversation exists.
        dto.setMsgId(idGen.getNum());
        dto.setTriggerGroupId(0L);
        dto.setCreateTime(new Date());
        // Event time is in seconds; multiplying by 1000 gives the milliseconds Date expects. For
        // example, 1,000 becomes 1,000,000.
        dto.setMsgTime(new Date(event.getCreateTime() * 1000));
        dto.setMsgType(null);
        dto.setSendWeworkUserId(event.getUserId());
        dto.setTargetType(TalkerType.CONTACT.getValue());
        dto.setReceiveTargetId(event.getExternalUserId());
        dto.setType(QualityCheckType.BEHAVIOR.getType());
        dto.setSendWeworkUserNum(cacheService.queryUserNum(dto.getCorpId(), dto.getSendWeworkUserId()));
        dto.setUpdateTime(new Date());
        // With a conversation, the conversation id is rebuilt from the conversation's user and
        // talker ids, and the message id becomes the conversation's last message.
        if (conversation != null) {
            dto.setConversationId(ChatMsg.getConversationId(null, conversation.getWeworkUserId(), conversation.getTalkerId()));
            dto.setMsgId(conversation.getMsgId());
        }
        // The bizId is looked up from the cache three times here rather than reusing the one found
        // above. The statistics row uses the event's raw user id.
        if (checkBehaviorOpen(cacheService.queryBizId(corpId), QualityBehaviorType.DEL_CONTACT.getDesc())) {
            log.info("del contact insert trigger");
            handleWeworkContactTriggerReplyMsg(
                    cacheService.queryBizId(corpId),
                    new Date(event.getCreateTime() * 1000),
                    event.getUserId(),
                    QualityCheckType.BEHAVIOR.getType()
            );
        }
        // The row is inserted after the statistics step, so a failure while counting leaves no log
        // stored.
        qualityCheckLogMapper.insertSelective(dto);

        String behaviorNum = behaviorSettingMapper.queryBehaviorNum(corpId, QualityBehaviorType.DEL_CONTACT.getType());
        // The contact link uses the event's external id, which is the same value stored as the
        // receive target.
        notification(dto, null, behaviorNum, null, event.getExternalUserId());
        log.info("delContact weworkUserId={},contactId={}", dto.getSendWeworkUserId(), dto.getReceiveTargetId());
    }

    /**
     * Called for the event where a contact deletes an employee. delByContactTask stores the log,
     * or returns null when the corp is missing or the check is off. The statistics step and the
     * reminder to the employee still run in both cases; only the final notification needs a stored
     * log.
     */
    @Override
    public void handleDelByContact(DelFollowUser event) {
        log.info("handleDelByContact with event={}", event);
        executorService.submit(
                () -> {
                    try {
                        QualityCheckLog checkLog = delByContactTask(event);
                        // 如果开了该行为监控，写入触发回复
                        String corpId = event.getToUserName();
                        String weworkUserId = event.getUserId();
                        String contactId = event.getExternalUserId();
                        Long bizId = cacheService.queryBizId(corpId);
                        if (checkBehaviorOpen(bizId, QualityBehaviorType.DEL_BY_CONTACT.getDesc())) {
                            log.info("del by contact insert trigger");
                            handleWeworkContactTriggerReplyMsg(
                                    bizId,
                                    new Date(event.getCreateTime() * 1000),
                                    weworkUserId,
                                    QualityCheckType.BEHAVIOR.getType()
                            );
                        }

                        // 给员工发送私聊
                        List<ContactWeworkPair> weworkPairs = Lists.newArrayList();
                        ContactWeworkPair pair = new ContactWeworkPair(weworkUserId, contactId);
                        weworkPairs.add(pair);
                        // The relation lookup takes a single (employee, contact) pair, given as
                        // ids straight from the event. No row means no reminder and no
                        // notification.
                        List<UserContactInfo> userContactInfos = contactRelationMapper
                                .queryContactInfoByWeworkUserIdAndNameQuery(corpId, null, weworkPairs);
                        if (CollectionUtils.isEmpty(userContactInfos)) {
                            log.warn("contact not exist,corpId={},contactId={}, weworkUserId={}", corpId, contactId, weworkUserId);
                            return;
                        }
                        // The first row's remark fills the reminder's name slot. The reminder is
                        // sent with sendMsg here, while the notification paths use asyncSendMsg.
                        String contactRemark = userContactInfos.get(0).getRemarkFirst();
                        String content = String.format(REMIND_STR, contactRemark, scrmManagerHost, corpId, contactId);
                        log.info("ready to send qyremind with corpId={}, weworkUserId={}, content={}", corpId, weworkUserId, content);
                        remindService.sendMsg(corpId, weworkUserId, content);

                        //异步发送消息发送推送
                        String behaviorNum = behaviorSettingMapper.queryBehaviorNum(corpId, QualityBehaviorType.DEL_BY_CONTACT.getType());
                        // Without a stored log there is nothing to reference, so no rule alert is
                        // sent.
                        if (checkLog != null) {
                            notification(checkLog, null, behaviorNum, null, contactId);
                        }
                    } catch (Exception e) {
                        log.error("delByContactTask with error", e);
                    }
                }
        );
    }

    /**
     * Finds the rule that applies to a stored log and either alerts people at once or marks the
     * log for batchNotification. Rules are filtered by word-group nums, behavior nums and the
     * timeout flag, then narrowed to the first whose scope covers the sender.
     */
    @Override
    public void notification(QualityCheckLog checkLog, List<String> wordNums,
                             String behaviorNum, Integer isNotifyTimeout, String contactId) {
        log.info("notification checkLog: {}, wordNums: {}, behaviorNum: {}, isNotifyTimeout: {}, contactId: {}",
                checkLog, wordNums, behaviorNum, isNotifyTimeout, contactId);
        String corpId = checkLog.getCorpId();
        Long bizId = checkLog.getBizId();
        // A blank behavior num becomes an empty list, so the query sees either no behavior filter
        // or exactly one num.
        List<String> behaviorNums = Lists.newArrayList();
        if (StringUtils.isNotBlank(behaviorNum)) {
            behaviorNums.add(behaviorNum);
        }
        // No rule for these nums means nobody is alerted and the log stays as stored.
        List<QualityCheckNotification> notifications = notificationMapper
                .queryMatchNotification(corpId, wordNums, behaviorNums, isNotifyTimeout);
        if (CollectionUtils.isEmpty(notifications)) {
            log.info("not find match notification corpId: {}", corpId);
            return;
        }
        // The sender's departments are turned into organization ids so they can be compared with
        // the org scopes of the rules.
        Set<Integer> departmentIds = cacheService.queryUserNode(corpId, checkLog.getSendWeworkUserId());

        List<Long> weworkUserOfOrgIds = organizationMapper.queryOrgIdByDepartmentIds(bizId, departmentIds);
        QualityCheckNotification matchNotification =
                matchNotification(notifications, checkLog.getSendWeworkUserNum(), weworkUserOfOrgIds);

        if (matchNotification == null) {
            log.info("not find notification, corpId: {}", corpId);
            return;
        }
        log.info("match notification num:{}", matchNotification.getNum());
        // Notify type 2 means batch delivery: the log is tagged with the rule id and left for
        // batchNotification, and no message is sent now.
        if (matchNotification.getNotifyType() == 2) {
            checkLog.setBatchNotify(1);
            checkLog.setNotificationId(matchNotification.getId());
            log.info("update checkLog id: {}", checkLog.getId());
            // A log with an id is updated by primary key. Otherwise every row with this corp and
            // message id is tagged, which covers all word logs inserted together for one message.
            if (checkLog.getId() != null) {
                qualityCheckLogMapper.updateByPrimaryKeySelective(checkLog);
            } else {
                qualityCheckLogMapper.updateBatchNotifyByMsgId(corpId, checkLog.getMsgId(), matchNotification.getId());
            }
            return;
        }
        // The sender name comes from a map keyed by user num. A missing entry yields null, which
        // String.format prints as the text "null".
        String weworkUserName = weworkUserMapper.queryWeworkUserNameMapByNums(
                corpId, Lists.newArrayList(checkLog.getSendWeworkUserNum())).get(checkLog.getSendWeworkUserNum());
        // The contact remark comes from the relation between sender and target. For an internal
        // one-to-one chat (external type 0, target type 1), the internal user's name is used
        // instead when found.
        WeworkContactRelation relation = weworkContactRelationMapper.get(corpId, checkLog.getSendWeworkUserId(), checkLog.getReceiveTargetId());
        String contactName = "";
        if (relation != null) {
            contactName = relation.getRemark();
        }
        if (checkLog.getExternalType() == 0 && checkLog.getTargetType() == 1) {
            WeworkUser innerUser = weworkUserMapper.queryWeworkUserInfo(corpId, checkLog.getReceiveTargetId());
            if (innerUser != null) {
                contactName = innerUser.getName();
            }
        }

        // The room lookup runs for every target type. Its name is used only when the target type
        // is 2.
        WeworkChatRoom weworkChatRoom = weworkChatRoomMapper.getWeworkChatRoom(corpId, checkLog.getReceiveTargetId());
        String chatRoomName = "";
        if (weworkChatRoom != null) {
            chatRoomName = weworkChatRoom.getName();
        }

        // Type 0 is a word hit and shows the matched word; type 1 is a behavior and shows the
        // behavior description. Any other type leaves the action empty.
        String action = "";
        if (checkLog.getType() == 0) {
            action = "聊天消息违规 [" + checkLog.getTriggerWord() + "]";
        } else if (checkLog.getType() == 1) {
            action = QualityBehaviorType.getByType(checkLog.getTriggerBehavior()).getDesc();
        }
        StringBuilder sb = new StringBuilder();
        // Target type 1 is a contact and type 2 is a group. Any other value leaves the body empty,
        // so only the links are sent.
        if (checkLog.getTargetType() == 1) {
            sb.append(String.format(NOTIFICATION_FORMAT, weworkUserName, "对好友", contactName, action));
        } else if (checkLog.getTargetType() == 2) {
            sb.append(String.format(NOTIFICATION_FORMAT, weworkUserName, "在群里", chatRoomName, action));
        }

        if (StringUtils.isNotBlank(checkLog.getConversationId())) {
            sb.append(String.format(CONTEXT_FORMAT, scrmManagerHost, corpId, checkLog.getSendWeworkUserNum(),
                    checkLog.getConversationId(), checkLog.getMsgId()));
        }
        if (StringUtils.isNotEmpty(contactId)) {
            sb.append(String.format(CONTACT_FORMAT, scrmManagerHost, corpId, contactId));
        }

        String notificationMsg = sb.toString();
        // The charge nums are comma-separated. For example, "a,b" yields two nums resolved to user
        // ids. An empty value still yields one empty entry, because Splitter keeps empty strings
        // by default.
        List<String> chargeNums = Splitter.on(",").splitToList(matchNotification.getChargeNum());
        List<String> chargeIds = weworkUserMapper.queryWeworkUserIdByNums(chargeNums);

        if (CollectionUtils.isNotEmpty(chargeIds)) {
            for (String chargeId : chargeIds) {
                remindService.asyncSendMsg(corpId, chargeId, notificationMsg);
            }
        }

        // Department masters are alerted unless they were already reached as charge users, so no
        // one gets the same alert twice through both lists.
        String departMasterNum = matchNotification.getDepartMasterNum();
        List<String> departMasterNums = Lists.newArrayList();
        List<String> departMasterIds = Lists.newArrayList();
        if (StringUtils.isNotEmpty(departMasterNum)) {
            departMasterNums = Splitter.on(",").splitToList(departMasterNum);
            departMasterIds = weworkUserMapper.queryWeworkUserIdByNums(departMasterNums);
            for (String departMasterId : departMasterIds) {
                if (!chargeIds.contains(departMasterId)) {
                    remindService.asyncSendMsg(corpId, departMasterId, notificationMsg);
                }
            }
        }

        // The sender gets the alert only when the rule's isNotify is 1 and they were not already
        // reached as a charge user or department master.
        if (matchNotification.getIsNotify() == 1
                && !chargeIds.contains(checkLog.getSendWeworkUserId())
                && !departMasterIds.contains(checkLog.getSendWeworkUserId())) {
            remindService.asyncSendMsg(corpId, checkLog.getSendWeworkUserId(), notificationMsg);
        }
    }

    /**
     * Returns the first rule, in the query's order, whose scope covers the sender, or null. Scope
     * 0 covers everyone. Scope 1 covers listed members and also members of listed organizations or
     * their descendant organizations. Rules with any other scope are skipped.
     */
    private QualityCheckNotification matchNotification(List<QualityCheckNotification> notifications,
                                                       String weworkUserNum,
                                                       List<Long> weworkUserOfOrgIds) {
        QualityCheckNotification result = null;
        for (QualityCheckNotification notification : notifications) {
            // A scope-0 rule wins as soon as it is reached, even if a later rule would have
            // matched more narrowly.
            if (notification.getScope() == 0) {
                result = notification;
                break;
            }
            if (notification.getScope() != 1) {
                continue;
            }
            // 规则为指定成员
            int count = notificationScopeMapper.matchWeworkUserList(notification.getCorpId(),
                    notification.getNum(), weworkUserNum);
            // A positive count means the sender's num is on this rule's member list, so the
            // organization check is skipped.
            if (count > 0) {
                result = notification;
                break;
            }

            List<String> orgNums = notificationScopeMapper.queryNotificationOrgMap(notification.getCorpId(),
                    Lists.newArrayList(notification.getNum())).get(notification.getNum());
            // A scope-1 rule with no organizations is skipped. Later rules are still
            // considered.
            if (CollectionUtils.isEmpty(orgNums)) {
                continue;
            }
            // 根据组编号查询组ID
            Collection<Long> orgIds = nodeService.getIdByNums(notification.getBizId(), orgNums).values();
            // 查询组后代节点（含自己节点）
            Set<Long> managerOrgIds = nodeService.getPosterityIds(orgIds, notification.getBizId());
            // 和weworkUser有交集,是要通知的
            Collection<Long> intersection = CollectionUtils.intersection(managerOrgIds, weworkUserOfOrgIds);
            // Example: the rule lists an organization whose descendants, itself included, are {5,
            // 6}. A sender whose departments map to {6} matches; one mapping to {7} does not.
            if (CollectionUtils.isNotEmpty(intersection)) {
                result = notification;
                break;
            }
        }
        return result;
    }

    /**
     * Stores a DEL_BY_CONTACT log and returns it, or returns null when the corp is missing or
     * delByContactCheck is off. Statistics and notification are left to the caller. The log is
     * built the same way as in delContactTask, with only the trigger behavior differing.
     */
    private QualityCheckLog delByContactTask(DelFollowUser event) {
        String corpId = event.getToUserName();
        WeworkCorp weworkCorp = weworkCorpMapper.getByCorpId(corpId);
        if (weworkCorp == null) {
            log.warn("weworkCorp is null corpId: {}", corpId);
            return null;
        }
        Long bizId = weworkCorp.getBizId();
        CorpSensitiveWordBehaviorDto behaviorDto = corpWordTree.getBehaviorDto(bizId);
        if (behaviorDto == null || !behaviorDto.isDelByContactCheck()) {
            log.info("corpId={}未开启被好友删除敏感行为监控", corpId);
            return null;
        }
        String weworkUserId = event.getUserId();
        String contactId = event.getExternalUserId();
        int useAgent = queryNewDKF(bizId);
        if (useAgent == 1) {
            // 改为查询明文
            weworkUserId = agentDecryptWeworkUserIdMapper.queryByEncryptUserId(bizId, weworkUserId);
            contactId = agentDecryptWeworkContactIdMapper.queryByEncryptContactId(bizId, contactId);
        }
        // 根据 weworkUserId, contactId 查询会话

        WeworkConversation conversation = weworkConversationMapper.queryConversion(corpId, weworkUserId, contactId);

        QualityCheckLog dto = new QualityCheckLog();
        dto.setNum(idGen.getNum());
        dto.setBizId(cacheService.queryBizId(corpId));
        dto.setCorpId(event.getToUserName());
        dto.setExternalType(1);
        dto.setIsRevoke(0);
        dto.setTriggerBehavior(QualityBehaviorType.DEL_BY_CONTACT.getType());
        dto.setContent("");
        dto.setTriggerWord("");
        dto.setMsgId(idGen.getNum());
        dto.setTriggerGroupId(0L);
        dto.setCreateTime(new Date());
        dto.setMsgTime(new Date(event.getCreateTime() * 1000));
        dto.setMsgType(null);
        dto.setSendWeworkUserId(event.getUserId());
        dto.setTargetType(TalkerType.CONTACT.getValue());
        dto.setReceiveTargetId(event.getExternalUserId());
        dto.setType(QualityCheckType.BEHAVIOR.getType());
        dto.setSendWeworkUserNum(cacheService.queryUserNum(dto.getCorpId(), dto.getSendWeworkUserId()));
        dto.setUpdateTime(new Date());
        if (conversation != null) {
            dto.setConversationId(ChatMsg.getConversationId(null, conversation.getWeworkUserId(), conversation.getTalkerId()));
            dto.setMsgId(conversation.getMsgId());
        }
        // The returned object is the inserted row. notification later updates it by id when the id
        // is set, and otherwise by message id.
        qualityCheckLogMapper.insertSelective(dto);
        log.info("delByContact weworkUserId={},contactId={}", dto.getSendWeworkUserId(), dto.getReceiveTargetId());
        return dto;
    }

    /**
     * Returns 1 only when the corp's isNewDkf is exactly 1; null or any other value gives 0. The
     * corp record is dereferenced without a check.
     */
    private Integer queryNewDKF(Long bizId) {
        WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(bizId);
        return Objects.equals(weworkCorp.getIsNewDkf(),1) ? 1 : 0;
    }

    /**
     * 处理客联触发器回复计数
     *
     * @param bizId
     * @param weworkUserId
     * @param type
     */
    private void handleWeworkContactTriggerReplyMsg(Long bizId, Date msgTime, String weworkUserId, Integer type) {
        // Upserts one statistics row for the user in the period of msgTime, or of now when msgTime
        // is null. The type picks whether the behavior counter or the word counter is bumped.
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
        statisticsRecord.setMonth(calendar.get(Calendar.MONTH) + 1); // 月是从0开始计数
        // For example, a message in March gives MONTH 2, stored as 3. The week number follows
        // Calendar's default locale rules for the first day of the week.
        statisticsRecord.setWeek(calendar.get(Calendar.WEEK_OF_YEAR));
        // The statistic time is set to msgTime as passed, so it stays null when the period was
        // taken from the current time.
        statisticsRecord.setStatisticTime(msgTime);
        statisticsRecord.setCreateTime(new Date());
        statisticsRecord.setUpdateTime(new Date());
        statisticsRecord.setWeworkUserId(weworkUserId);
        // Only BEHAVIOR and WORD types write anything. Any other type builds the record and
        // discards it.
        if (type.equals(QualityCheckType.BEHAVIOR.getType())) {
            weworkUserStatisticsRecordMapper.insertOrUpdateTriggerBehaviorData(statisticsRecord);
        }
        if (type.equals(QualityCheckType.WORD.getType())) {
            weworkUserStatisticsRecordMapper.insertOrUpdateTriggerWordData(statisticsRecord);
        }
    }

    /**
     * Open means the first setting of this biz whose description equals the behavior description
     * passed in has status 1. No settings, or no matching description, counts as closed.
     */
    private boolean checkBehaviorOpen(Long bizId, String behaviorType) {
        log.info("Qualitycheck Behavior bizId: {}, behaviorType: {}", bizId, behaviorType);
        List<QualityCheckBehaviorSetting> settingList = behaviorSettingMapper.queryBehaviorListByBizId(bizId);
        if (CollectionUtils.isEmpty(settingList)) {
            log.info("Qualitycheck Behavior  get settingList is null");
            return false;
        }

        // Matching is by description text, not by type code. The caller must therefore pass the
        // same getDesc() string stored in the setting rows.
        List<QualityCheckBehaviorSetting> settings = settingList
                .stream().filter(behaviorSetting -> behaviorSetting.getCheckDesc().equals(behaviorType)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(settings)) {
            log.info("Qualitycheck Behavior setting is null");
            return false;
        }

        QualityCheckBehaviorSetting setting = settings.get(0);
        log.info("checkBehaviorOpen bizId: {}, behaviorType: {}, status: {}",
                bizId, behaviorType, setting.getCheckStatus());
        return setting.getCheckStatus() == 1;
    }

    /**
     * Sends batch summaries. It loads logs marked for batch delivery, groups them by rule, and
     * sends one summary per rule whose wait time has passed. Logs of rules that are not yet due
     * stay marked and are picked up on a later run.
     */
    @Override
    public void batchNotification() {

        List<QualityCheckLog> qualityCheckLogs = qualityCheckLogMapper.queryBatchNotify();
        if (CollectionUtils.isEmpty(qualityCheckLogs)) {
            log.info("wait batch notify is empty");
            return;
        }
        // The query's order is reversed before grouping, and each group keeps that reversed order.
        // That order decides which five logs appear in a summary.
        qualityCheckLogs = Lists.reverse(qualityCheckLogs);

        // Each rule id maps to its list of logs; getOrDefault creates a list the first time a rule
        // id is seen.
        Map<Long, List<QualityCheckLog>> notifyGroupMap = Maps.newHashMap();
        for (QualityCheckLog log : qualityCheckLogs) {
            List<QualityCheckLog> list = notifyGroupMap.getOrDefault(log.getNotificationId(), Lists.newArrayList());
            list.add(log);
            notifyGroupMap.put(log.getNotificationId(), list);
        }

        Set<Long> notificationIds = notifyGroupMap.keySet();
        List<QualityCheckNotification> notifications = notificationMapper.queryByIds(notificationIds);
        Map<Long, QualityCheckNotification> notificationMap = Maps.newHashMap();
        for (QualityCheckNotification notification : notifications) {
            notificationMap.put(notification.getId(), notification);
        }

        // Logs whose rule can no longer be loaded are skipped and stay marked.
        for (Long notificationId : notifyGroupMap.keySet()) {
            QualityCheckNotification notification = notificationMap.get(notificationId);
            if (notification == null) {
                continue;
            }
            List<QualityCheckLog> checkList = notifyGroupMap.get(notificationId);
            if (batchNotify(notification)) {
                doBatchNotification(notification, checkList);
            }
        }
    }

    /**
     * 查询是否到达批量通知发送时间
     *
     * @param notification
     * @return true 到达批量通知时间
     */
    private boolean batchNotify(QualityCheckNotification notification) {
        // Returns true when the rule's wait time has passed since its last batch send. The last
        // send time is read from Redis, or taken as the rule's update time when the key is
        // missing.
        String key = redisKeyPrefix + "notificationNum:" + notification.getNum();
        String lastBatchNotifyTime = redisTemplate.opsForValue().get(key);

        // 默认以通知规则的更新时间作为上次发送时间,缓存中有上次发送时间时以缓存为准
        Long lastNotifyTime = notification.getUpdateTime().getTime();
        if (StringUtils.isNotEmpty(lastBatchNotifyTime)) {
            lastNotifyTime = Long.parseLong(lastBatchNotifyTime);
        }
        Long curTime = System.currentTimeMillis();
        long waitTime = 0L;
        if (notification.getWaitTime() != null) {
            // The wait time is in minutes; for example, 30 becomes 1,800,000 ms. A null wait time
            // gives 0, so the rule is always due.
            waitTime = notification.getWaitTime() * 60 * 1000;
        }
        // Example: the last send was 600,000 ms ago and the wait is 1,800,000 ms, so the rule is
        // not due yet.
        if (curTime - lastNotifyTime < waitTime) {
            return false;
        }
        return true;
    }

    /**
     * Sends one summary to charge users, department masters and, when isNotify is 1, each distinct
     * sender. It then stamps the logs with a new batch number and records the send time in Redis.
     */
    private void doBatchNotification(QualityCheckNotification notification, List<QualityCheckLog> checkList) {

        String corpId = notification.getCorpId();
        String batchNotifyNo = idGen.getNum();
        // 构建通知模版
        String notifyContent = buildBatchNotificationTemplate(corpId, batchNotifyNo, checkList);
        // The time is taken before sending, and that same value is stored as the last send time,
        // so the next window counts from the start of this run.
        Long curTime = System.currentTimeMillis();
        // Recipients are resolved the same way as in notification, so a department master who is
        // also a charge user gets a single copy.
        List<String> chargeNums = Splitter.on(",").splitToList(notification.getChargeNum());
        List<String> chargeIds = weworkUserMapper.queryWeworkUserIdByNums(chargeNums);
        if (CollectionUtils.isNotEmpty(chargeIds)) {
            for (String chargeId : chargeIds) {
                remindService.asyncSendMsg(corpId, chargeId, notifyContent);
            }
        }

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

        // 筛查出notifyUser
        Set<String> touchUserIds = Sets.newHashSet();
        // touchUserIds holds each sender already messaged, so a sender with several logs in the
        // batch receives the summary once.
        if (notification.getIsNotify() == 1) {
            for (QualityCheckLog checkLog : checkList) {
                if (!chargeIds.contains(checkLog.getSendWeworkUserId())
                        && !departMasterIds.contains(checkLog.getSendWeworkUserId())
                        && !touchUserIds.contains(checkLog.getSendWeworkUserId())) {
                    remindService.asyncSendMsg(corpId, checkLog.getSendWeworkUserId(), notifyContent);
                    touchUserIds.add(checkLog.getSendWeworkUserId());
                }
            }
        }

        // Stamping the batch number is what takes these logs out of the pending set and ties them
        // to the details link in the summary.
        Set<Long> ids = checkList.stream().map(QualityCheckLog::getId).collect(Collectors.toSet());
        qualityCheckLogMapper.updateCheckLogBatchNotify(ids, batchNotifyNo);

        // Written only after the logs are stamped. If an earlier step throws, the old timestamp
        // stays and the rule remains due.
        String key = redisKeyPrefix + "notificationNum:" + notification.getNum();
        redisTemplate.opsForValue().set(key, String.valueOf(curTime));
    }

    /**
     * 构建批量通知模版
     *
     * @param corpId        企业ID
     * @param batchNotifyNo 批次号
     * @param checkList     通知
     * @return 通知模版
     */
    private String buildBatchNotificationTemplate(String corpId, String batchNotifyNo, List<QualityCheckLog> checkList) {

        // Targets are first sorted into contacts, internal users and rooms so each kind of name
        // can be fetched in one bulk query instead of one per log.
        Set<String> weworkUserNums = Sets.newHashSet();
        Set<String> contactIds = Sets.newHashSet();
        Set<String> chatRoomIds = Sets.newHashSet();
        Set<String> innerUserIds = Sets.newHashSet();
        Set<ContactWeworkNumPair> contactWeworkPairs = Sets.newHashSet();

        for (QualityCheckLog log : checkList) {
            weworkUserNums.add(log.getSendWeworkUserNum());
            // Target type 1 with external type 0 is an internal colleague; any other external type
            // is a customer, kept as a (sender num, contact id) pair for the remark lookup.
            if (log.getTargetType() == 1) {
                if (log.getExternalType() == 0) {
                    // 内部用户
                    innerUserIds.add(log.getReceiveTargetId());
                } else {
                    contactIds.add(log.getReceiveTargetId());
                    ContactWeworkNumPair pair = new ContactWeworkNumPair(log.getSendWeworkUserNum(), log.getReceiveTargetId());
                    contactWeworkPairs.add(pair);
                }
            } else if (log.getTargetType() == 2) {
                chatRoomIds.add(log.getReceiveTargetId());
            }
        }

        Map<String, String> weworkUserNameMap = weworkUserMapper.queryWeworkUserNameMapByNums(corpId, weworkUserNums);
        Map<String, String> contactRemarkNameMap = Maps.newHashMap();
        // 批量查询企业下和客户联系人的备注

        List<WeworkContactRelationDto> pairList = weworkContactRelationMapper.queryContactRelationByPair(corpId, contactWeworkPairs);
        for (WeworkContactRelationDto pair : pairList) {
            contactRemarkNameMap.put(pair.getContactId(), pair.getRemark());
        }

        Map<String, String> chatRoomNameMap = weworkChatRoomMapper.queryNameMap(corpId, chatRoomIds);

        Map<String, String> innerUserNameMap = Maps.newHashMap();
        // The internal-user query runs only when there is at least one internal target; otherwise
        // the map stays empty.
        if (CollectionUtils.isNotEmpty(innerUserIds)) {
            innerUserNameMap = weworkUserMapper.queryWeworkUserNameMap(corpId, innerUserIds);
        }

        StringBuilder str = new StringBuilder("【违规通知】 \n");
        int count = checkList.size();
        // At most five logs are written out. For example, seven logs give five lines, then the
        // ellipsis line, then a details line reporting seven.
        for (int i = 0; i < count && i < 5; i++) {
            QualityCheckLog checkLog = checkList.get(i);
            String weworkUserName = weworkUserNameMap.get(checkLog.getSendWeworkUserNum());
            String contactName = contactRemarkNameMap.get(checkLog.getReceiveTargetId());
            // For internal targets, the customer remark is replaced with the colleague's name; a
            // missing name prints as "null".
            if (checkLog.getExternalType() == 0) {
                // 是内部用户
                contactName = innerUserNameMap.get(checkLog.getReceiveTargetId());
            }
            String chatRoomName = chatRoomNameMap.get(checkLog.getReceiveTargetId());

            String action = "";
            if (checkLog.getType() == 0) {
                action = "聊天消息违规 [" + checkLog.getTriggerWord() + "]";
            } else if (checkLog.getType() == 1) {
                action = QualityBehaviorType.getByType(checkLog.getTriggerBehavior()).getDesc();
            }

            if (checkLog.getTargetType() == 1) {
                str.append(String.format(BATCH_NOTIFY_TEMPLATE, weworkUserName, "对好友", contactName, action));
            } else if (checkLog.getTargetType() == 2) {
                str.append(String.format(BATCH_NOTIFY_TEMPLATE, weworkUserName, "在群里", chatRoomName, action));
            }
        }

        // The ellipsis shows that the summary left some logs out; the link below leads to the full
        // list.
        if (count > 5) {
            str.append("..... \n");
        }

        // The count is the full number of logs in the group, not the number of lines shown.
        str.append(String.format(BATCH_NOTIFY_DETAILS, count, scrmManagerHost, corpId, batchNotifyNo));
        return str.toString();
    }
}
