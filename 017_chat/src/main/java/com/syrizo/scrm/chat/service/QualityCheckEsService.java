/*
 * Declares the quality-check operations on chat messages and their check logs. It takes each
 * ChatMsg, reacts to the SDK callbacks for a deleted external contact and a deleted follow user,
 * and sends notifications for a check log. It also saves, looks up and updates QualityCheckLogEs
 * records. save is overloaded for one record or a list. getByMsgId and updateRevoke work on a
 * record that already exists. No method declares a checked exception, so an implementation must
 * deal with I/O failures itself or rethrow them unchecked.
 */
package com.syrizo.scrm.chat.service;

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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

public interface QualityCheckEsService {

    /**
     * Has the same signature as MessageConsumerService.handleMessage, so the same ChatMsg instance
     * can be passed to both without conversion.
     */
    void handleMessage(ChatMsg chatMsg);

    /**
     * Receives the SDK's DelExternalContact callback event as is; nothing is returned to the
     * caller.
     */
    void handleDelContact(DelExternalContact event);

    /**
     * Receives the SDK's DelFollowUser callback event as is, separately from the
     * deleted-external-contact event.
     */
    void handleDelByContact(DelFollowUser event);

    /**
     * wordNums is a list and behaviorNum is a single value, so one call can report several word
     * numbers but at most one behavior number. isNotifyTimeout is a boxed Integer, so null can be
     * passed. contactId is supplied next to the log rather than read from it.
     */
    void notification(QualityCheckLogEs checkLog, List<String> wordNums, String behaviorNum, Integer isNotifyTimeout, String contactId);

    /**
     * Takes no arguments, so the implementation selects which pending items are notified in a
     * batch.
     */
    void batchNotification();

    /**
     * Overload for a single record. It returns nothing, so the caller gets no id or status back.
     */
    void save(QualityCheckLogEs checkLog);

    /**
     * Overload for a list, so many records can be handed over in one call instead of one call per
     * record.
     */
    void save(List<QualityCheckLogEs> list);

    /**
     * Looks a log up by message id. The return type is a plain QualityCheckLogEs, not an Optional.
     */
    QualityCheckLogEs getByMsgId(String msgId);

    /**
     * Takes the record to change plus a separate boxed msgTime, so the time passed in comes from
     * the caller rather than from the record.
     */
    void updateRevoke(QualityCheckLogEs checkLog, Long msgTime);
}
