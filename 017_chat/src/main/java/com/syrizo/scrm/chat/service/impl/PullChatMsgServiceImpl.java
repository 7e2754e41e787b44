/*
 * Pulls archived chat messages for each corp through the chat SDK, decrypts them, tags them with
 * corp data and publishes them as JSON to a Kafka topic; it also fetches media files and re-pulls
 * a chosen seq range on request. pullAllCorpMessage keeps only configs whose bizId belongs to an
 * authorized corp, groups them by corpId, and submits one task per corp to a bounded thread pool.
 * Each task guards its corp with a Redis key that expires after EXECUTE_SEC + 2 seconds. Inside a
 * task, pullMessage reads a seq cursor from Redis, runs pullMessageInternal batches until the
 * deadline or a short batch, and writes the advanced cursor back. pullMessageManual uses
 * batchPullMsg, and neither of them reads or writes the Redis cursor.
 */
package com.syrizo.scrm.chat.service.impl;

import cn.mirevo.wework.sdk.api.chat.ChatApi;
import cn.mirevo.wework.sdk.entity.chat.ChatData;
import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.chat.EncryptChatData;
import cn.mirevo.wework.sdk.enums.TalkerType;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.syrizo.scrm.chat.dto.ChatDataReq;
import com.syrizo.scrm.chat.service.ChatConfigService;
import com.syrizo.scrm.chat.service.PullChatMsgService;
import com.syrizo.scrm.chat.service.StoreMessageService;
import com.syrizo.scrm.chat.utils.ChatMessageUtil;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.common.utils.KafkaClientUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.chat.dto.ChatConfigDto;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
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
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Service;

@Service
public class PullChatMsgServiceImpl implements PullChatMsgService, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(PullChatMsgServiceImpl.class);

    @Autowired
    private ChatConfigService chatConfigService;

    @Autowired
    private StoreMessageService storeMessageService;

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private KafkaClientUtils kafkaClient;

    @Value("${kafka.topic.chat_msg_crm}")
    private String chatMsgTopic;

    /**
     * Built in the constructor and registered with ThreadPoolMonitorUtils once Spring has injected
     * the fields.
     */
    private final ExecutorService executeService;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    /**
     * Time budget in seconds for one corp's pull. The lock TTL adds 2 seconds to it (302 s), so
     * the lock lasts past the 300 s deadline, which is computed after the lock is taken. The
     * finally block deletes the key sooner once the pull ends.
     */
    private static final long EXECUTE_SEC = 300;

    private static final long FETCH_ONE_TIME = 2;

    /**
     * Per-corp lock key; its value is the corpId.
     */
    private static final String PULL_MESSAGE_KEY_FORMAT = "crm:chat:pull:message:%s";

    /**
     * Per-corp cursor key; its value is the last handled seq, stored as a decimal String.
     */
    private static final String PULL_SEQ_KEY_FORMAT = "crm:chat:pull:seq:%s";

    /**
     * Pool sizing example: with 4 processors the core size is 8 and the max is 80.
     * ThreadPoolExecutor adds threads beyond the core only after the 1000-slot queue is full. Once
     * the max is also reached, CallerRunsPolicy runs the task on the submitting thread, which then
     * blocks the corp loop.
     */
    PullChatMsgServiceImpl() {
        int processors = Runtime.getRuntime().availableProcessors();
        int minSize = processors * 2;
        int maxSize = processors * 20;
        executeService = new ThreadPoolExecutor(minSize, maxSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<>(1000), new NamedThreadFactory("PullMsgExecuteService"),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    private static String getPullMessageKey(String corpId) {
        return String.format(PULL_MESSAGE_KEY_FORMAT, corpId);
    }

    private static String getPullSeqKey(String corpId) {
        return String.format(PULL_SEQ_KEY_FORMAT, corpId);
    }

    @Override
    public void afterPropertiesSet() {
        ThreadPoolMonitorUtils.addToMonitor(executeService);
    }

    /**
     * Submits work and returns without waiting for it. Each corp is handled by at most one task at
     * a time, as long as its lock key is present.
     */
    @Override
    public void pullAllCorpMessage() {
        log.info("pullAllCorpMessage start");
        List<ChatConfigDto> allChatConfig = chatConfigService.getConfigCache();
        if (CollectionUtils.isEmpty(allChatConfig)) {
            log.warn("not found effective chat config");
            return;
        }
        List<WeworkCorp> corpList = weworkCorpMapper.selectAllAuthed();
        if (CollectionUtils.isEmpty(corpList)) {
            log.warn("not found effective corp");
            return;
        }
        // BizIds of authorized corps. Configs whose bizId is not among them are dropped.
        Set<Long> bizIds = corpList.stream().map(WeworkCorp::getBizId).collect(Collectors.toSet());

        // Example: two configs for corp A and one for corp B give two tasks. Task A gets both
        // configs, and pullMessage builds the ChatApi from the whole list but tags messages with
        // the first config's corpId and bizId.
        Map<String, List<ChatConfigDto>> configMap = allChatConfig.stream()
                .filter(it -> bizIds.contains(it.getBizId()))
                .collect(Collectors.groupingBy(ChatConfigDto::getCorpId));
        if (MapUtils.isEmpty(configMap)) {
            log.warn("not found effective chat config");
            return;
        }
        List<String> corpIdList = new ArrayList<>(configMap.keySet());
        for (String corpId : corpIdList) {
            List<ChatConfigDto> chatConfigDtos = configMap.get(corpId);
            String key = getPullMessageKey(corpId);
            ValueOperations<String, Object> opsForValue = redisTemplate.opsForValue();
            // A cheap pre-check that avoids queueing a task for a corp that is already running.
            // The real lock is the setIfAbsent inside the task, because the key can appear between
            // this check and the task's start.
            if (Boolean.TRUE.equals(redisTemplate.hasKey(key))) {
                log.info("该商户正在拉取数据，跳过。corpId:{}", corpId);
                continue;
            }
            executeService.execute(() -> {
                try {
                    // setIfAbsent is atomic. A null result is not Boolean.FALSE, so the task goes
                    // on as if it had taken the lock.
                    Boolean isSuccess = opsForValue.setIfAbsent(key, corpId, EXECUTE_SEC + 2, TimeUnit.SECONDS);
                    if (Boolean.FALSE.equals(isSuccess)) {
                        log.info("另一个线程正在拉取商户数据，跳过。corpId:{}", corpId);
                        return;
                    }
                    log.info("try pull message corpId:{}, result:{}, key:{}", corpId, isSuccess, key);
                } catch (Exception e) {
                    // When lock acquisition throws, the task returns without pulling and does not
                    // delete the key.
                    log.error("pullMessage error", e);
                    return;
                }
                long startTime = System.currentTimeMillis();
                try {
                    pullMessage(chatConfigDtos, deadLine(EXECUTE_SEC));
                    log.info("pullMessage time:{}", System.currentTimeMillis() - startTime);
                } catch (Exception e) {
                    log.error("pullMessage error:{}", JSON.toJSONString(chatConfigDtos), e);
                } finally {
                    log.info("release lock corpId:{}", corpId);
                    // Runs even when pullMessage throws, so the next round can pick the corp up
                    // again without waiting for the TTL.
                    redisTemplate.delete(key);
                }
                log.info("pullMessage finished, corpId:{}, time:{}", corpId, System.currentTimeMillis() - startTime);
            });
        }
    }

    /**
     * Absolute epoch-millis deadline, for example now + 300 * 1000 ms.
     */
    private long deadLine(long durationSec) {
        return System.currentTimeMillis() + durationSec * 1000;
    }

    /**
     * Logs the request and rethrows the same exception. pullMessageInternal lets it reach
     * pullMessage's catch, while batchPullMsg catches it and ends its round.
     */
    private ChatData getChatData(ChatApi chatApi, ChatDataReq req) {
        try {
            return chatApi.getChatdata(req.getSeq(), req.getLimit());
        } catch (Exception e) {
            log.error("getChatdata with error,chatApi={},req={}", chatApi, req);
            throw e;
        }
    }

    /**
     * Resolves the starting cursor. Redis comes first. On a miss it uses
     * storeMessageService.findLastMsg and seeds Redis with that value, so later runs read Redis.
     * The stored value must be a String, as written here and by recordPullSeq, because of the
     * cast. Each batch asks for up to 1000 entries.
     */
    private ChatDataReq buildChatDataReq(String corpId) {
        ChatDataReq req = new ChatDataReq();
        long beginTime = System.currentTimeMillis();
        ValueOperations<String, Object> opsForValue = redisTemplate.opsForValue();
        Object seqStr = opsForValue.get(getPullSeqKey(corpId));

        long seq;
        if (Objects.isNull(seqStr)) {
            seq = storeMessageService.findLastMsg(corpId);
            opsForValue.set(getPullSeqKey(corpId), Long.toString(seq));
            log.info("select from es:{}", seq);
        } else {
            seq = Long.parseLong((String) seqStr);
            log.info("select from redis:{}", seq);
        }

        req.setSeq(seq);
        log.info("find findLastMsg time:{}", System.currentTimeMillis() - beginTime);

        req.setLimit(1000);
        return req;
    }

    /**
     * Rejects a blank corpId or a null seq with IllegalArgumentException. It overwrites the cursor
     * with no expiry.
     */
    private void recordPullSeq(String corpId, Long seq) {
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId not null");
        Preconditions.checkArgument(Objects.nonNull(seq), "seq not null");
        ValueOperations<String, Object> opsForValue = redisTemplate.opsForValue();
        opsForValue.set(getPullSeqKey(corpId), seq.toString());
        log.info("recordPullSeq seq:{}, corpId:{}", seq, corpId);
    }

    private ChatMsg decrypt(ChatApi chatApi, EncryptChatData encryptChatData) throws GeneralSecurityException {
        return chatApi.decrypt(encryptChatData);
    }

    /**
     * Returns whether pullMessage should fetch another batch. It returns true only when every
     * entry was handled and more than 500 came back. With a limit of 1000, a batch of 501 gives
     * true and a batch of 500 gives false. A null or empty response, or a failed Kafka send, gives
     * false. req.seq is advanced in place, and the caller persists it.
     */
    private boolean pullMessageInternal(ChatConfigDto chatConfigDto, ChatApi chatApi,
                                        ChatDataReq req) {
        log.info("pullMessageInternal corpId={}, req:{}", chatConfigDto.getCorpId(), req);
        StopWatchDto stopWatchDto = new StopWatchDto("PullMessage", true, log);
        stopWatchDto.start("getChatData");
        ChatData chatdata = getChatData(chatApi, req);
        stopWatchDto.stop();
        if (Objects.isNull(chatdata)) {
            log.info("chatdata is null");
            stopWatchDto.print();
            return false;
        }
        List<EncryptChatData> chatDataList = chatdata.getChatdata();
        if (CollectionUtils.isEmpty(chatDataList)) {
            log.info("chatDataList is empty");
            stopWatchDto.print();
            return false;
        }
        stopWatchDto.start("decrypt and send msg");
        for (EncryptChatData encryptChatData : chatDataList) {
            // The cursor moves before decryption. Entries that fail to decrypt are skipped and are
            // not fetched again. A failed send to Kafka puts the cursor back and ends this batch.
            long prevSeq = req.getSeq();
            req.setSeq(encryptChatData.getSeq());
            ChatMsg chatMsg;
            try {
                chatMsg = decrypt(chatApi, encryptChatData);
            } catch (Exception e) {
                log.error("decrypt error:{}", JSON.toJSONString(encryptChatData), e);
                continue;
            }

            // Fills in the seq, corp, biz and conversationId before the send, because
            // conversationId is used as the record key.
            buildChatMsg(chatMsg, encryptChatData, chatConfigDto.getCorpId(), chatConfigDto.getBizId());
            try {
                log.info("send message:{}", chatMsg.getMsgId());
                kafkaClient.sendMessage(chatMsgTopic, chatMsg.getConversationId(), JacksonUtils.getInstance().writeValueAsString(chatMsg));
            } catch (Exception e) {
                log.error("sendMessage to kafka error:{}", JSON.toJSONString(encryptChatData), e);
                req.setSeq(prevSeq);
                stopWatchDto.stop();
                stopWatchDto.print();
                return false;
            }
        }
        stopWatchDto.stop();
        stopWatchDto.print();
        // A batch of 500 or fewer is taken to mean the backlog is drained for now.
        return chatDataList.size() > 500;
    }

    /**
     * Uses the first config for corp and biz tagging and the full list for the ChatApi. When
     * startSeq is not below endSeq, the loop body never runs.
     */
    @Override
    public void pullMessageManual(List<ChatConfigDto> chatConfigDtos, Long startSeq, Long endSeq, boolean sendToKafka) {
        ChatDataReq req = new ChatDataReq();
        req.setSeq(startSeq);
        reSetLimit(endSeq, req);
        ChatConfigDto chatConfigDto = chatConfigDtos.get(0);
        // The seq range is half-open, [startSeq, endSeq). Each round moves req.seq to the last seq
        // received. If a batch comes back empty or fails, seq stays the same and this loop ends.
        while (req.getSeq() < endSeq) {
            // The limit is recomputed each round from the actual seq reached. Example: start 0,
            // end 2500 gives 1000; if seq then reaches 1800, the next limit is 700.
            reSetLimit(endSeq, req);
            long beforeSeq = req.getSeq();
            batchPullMsg(chatConfigDtos, sendToKafka, req, chatConfigDto);
            if (req.getSeq() == beforeSeq) {
                log.info("pullMessageManual made no progress, stop at seq:{}", beforeSeq);
                break;
            }
        }
    }

    /**
     * Caps the batch size at 1000. Example: endSeq 1300 and seq 1000 give a limit of 300. The int
     * cast only applies in the branch where the difference is below 1000.
     */
    private void reSetLimit(Long endSeq, ChatDataReq req) {
        if (endSeq - req.getSeq() >= 1000) {
            req.setLimit(1000);
        } else {
            req.setLimit((int) (endSeq - req.getSeq()));
        }
    }

    /**
     * Fetches one batch and moves req.seq to each handled entry's seq. Here a decrypt failure also
     * advances the seq, and a Kafka failure is only logged, after which the seq still advances.
     * With sendToKafka false, messages are decrypted and built but not published. A new ChatApi is
     * created on every call.
     */
    private void batchPullMsg(List<ChatConfigDto> chatConfigDtos, boolean sendToKafka, ChatDataReq req, ChatConfigDto chatConfigDto) {
        ChatApi chatApi;
        List<EncryptChatData> chatDataList;
        try {
            chatApi = getChatApi(chatConfigDtos);
            ChatData chatdata = getChatData(chatApi, req);
            // A null chatdata throws inside this try and ends the round with req.seq unchanged,
            // which stops the caller's loop.
            chatDataList = chatdata.getChatdata();
        } catch (Exception e) {
            log.error("getChatMsg with error", e);
            return;
        }
        if (CollectionUtils.isEmpty(chatDataList)) {
            log.info("chatDataList is empty");
            return;
        }

        String corpId = chatConfigDto.getCorpId();
        Long bizId = chatConfigDto.getBizId();
        for (EncryptChatData encryptChatData : chatDataList) {
            ChatMsg chatMsg;
            try {
                chatMsg = decrypt(chatApi, encryptChatData);
            } catch (Exception e) {
                req.setSeq(encryptChatData.getSeq());
                log.error("decrypt error:{}", JSON.toJSONString(encryptChatData), e);
                continue;
            }

            buildChatMsg(chatMsg, encryptChatData, corpId, bizId);
            if (sendToKafka) {
                try {
                    kafkaClient.sendMessage(chatMsgTopic, chatMsg.getConversationId(), JacksonUtils.getInstance().writeValueAsString(chatMsg));
                } catch (Exception e) {
                    log.error("sendMessage to kafka error:{}", JSON.toJSONString(encryptChatData), e);
                }
            }
            log.info("send message:{}", chatMsg.getMsgId());
            req.setSeq(encryptChatData.getSeq());
        }
    }

    /**
     * Validates every config first, then reuses one ChatApi for all batches. The cursor is written
     * only when it has moved past the starting seq, after each continuing batch and once more at
     * the end. Failures before the loop, such as validation, cursor lookup, ChatApi creation or an
     * empty list on get(0), are logged here and swallowed.
     */
    private void pullMessage(List<ChatConfigDto> chatConfigDtos, Long deadLine) {
        try {
            String corpId = chatConfigDtos.get(0).getCorpId();
            chatConfigDtos.forEach(ChatConfigDto::validate);
            ChatDataReq req = buildChatDataReq(corpId);
            ChatApi chatApi = getChatApi(chatConfigDtos);
            Long preSeq = req.getSeq();
            // The deadline is checked only between batches, so a batch that starts just before it
            // runs to completion.
            while (System.currentTimeMillis() < deadLine) {
                boolean needContinue = false;
                try {
                    needContinue = pullMessageInternal(chatConfigDtos.get(0), chatApi, req);
                } catch (Exception e) {
                    // Saves partial progress from the failed batch. needContinue stays false, so
                    // the loop breaks next.
                    if (req.getSeq() > preSeq) {
                        recordPullSeq(corpId, req.getSeq());
                    }
                    log.error("pullMessageInternal with error", e);
                }
                if (!needContinue) {
                    break;
                }
                if (req.getSeq() > preSeq) {
                    recordPullSeq(corpId, req.getSeq());
                }
            }
            if (req.getSeq() > preSeq) {
                recordPullSeq(corpId, req.getSeq());
            }
        } catch (Exception e) {
            log.error("pullMessage error:{}", JSON.toJSONString(chatConfigDtos), e);
        }
    }

    /**
     * Example: a message with a non-blank roomId gets the CHATROOM talker type, and any other
     * message gets CONTACT. externalContact is true when msgId contains "external". updateTime is
     * the current epoch millis.
     */
    private void buildChatMsg(ChatMsg chatMsg, EncryptChatData encryptChatData, String corpId, Long bizId) {
        chatMsg.setSeq(encryptChatData.getSeq());
        chatMsg.setCorpId(corpId);
        chatMsg.setBizId(bizId);
        chatMsg.setUpdateTime(new Date().getTime());
        chatMsg.setTalkerType(StringUtils.isNotBlank(chatMsg.getRoomId()) ?
                TalkerType.CHATROOM.getValue() : TalkerType.CONTACT.getValue());
        chatMsg.setExternalContact(chatMsg.getMsgId().contains("external"));
        // Set last, from the message after the other fields are filled in.
        chatMsg.setConversationId(ChatMsg.getConversationId(chatMsg));
    }

    /**
     * Returns empty when no config list is found, or when ChatApi creation or the download throws.
     * A null file also becomes empty.
     */
    @Override
    public Optional<File> fetchFile(String corpId, Long bizId, String sdkfiledid,
                                    String msgId, String fileName) {
        List<ChatConfigDto> chatConfigDtos = chatConfigService.selectChatConfigDtoByCorpId(bizId, corpId);
        if (Objects.isNull(chatConfigDtos)) {
            return Optional.empty();
        }
        try {
            ChatApi chatApi = getChatApi(chatConfigDtos);
            File file = this.getFileDetail(chatApi, sdkfiledid, fileName);
            return Optional.ofNullable(file);
        } catch (Exception e) {
            log.error("fetchFile error:{},e", msgId, e);
        }
        return Optional.empty();
    }

    private ChatApi getChatApi(List<ChatConfigDto> chatConfigDtos) throws IOException {
        return ChatMessageUtil.getChatApi(chatConfigDtos);
    }

    /**
     * A blank fileName becomes "tmpfile". A 32-character UUID without hyphens and a "-" are
     * prefixed, for example "<uuid>-report.pdf", so repeated fetches of the same name get distinct
     * local names.
     */
    public File getFileDetail(ChatApi chatApi, String sdkfileid, String fileName) {
        fileName = StringUtils.isBlank(fileName) ? "tmpfile" : fileName;
        return chatApi.getMediadata(sdkfileid, UUID.randomUUID().toString().replace("-", "") + "-" + fileName);
    }
}
