/*
 * Declares the operations for pulling archived chat messages. These are a pull across all corps
 * with no arguments, a manual pull over a caller-chosen sequence range for given chat configs, and
 * fetching one media file. It also exposes afterPropertiesSet as a public method, the same name
 * Spring's InitializingBean uses for its callback after properties are set.
 */
package com.syrizo.scrm.chat.service;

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
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

public interface PullChatMsgService {

    /**
     * Declared with no throws clause, so an implementation may not throw checked exceptions from
     * it.
     */
    void afterPropertiesSet();

    /**
     * Takes no arguments, so the implementation chooses which corps and which ranges to pull.
     */
    void pullAllCorpMessage();

    /**
     * startSeq and endSeq are boxed Longs, so a caller can pass null for either bound. The list
     * lets one call cover several chat configs at once.
     */
    void pullMessageManual(List<ChatConfigDto> chatConfigDtos, Long startSeq, Long endSeq, boolean sendToKafka);

    /**
     * The result is wrapped in Optional, so callers handle the case where no file is produced
     * without checking for null.
     */
    Optional<File> fetchFile(String corpId, Long bizId, String sdkfiledid, String msgId, String fileName);
}
