/*
 * Reads quality-check logs from Elasticsearch for a Spring service. One shared filter builder
 * turns a QualityCheckEsDto into a bool query, and each public method adds its own extras, sends
 * one search through the injected RestHighLevelClient and unpacks the response. Two methods return
 * documents parsed from JSON hits. The rest return only aggregations with size 0: counts per
 * trigger behaviour, distinct message counts per trigger group, and both of these again split into
 * day buckets. Search errors are logged and turned into an empty result rather than thrown, and
 * the methods that test for a null dto return null for it.
 */
package com.syrizo.scrm.chat.check.service.impl;

import com.github.pagehelper.Page;
import com.google.common.collect.Maps;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.chat.check.dto.req.QualityCheckEsDto;
import com.syrizo.scrm.chat.check.service.QualityLogQueryEsService;
import com.syrizo.scrm.common.enums.QualitySenderType;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckLogEs;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class QualityLogQueryEsServiceImpl implements QualityLogQueryEsService {

    private static final Logger log = LoggerFactory.getLogger(QualityLogQueryEsServiceImpl.class);
    /**
     * Name of the check-log index, read from configuration. It is searched for the document lists
     * and the behaviour counts, whose documents carry fields such as triggerBehavior, senderType
     * and isRevoke.
     */
    @Value("${scrm.elasticsearch.qualityCheckLogIndex}")
    private String index;
    /**
     * Name of the trigger index, read from configuration. Only the trigger-group methods search
     * it, filtering and grouping on triggerGroupId and counting distinct msgId values.
     */
    @Value("${scrm.elasticsearch.qualityCheckTriggerLogIndex}")
    private String triggerIndex;

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    /**
     * JVM default zone, captured once at class load. The day histograms use it to decide where
     * each daily bucket starts and ends, so changing it moves documents near midnight into a
     * neighbouring day.
     */
    private static final DateTimeZone TIME_ZONE = DateTimeZone.getDefault();

    /**
     * Builds the filters shared by every query; each condition is added as a must clause only when
     * its dto value is present. A dto with no values set gives an empty bool query that matches
     * all documents. A null dto gives null, and each caller handles that in its own way.
     */
    private BoolQueryBuilder convertSourceBuilder(QualityCheckEsDto dto) {
        if (dto == null) {
            log.error("查询条件不匹配：dto is null");
            return null;
        }
        log.info("Query queryCheckLogList: dto:{}", dto);
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        if (StringUtils.isNotEmpty(dto.getCorpId())) {
            // String filters use the .keyword subfield, so they match the whole stored value
            // exactly and are case-sensitive, not analysed text.
            queryBuilder.must(QueryBuilders.termsQuery("corpId.keyword", dto.getCorpId()));
        }
        if (Objects.nonNull(dto.getBizId())) {
            queryBuilder.must(QueryBuilders.termQuery("bizId", dto.getBizId()));
        }
        // 时间区间过滤
        RangeQueryBuilder createTime = QueryBuilders.rangeQuery("createTime");
        // The range is fresh here, so its bounds are always empty at this point and only the dto
        // decides them. Dates are sent as epoch milliseconds, and both ends are inclusive: gte
        // start and lte end.
        if (Objects.nonNull(dto.getStartTime()) && Objects.isNull(createTime.from())) {
            createTime.gte(dto.getStartTime().getTime());
        }
        if (Objects.nonNull(dto.getEndTime()) && Objects.isNull(createTime.to())) {
            createTime.lte(dto.getEndTime().getTime());
        }
        // The range is attached only if at least one end was set, so an open-ended query on one
        // side still works. For example, with only startTime set, every log from that instant
        // onward matches.
        if (Objects.nonNull(createTime.from()) || Objects.nonNull(createTime.to())) {
            queryBuilder.must(createTime);
        }
        if (StringUtils.isNotEmpty(dto.getSendWeworkUserNum())) {
            queryBuilder.must(QueryBuilders.termsQuery("sendWeworkUserNum.keyword", dto.getSendWeworkUserNum()));
        }
        // 客户发送的消息
        if (dto.getSenderType() != null) {
            // Splits on a single value: if the type resolves to WEWORK_CONTACT, only contact-sent
            // messages match. Any other result, including a type the enum lookup does not map to
            // WEWORK_CONTACT, excludes contact messages, so every sender except contacts matches.
            QualitySenderType senderType = QualitySenderType.getByType(dto.getSenderType());
            if (senderType == QualitySenderType.WEWORK_CONTACT) {
                queryBuilder.must(QueryBuilders.termQuery("senderType", QualitySenderType.WEWORK_CONTACT.getType()));
            } else {
                queryBuilder.mustNot(QueryBuilders.termQuery("senderType", QualitySenderType.WEWORK_CONTACT.getType()));
            }
        }
        // 撤回标志
        if (Objects.nonNull(dto.getSendStatus())) {
            // The dto's sendStatus is compared with the document's isRevoke field, so its value
            // selects revoked or non-revoked messages, not a delivery status.
            queryBuilder.must(QueryBuilders.termQuery("isRevoke", dto.getSendStatus()));
        }
        if (Objects.nonNull(dto.getType())) {
            queryBuilder.must(QueryBuilders.termQuery("type", dto.getType()));
        }
        // 发送者
        if (CollectionUtils.isNotEmpty(dto.getSendWeworkUserIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("sendWeworkUserId.keyword", dto.getSendWeworkUserIds()));
        }
        // 接收者
        if (CollectionUtils.isNotEmpty(dto.getReceiveTargetIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("receiveTargetId.keyword", dto.getReceiveTargetIds()));
        }
        // 触发行为
        if (CollectionUtils.isNotEmpty(dto.getTriggerBehaviors())) {
            // triggerBehavior and type are matched on the raw field, not a .keyword subfield,
            // because they are compared as numeric codes.
            queryBuilder.must(QueryBuilders.termsQuery("triggerBehavior", dto.getTriggerBehaviors()));
        }
        if (StringUtils.isNotEmpty(dto.getBatchNotifyNo())) {
            queryBuilder.must(QueryBuilders.termsQuery("batchNotifyNo.keyword", dto.getBatchNotifyNo()));
        }
        if (CollectionUtils.isNotEmpty(dto.getMsgIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("msgId.keyword", dto.getMsgIds()));
        }
        return queryBuilder;
    }
    /**
     * Returns one page of check-log documents, newest createTime first, together with the total
     * hit count.
     */
    @Override
    public Page<QualityCheckLogEs> queryCheckLogList(QualityCheckEsDto dto) {
        if (dto == null) {
            log.error("查询条件不匹配：dto is null");
            return null;
        }
        BoolQueryBuilder queryBuilder = convertSourceBuilder(dto);
        if (queryBuilder == null) {
            queryBuilder = QueryBuilders.boolQuery();
        }
        // 触发组过滤
        if (CollectionUtils.isNotEmpty(dto.getTriggerGroupIds())) {
            // In the check-log index the group id sits under words.triggerGroupId. The
            // trigger-index methods below filter on the top-level triggerGroupId instead.
            queryBuilder.must(QueryBuilders.termsQuery("words.triggerGroupId", dto.getTriggerGroupIds()));
        }
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // With no page info, up to 10000 documents are fetched in one response.
        searchSourceBuilder.size(10000);
        if (dto.getPageDto() != null) {
            searchSourceBuilder.size(dto.getPageDto().getPageSize().intValue());
            Integer originPageNum = dto.getPageDto().getPageNum();
            // Turns a 1-based page number into a hit offset. For example, pageNum 3 with pageSize
            // 20 gives from 40 and size 20, which covers hits 41 to 60. A pageDto must carry both
            // pageNum and pageSize, or unboxing them throws.
            searchSourceBuilder.from((originPageNum - 1) * dto.getPageDto().getPageSize().intValue());
        }
        searchSourceBuilder.sort("createTime", SortOrder.DESC);
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("Query queryCheckLogList search param :{}", searchRequest.source().toString());
        // The page is built before the search so that every early return still hands back an empty
        // Page carrying the offset and size used in the request.
        Page<QualityCheckLogEs> pageResult = new Page<>(searchSourceBuilder.from(), searchSourceBuilder.size());
        SearchResponse search;
        try {
            // An empty header array sends the request with no extra HTTP headers. Any failure is
            // logged and the empty page is returned.
            search = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("query result error:", e);
            return pageResult;
        }

        if (search == null) {
            log.info("query result search is null");
            return pageResult;
        }
        SearchHits hits = search.getHits();
        // totalHits counts every match in the index, not just the documents returned. That lets a
        // caller work out the page count even when only one page was fetched.
        long totalHits = hits.getTotalHits();
        SearchHit[] hitsHits = hits.getHits();
        // Each hit's _source JSON is mapped back to QualityCheckLogEs. A hit that fails to parse
        // is logged and left in the list as a null entry, so the list keeps one slot for every
        // hit.
        List<QualityCheckLogEs> checkLogEs = Stream.of(hitsHits).map(item -> {
            String sourceAsString = item.getSourceAsString();
            try {
                return JacksonUtil.str2Obj(sourceAsString, QualityCheckLogEs.class);
            } catch (IOException e) {
                log.error("query result error:", e);
            }
            return null;
        }).collect(Collectors.toList());
        pageResult.setTotal(totalHits);
        pageResult.addAll(checkLogEs);
        return pageResult;
    }
    @Override
    public Map<Integer, Integer> queryBehaviorCount(QualityCheckEsDto dto) {
        BoolQueryBuilder queryBuilder = convertSourceBuilder(dto);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.size(0); // 不获取命中的文档
        searchSourceBuilder.aggregation(
                AggregationBuilders.terms("group_by_behavior")
                        .field("triggerBehavior")
                        .size(10000));
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("Query queryBehaviorCount search param :{}", searchRequest.source().toString());
        Map<Integer, Integer> behaviorMap = Maps.newHashMap();
        SearchResponse searchResponse;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("queryBehaviorCount: es查询异常，e = ", e);
            return behaviorMap;
        }
        try {
            Terms nameAgg = searchResponse.getAggregations().get("group_by_behavior");
            for (Terms.Bucket bucket : nameAgg.getBuckets()) {
                // Each bucket key is a behaviour code and its doc count is the number of logs. For
                // example, a bucket with key 3 and 42 documents becomes the map entry 3 -> 42.
                // Counts are narrowed from long to int.
                int triggerBehavior = bucket.getKeyAsNumber().intValue();
                int countValue = (int) bucket.getDocCount();
                log.info("queryBehaviorCount get triggerBehavior: {}, countValue: {}",triggerBehavior , countValue);
                behaviorMap.put(triggerBehavior, countValue);
            }
        } catch (Exception e) {
            log.error("queryBehaviorCount: 解析异常, e = ", e);
        }
        return behaviorMap;
    }
    @Override
    public Map<Long, Integer> queryBehaviorWordCount(QualityCheckEsDto dto) {
        if (dto == null) {
            log.error("查询条件不匹配：dto is null");
            return null;
        }
        BoolQueryBuilder queryBuilder = convertSourceBuilder(dto);
        if (queryBuilder == null) {
            queryBuilder = QueryBuilders.boolQuery();
        }
        // 触发组过滤
        if (CollectionUtils.isNotEmpty(dto.getTriggerGroupIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("triggerGroupId", dto.getTriggerGroupIds()));
        }
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.size(0); // 不获取命中的文档
        // The terms aggregation makes one bucket per triggerGroupId, with up to 10000 buckets.
        // Inside each one, a cardinality sub-aggregation counts unique msgId.keyword values.
        // Elasticsearch cardinality is an approximate count, so very large groups may be off
        // slightly.
        searchSourceBuilder.aggregation(
                AggregationBuilders.terms("group_by_triggerGroupId")
                        .field("triggerGroupId")
                        .size(10000)
                        .subAggregation(
                                AggregationBuilders.cardinality("distinct_msg_id")
                                        .field("msgId.keyword")
                        )
        );
        SearchRequest searchRequest = new SearchRequest(triggerIndex);
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("Query queryBehaviorWordCount search param :{}", searchRequest.source().toString());
        Map<Long, Integer> behaviorGroupMap = Maps.newHashMap();
        SearchResponse searchResponse;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("queryBehaviorWordCount: es查询异常，e = ", e);
            return behaviorGroupMap;
        }
        try {
            Terms nameAgg = searchResponse.getAggregations().get("group_by_triggerGroupId");
            for (Terms.Bucket bucket : nameAgg.getBuckets()) {
                long triggerBehavior = bucket.getKeyAsNumber().longValue();
                Cardinality distinctMsgIdCardinality = bucket.getAggregations().get("distinct_msg_id");
                // For example, group 7 with five trigger records spread over three messages gives
                // the entry 7 -> 3. The key is read as a long and the count is narrowed to int.
                int distinctValue = (int) distinctMsgIdCardinality.getValue();
                log.info("queryBehaviorWordCount get triggerBehavior: {}, distinctValue: {}",triggerBehavior , distinctValue);
                behaviorGroupMap.put(triggerBehavior, distinctValue);
            }
        } catch (Exception e) {
            log.error("queryBehaviorCount: 解析异常, e = ", e);
        }
        return behaviorGroupMap;
    }

    @Override
    public Map<Date, Map<Long, Integer>> queryBehaviorWordCountByDate(QualityCheckEsDto dto) {
        if (dto == null) {
            log.error("查询条件不匹配：dto is null");
            return null;
        }
        BoolQueryBuilder queryBuilder = convertSourceBuilder(dto);
        if (queryBuilder == null) {
            queryBuilder = QueryBuilders.boolQuery();
        }
        // 触发组过滤
        if (CollectionUtils.isNotEmpty(dto.getTriggerGroupIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("triggerGroupId", dto.getTriggerGroupIds()));
        }
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.size(0); // 不获取命中的文档
        // The outer date histogram makes one bucket per day of createTime. Each day holds the
        // per-group terms buckets, and each group holds its distinct msgId count.
        searchSourceBuilder.aggregation(
                AggregationBuilders.dateHistogram("group_by_create_time")
                        .field("createTime")
                        .dateHistogramInterval(DateHistogramInterval.DAY)
                        .timeZone(TIME_ZONE)
                        .subAggregation(
                                AggregationBuilders.terms("group_by_triggerGroupId")
                                        .field("triggerGroupId")
                                        .size(10000)
                                        .subAggregation(
                                                AggregationBuilders.cardinality("distinct_msg_id")
                                                        .field("msgId.keyword")
                                        )
                        )
        );
        SearchRequest searchRequest = new SearchRequest(triggerIndex);
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        // A one-minute scroll is requested along with the search, but only the aggregations in
        // this first response are read.
        searchRequest.scroll(TimeValue.timeValueMinutes(1L));
        log.info("Query queryBehaviorWordCountByDate search param :{}", searchRequest.source().toString());
        Map<Date, Map<Long, Integer>> behaviorDateGroupMap = Maps.newHashMap();
        SearchResponse searchResponse;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("queryBehaviorWordCountByDate: es查询异常，e = ", e);
            return behaviorDateGroupMap;
        }
        try {
            ParsedDateHistogram dateHistogram = searchResponse.getAggregations().get("group_by_create_time");
            for (Histogram.Bucket bucket : dateHistogram.getBuckets()) {
                // The bucket key is cast to a Joda DateTime and converted to java.util.Date at the
                // start of that day. For example, logs on two days produce two outer entries, each
                // holding its own groupId -> distinct-count map.
                DateTime date = (DateTime) bucket.getKey();
                Date createTime = date.toDate();
                Map<Long, Integer> groupIdMap = Maps.newHashMap();
                Terms behaviorAgg = bucket.getAggregations().get("group_by_triggerGroupId");
                for (Terms.Bucket innerBucket : behaviorAgg.getBuckets()) {
                    long triggerBehaviorGroupId = innerBucket.getKeyAsNumber().longValue();
                    Cardinality distinctMsgIdCardinality = innerBucket.getAggregations().get("distinct_msg_id");
                    int distinctValue = (int) distinctMsgIdCardinality.getValue();
                    log.info("queryBehaviorWordCountByDate get triggerBehaviorGroupId: {}, distinctValue: {}",triggerBehaviorGroupId , distinctValue);
                    groupIdMap.put(triggerBehaviorGroupId, distinctValue);
                }
                // Each day's entry is stored even if its inner map is empty, so a day bucket with
                // no groups still shows up with no counts.
                behaviorDateGroupMap.put(createTime, groupIdMap);
            }
        } catch (Exception e) {
            log.error("queryBehaviorWordCountByDate: 解析异常, e = ", e);
        }
        return behaviorDateGroupMap;
    }

    @Override
    public  Map<Date, Map<Integer, Integer>> queryBehaviorCountByDate(QualityCheckEsDto dto) {
        BoolQueryBuilder queryBuilder = convertSourceBuilder(dto);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.size(0); // 不获取命中的文档
        searchSourceBuilder.aggregation(
                AggregationBuilders.dateHistogram("group_by_create_time")
                        .field("createTime")
                        .dateHistogramInterval(DateHistogramInterval.DAY)
                        .timeZone(TIME_ZONE)
                        .subAggregation(
                                AggregationBuilders.terms("group_by_behavior")
                                        .field("triggerBehavior")
                                        .size(10000)
                        )
        );
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        // As in the trigger version, the scroll is requested but its id is never used; the result
        // comes only from the first response's aggregations.
        searchRequest.scroll(TimeValue.timeValueMinutes(1L));
        log.info("Query queryBehaviorCountByDate search param :{}", searchRequest.source().toString());
        Map<Date, Map<Integer, Integer>> behaviorDateGroupMap = Maps.newHashMap();
        SearchResponse searchResponse;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("queryBehaviorCountByDate: es查询异常，e = ", e);
            return behaviorDateGroupMap;
        }
        try {
            ParsedDateHistogram dateHistogram = searchResponse.getAggregations().get("group_by_create_time");
            for (Histogram.Bucket bucket : dateHistogram.getBuckets()) {
                DateTime date = (DateTime) bucket.getKey();
                Date createTime = date.toDate();
                Map<Integer, Integer> groupIdMap = Maps.newHashMap();
                Terms behaviorAgg = bucket.getAggregations().get("group_by_behavior");
                for (Terms.Bucket innerBucket : behaviorAgg.getBuckets()) {
                    // For example, on one day, 5 logs with behaviour 1 and 2 logs with behaviour 4
                    // give that day the map 1 -> 5 and 4 -> 2.
                    int triggerBehavior = innerBucket.getKeyAsNumber().intValue();
                    int countValue = (int) innerBucket.getDocCount();
                    groupIdMap.put(triggerBehavior, countValue);
                }
                behaviorDateGroupMap.put(createTime, groupIdMap);
            }
        } catch (Exception e) {
            log.error("queryBehaviorCountByDate: 解析异常, e = ", e);
        }
        return behaviorDateGroupMap;
    }

    @Override
    public List<QualityCheckLogEs> queryQualityCheckLogEsList(QualityCheckEsDto dto) {
        // Returns up to 10000 hits in query order, the same window as queryCheckLogList.
        BoolQueryBuilder queryBuilder = convertSourceBuilder(dto);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // No sort is set here, so hits come back in the engine's default score order, with no
        // paging and no total count.
        searchSourceBuilder.size(10000);
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.types("doc");
        searchRequest.source(searchSourceBuilder);
        log.info("Query queryQualityCheckLogEsList search param :{}", searchRequest.source().toString());
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            // A failed search leaves searchResponse null, and the check below turns that into an
            // empty list.
            log.error("countLogTimeoutUnReplyMap: es查询异常，e = ", e);
        }
        if (searchResponse == null) {
            return Collections.emptyList();
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] hitsHits = hits.getHits();
        // Hits are mapped to QualityCheckLogEs as in queryCheckLogList, and a document that fails
        // to parse stays in the list as a null entry.
        List<QualityCheckLogEs> checkLogEs = Stream.of(hitsHits).map(item -> {
            String sourceAsString = item.getSourceAsString();
            try {
                return JacksonUtil.str2Obj(sourceAsString, QualityCheckLogEs.class);
            } catch (IOException e) {
                log.error("queryQualityCheckLogEsList error", e);
            }
            return null;
        }).collect(Collectors.toList());
        return checkLogEs;
    }

}
