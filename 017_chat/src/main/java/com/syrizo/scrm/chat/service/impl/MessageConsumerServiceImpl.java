/*
 * Consumes batches of chat messages. handleMessages starts an asynchronous store of the batch,
 * then runs handleMessage for each message on a shared pool of 15 threads and waits on a latch.
 * handleMessage calls revoke, conversation and file handling, then sends the message to the
 * quality check topic. For corps with the agent flag, it then rewrites recipient and sender ids
 * through the agent tables before building and publishing a follow record. The earlier steps are
 * therefore called with the ids as received, while the follow record is built from the rewritten
 * ones.
 */
package com.syrizo.scrm.chat.service.impl;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.chat.service.ConversationService;
import com.syrizo.scrm.chat.service.FileService;
import com.syrizo.scrm.chat.service.MessageConsumerService;
import com.syrizo.scrm.chat.service.StoreMessageService;
import com.syrizo.scrm.chat.service.WeworkMessageService;
import com.syrizo.scrm.chat.service.WeworkUserChatConfigService;
import com.syrizo.scrm.common.service.FollowRecordMsgService;
import com.syrizo.scrm.common.service.dto.FollowRecordMsg;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.common.utils.KafkaClientUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkContactIdMapper;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkUserIdMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * <p>
 *     消息消费服务实现类
 * </p>
 *
 */
@Service
public class MessageConsumerServiceImpl implements MessageConsumerService {

    private static final Logger log = LoggerFactory.getLogger(MessageConsumerServiceImpl.class);

    @Autowired
    private ConversationService conversationService;

    @Autowired
    private FileService fileService;

    @Autowired
    private WeworkMessageService weworkMessageService;

    @Autowired
    private StoreMessageService storeMessageService;

    @Autowired
    private KafkaClientUtils kafkaClient;

    @Value("${kafka.topic.quality_check}")
    private String qualityCheckTopic;

    @Autowired
    private FollowRecordMsgService followRecordMsgService;
    @Resource
    private WeworkCorpMapper weworkCorpMapper;
    @Resource
    private AgentDecryptWeworkContactIdMapper agentDecryptWeworkContactIdMapper;
    @Resource
    private AgentDecryptWeworkUserIdMapper agentDecryptWeworkUserIdMapper;

    @Autowired
    private WeworkUserChatConfigService weworkUserChatConfigService;

    /**
     * The pool is shared by all calls to handleMessages; with 15 threads, further messages wait in
     * the pool's queue until a thread is free.
     */
    private ExecutorService messageService =
            Executors.newFixedThreadPool(15, new NamedThreadFactory("UpMessageConsumer"));

    /**
     * 添加集成线程池监控
     */
    @PostConstruct
    public void init() {
        // Registers the pool with the monitoring utility once the bean has been built.
        ThreadPoolMonitorUtils.addToMonitor(messageService);
    }

    /**
     * Steps run one after another on a pool thread. An exception from revoke, conversation, file
     * or agent handling stops the remaining steps and is logged by handleMessages, while a failed
     * Kafka send is only logged and processing continues.
     */
    @Override
    public void handleMessage(ChatMsg chatMsg) {
        // 先设置消息已撤回
        weworkMessageService.handleRevokeMessage(chatMsg);
        // 会话处理
        conversationService.handleConversation(chatMsg);
        // 文件处理
        fileService.handleMsgFile(chatMsg);
        // 发送kafka消息到消息质检
        try {
            // The record is keyed by conversation id, and the message is serialised with Jackson
            // before any id rewrite below.
            kafkaClient.sendMessage(qualityCheckTopic, chatMsg.getConversationId(), JacksonUtils.getInstance().writeValueAsString(chatMsg));
        } catch (Exception e) {
            log.error("发送消息到消息质检topic:{}失败,", qualityCheckTopic, e);
        }
        // wework数据解密
        WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(chatMsg.getBizId());
        // 对接了私域agent
        if(weworkCorp != null && weworkCorp.getIsNewDkf() == 1) {
            Map<String, String> map = agentDecryptWeworkContactIdMapper.queryByDecryptContactIds(chatMsg.getBizId(), chatMsg.getTolist());
            if(MapUtils.isNotEmpty(map)) {
                Collection<String> contactIds = map.values();
                chatMsg.setTolist(Lists.newArrayList(contactIds));
            }
            if(StringUtils.isNotBlank(chatMsg.getFrom())) {
                String userId = agentDecryptWeworkUserIdMapper.queryByDecryptUserId(chatMsg.getBizId(), chatMsg.getFrom());
                chatMsg.setFrom(userId);
            }
        }
        // 发送消息到follow_record topic
        FollowRecordMsg followRecordMsg = FollowRecordMsg.fromChatMsg(chatMsg);
        Set<String> permitUserSet = weworkUserChatConfigService.getPermitUserList(chatMsg.getBizId());
        // isFromCustomer is 0 when the sender is in the business's permitted user set and 1
        // otherwise. For sender u1 and set {u1, u2} it is 0; for a sender not in the set it is 1.
        // The check uses the sender after the agent rewrite.
        Integer isFromCustomer = permitUserSet.contains(chatMsg.getFrom()) ? NumberUtils.INTEGER_ZERO : NumberUtils.INTEGER_ONE;
        log.info("getConversationFromMsg permitUserSet: {}, bizId: {}, isFromCustomer:{}", permitUserSet, chatMsg.getBizId(), isFromCustomer);
        followRecordMsg.setIsFormCustomer(isFromCustomer);
        followRecordMsgService.followRecordToKafka(followRecordMsg);
    }

    @Override
    public void handleMessages(List<ChatMsg> chatMsgList) throws IOException {
        if (CollectionUtils.isEmpty(chatMsgList)) {
            return;
        }

        log.info("handleMessages:{}",JSON.toJSONString(chatMsgList));
        // The batch store is started before any per-message work is queued.
        storeMessageService.batchWriteMsgAsync(chatMsgList);
        // The latch counts one per message, and each task counts down in finally, so failed
        // messages count too.
        CountDownLatch countDownLatch = new CountDownLatch(chatMsgList.size());
        for (ChatMsg chatMsg : chatMsgList) {
            log.info("wechatMessage: RequestId:{},wechatId:{},TalkerId:{}",
                    chatMsg.getMsgId(), chatMsg.getConversationId(), chatMsg.getFrom());
            messageService.execute(() -> {
                try {
                    handleMessage(chatMsg);
                }catch (Exception e){
                    log.error("handleMessages error,msg:{}", chatMsg.getMsgId(),e);
                }finally {
                    countDownLatch.countDown();
                }
            });
        }

        try {
            // Waits until every task has counted down or five minutes pass, then returns either
            // way; tasks still running carry on in the pool.
            countDownLatch.await(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            log.error("Interrupted", e);
            // The interrupt flag is restored before the BusinessException is thrown, so callers up
            // the stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }

    }
}
