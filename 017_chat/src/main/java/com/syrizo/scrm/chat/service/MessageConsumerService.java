/*
 * Declares two entry points for consuming archived chat messages of the SDK's ChatMsg type: one
 * takes a single message and the other takes a list. Only the list form declares IOException, so
 * callers of the batch method must catch or rethrow it. The single form can be called without a
 * try block.
 */
package com.syrizo.scrm.chat.service;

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
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Value;

/**
 * An implementation must provide both methods; the interface keeps no state and fixes no order
 * between them.
 */
public interface MessageConsumerService {

    /**
     * Takes one message and declares no checked exception, so any failure reaches the caller only
     * as an unchecked exception.
     */
    void handleMessage(ChatMsg chatMsg);

    /**
     * Takes the whole batch in one call and declares IOException, which the caller must handle or
     * propagate.
     */
    void handleMessages(List<ChatMsg> chatMsgList) throws IOException;
}
