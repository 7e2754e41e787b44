/*
 * Reads and writes chat message documents in Elasticsearch and turns hits and aggregations into
 * ChatMsg objects and small result DTOs. Searches and aggregations go through the high-level REST
 * client against the name getIndexAlias returns for the configured index. Per-document reads and
 * writes (multi-get, updates) address the index that getIndexName picks from each message's
 * msgTime. Most search methods build a bool query, set sorting and paging on a
 * SearchSourceBuilder, and hand both to a private helper that runs the search and parses hit
 * sources with fastjson. I/O failures are mostly logged and answered with null, zero, false or an
 * empty result; queryLastMsgBySender instead rethrows.
 */
package com.syrizo.scrm.common.service.impl;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.enums.ChatMsgType;
import cn.mirevo.wework.sdk.enums.TalkerType;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.TalkerMsgCountDto;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.MessageCommonService;
import com.syrizo.scrm.common.service.dto.MessageGapCount;
import com.syrizo.scrm.common.service.dto.req.ChatEsReq;
import com.syrizo.scrm.common.service.dto.resp.AggChatUserFromEsResp;
import com.syrizo.scrm.common.utils.AutoCreateIndexUtil;
import com.syrizo.scrm.dal.chat.entity.WeworkFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetRequestBuilder;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.max.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.max.ParsedMax;
import org.elasticsearch.search.aggregations.metrics.min.ParsedMin;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.aggregations.pipeline.bucketsort.BucketSortPipelineAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service bean. Each public method builds its own request objects, so calls share no state
 * beyond the injected clients and the configured index name.
 */
@Service
public class MessageCommonServiceImpl implements MessageCommonService {
    private static final Logger log = LoggerFactory.getLogger(MessageCommonServiceImpl.class);

    /**
     * Base index name from configuration. Every search passes it through getIndexAlias, while gets
     * and updates pick a concrete index with getIndexName instead.
     */
    @Value("${scrm.elasticsearch.chatMessageIndex}")
    private String index;

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Autowired
    private AutoCreateIndexUtil indexUtil;

    /**
     * Only existsChatMsg uses this client, for its multi-get; every other call goes through
     * restHighLevelClient.
     */
    @Autowired
    private Client client;

    /**
     * Mapping type set on every search, get and update request; documents are addressed by their
     * msgId within it.
     */
    private static final String TYPE = "doc";

    /**
     * Page size used by queryListByCreateTimeCount when the request has no page size. The same
     * value is the divisor that decides how many extra pages that method fetches.
     */
    private static final Integer DEFAULT_CHAT_SIZE = 500;

    /**
     * Fetches each file's message document by id in one multi-get and returns the parsed documents
     * that exist. A null or empty list returns an empty set without a request. Any exception is
     * logged, and the messages gathered up to that point are returned.
     */
    @Override
    public Set<ChatMsg> existsChatMsg(List<WeworkFile> files) {
        Set<ChatMsg> result = Sets.newHashSet();
        if (CollectionUtils.isEmpty(files)) {
            return result;
        }
        MultiGetRequestBuilder multiGetRequestBuilder = client.prepareMultiGet();
        for (WeworkFile file : files) {
            // Each item's index comes from that file's msgTime, so files with different msgTimes
            // can sit in different indices and still be fetched in one request; the document id is
            // the msgId.
            multiGetRequestBuilder.add(new MultiGetRequest.Item(indexUtil.getIndexName(file.getMsgTime()), TYPE, file.getMsgId()));
        }
        try {
            MultiGetResponse multiGetResponse = multiGetRequestBuilder.get();
            Iterator<MultiGetItemResponse> responseIterator = multiGetResponse.iterator();
            while (responseIterator.hasNext()) {
                MultiGetItemResponse response = responseIterator.next();
                GetResponse itemResponse = response.getResponse();
                // A failed item has a null GetResponse and a missing document has isExists false;
                // both are left out, so the result can hold fewer entries than files.
                if (Objects.nonNull(itemResponse) && itemResponse.isExists()) {
                    result.add(JSON.parseObject(itemResponse.getSourceAsString(), ChatMsg.class));
                }
            }
        } catch (Exception e) {
            log.error("existsChatMsg with error", e);
        }
        return result;
    }

    /**
     * Looks a message up by exact msgId through the alias, so no msgTime is needed to choose an
     * index. A blank msgId fails the precondition with IllegalArgumentException. Returns null when
     * the search throws IOException or finds nothing; otherwise only the first hit is parsed.
     */
    @Override
    public ChatMsg selectByPrimaryKeyFromES(String msgId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(msgId), "消息id不能为空");
        BoolQueryBuilder queryBuilder =
                QueryBuilders.boolQuery().must(QueryBuilders.termQuery("msgId.keyword", msgId));
        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }
        if (Objects.isNull(searchResponse)) {
            return null;
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        if (searchHits.length > 0) {
            SearchHit searchHit = searchHits[0];
            String sourceAsString = searchHit.getSourceAsString();
            return JSON.parseObject(sourceAsString, ChatMsg.class);
        }
        return null;

    }

    /**
     * Lists messages of one conversation and corp, optionally narrowed by bizId, message types and
     * a msgTime window. With a page size in the request it returns that many messages from offset
     * 0. Without one it fetches 500 at a time until it has read roughly the whole total.
     */
    @Override
    public List<ChatMsg> queryListByCreateTimeCount(ChatEsReq chatEsReq) {
        log.info("queryListByCreateTimeCount param:{}", JSON.toJSONString(chatEsReq));
        Preconditions.checkArgument(StringUtils.isNotBlank(chatEsReq.getConversationId()), "conversationId不能为空");
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("conversationId.keyword", chatEsReq.getConversationId()))
                .must(QueryBuilders.matchQuery("corpId.keyword", chatEsReq.getCorpId()));

        if (Objects.nonNull(chatEsReq.getBizId())) {
            queryBuilder.must(QueryBuilders.matchQuery("bizId", chatEsReq.getBizId()));
        }

        // createTime plus direction becomes one bound of the window. True makes createTime the
        // exclusive lower bound (messages after it), and false makes it the exclusive upper bound.
        // Either way it overwrites the start or end time the caller set on that side, and the
        // passed request object is changed.
        if (Objects.nonNull(chatEsReq.getCreateTime()) && Objects.nonNull(chatEsReq.getDirection())) {
            if (chatEsReq.getDirection()) {
                chatEsReq.setStartChatTime(chatEsReq.getCreateTime());
            } else {
                chatEsReq.setEndChatTime(chatEsReq.getCreateTime());
            }
        }

        // Bounds are epoch milliseconds, both exclusive. The range clause is added to the query
        // only when at least one bound is set.
        RangeQueryBuilder createTimeQueryBuilder = QueryBuilders.rangeQuery("msgTime");
        if (CollectionUtils.isNotEmpty(chatEsReq.getChatMsgTypes())) {
            queryBuilder.must(QueryBuilders.termsQuery("msgType.keyword", chatEsReq.getChatMsgTypes()));
        }
        if (Objects.nonNull(chatEsReq.getStartChatTime())) {
            createTimeQueryBuilder.gt(chatEsReq.getStartChatTime().getTime());
        }
        if (Objects.nonNull(chatEsReq.getEndChatTime())) {
            createTimeQueryBuilder.lt(chatEsReq.getEndChatTime().getTime());
        }
        if (Objects.nonNull(chatEsReq.getStartChatTime()) || Objects.nonNull(chatEsReq.getEndChatTime())) {
            queryBuilder.must(createTimeQueryBuilder);
        }

        AggregationBuilder aggregationBuilder = AggregationBuilders.count("count").field("msgId.keyword");

        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // isDesc true forces newest first. Otherwise direction decides: ascending when reading
        // forward and descending when reading back, so with createTime set the results begin right
        // next to it. isDesc, and direction when isDesc is false, are unboxed here and must be
        // non-null.
        if (chatEsReq.getIsDesc()) {
            searchSourceBuilder.sort("msgTime", SortOrder.DESC);
        } else {
            if (chatEsReq.getDirection()) {
                searchSourceBuilder.sort("msgTime", SortOrder.ASC);
            } else {
                searchSourceBuilder.sort("msgTime", SortOrder.DESC);
            }
        }

        PageDto pageDto = chatEsReq.getPageDto();
        // A page size in the request means a single page. Without one the size falls back to 500,
        // and the loop below fetches the rest.
        if (Objects.nonNull(pageDto) && Objects.nonNull(pageDto.getPageSize())) {
            searchSourceBuilder.size(pageDto.getPageSize());
        } else {
            searchSourceBuilder.size(DEFAULT_CHAT_SIZE);
        }
        searchSourceBuilder.from(0);
        searchSourceBuilder.aggregation(aggregationBuilder);

        Pair<List<ChatMsg>, Long> listLongPair = executeQueryAndDealResult(searchRequest, searchSourceBuilder);

        List<ChatMsg> chatResult = Lists.newArrayList();
        Long totalSize = listLongPair.getRight();
        chatResult.addAll(listLongPair.getLeft());
        // Number of extra requests when no page size was given: total divided by 500, rounded
        // down. Example: 1234 matches give 2. After the first 500 the loop asks from 500 and from
        // 1000 and gathers all 1234. With exactly 1000 matches it also runs twice, and the second
        // extra request returns nothing.
        long totalPageSize = totalSize / DEFAULT_CHAT_SIZE;

        for (long currentPageSize = 0; (Objects.isNull(pageDto) || Objects.isNull(pageDto.getPageSize()))
                && currentPageSize < totalPageSize; currentPageSize++) {
            // from advances by the number of messages collected so far, not by the loop counter.
            // executeQueryAndDealResult re-attaches the same builder on each call, so changing
            // from here is enough.
            searchSourceBuilder.from(chatResult.size());
            Pair<List<ChatMsg>, Long> chatRecords = executeQueryAndDealResult(searchRequest, searchSourceBuilder);
            List<ChatMsg> chatMsgs = chatRecords.getLeft();
            log.info("分页查询了多少次");
            if (CollectionUtils.isNotEmpty(chatMsgs)) {
                chatResult.addAll(chatRecords.getLeft());
            }
        }

        return chatResult;

    }

    /**
     * Groups a corp's messages by conversationId, or by the field in req.getAggField(). It returns
     * one page of groups ordered by each group's newest msgTime, plus the distinct group count,
     * through executeQueryAgg. Filters on bizId, talker types, senders, recipients and a time
     * bound are added only when supplied. pageDto is read whenever showHits or showAggs is YES and
     * must then be present.
     */
    @Override
    public AggChatUserFromEsResp getConversationFromEsMessage(ChatEsReq req) {
        log.info("getConversationFromEsMessage params:{}", JSON.toJSONString(req));
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getCorpId()), "corpId不能为空");
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("corpId.keyword", req.getCorpId()))
                .must(QueryBuilders.matchQuery("bizId", req.getBizId()));

        if (CollectionUtils.isNotEmpty(req.getTalkerTypes())) {
            queryBuilder.must(QueryBuilders.termsQuery("talkerType", req.getTalkerTypes()));
        }

        if (CollectionUtils.isNotEmpty(req.getFromIds())) {
            queryBuilder.must(QueryBuilders.termsQuery("from.keyword", req.getFromIds()));
        }

        if (CollectionUtils.isNotEmpty(req.getToList())) {
            queryBuilder.must(QueryBuilders.termsQuery("tolist.keyword", req.getToList()));
        }

        RangeQueryBuilder createTimeQueryBuilder = null;

        // direction true keeps messages strictly after createTime, and false strictly before.
        // Unless both values are set, no time filter is applied.
        if (Objects.nonNull(req.getCreateTime()) && Objects.nonNull(req.getDirection())) {
            if (req.getDirection()) {
                createTimeQueryBuilder = QueryBuilders.rangeQuery("msgTime").gt(req.getCreateTime().getTime());
            } else {
                createTimeQueryBuilder = QueryBuilders.rangeQuery("msgTime").lt(req.getCreateTime().getTime());
            }
            queryBuilder.must(createTimeQueryBuilder);
        }

        // aggTerm also names the terms aggregation, and executeQueryAgg reads the buckets back
        // under that same name.
        String aggTerm = "conversationId";
        if ( StringUtils.isNotBlank(req.getAggField())) {
            aggTerm = req.getAggField();
        }

        // 支持按照不同的字段分组再统计（例如按照 conversationId 字段分组然后再统计， 聚合算子：Cardinality 类似于count）
        String termKey = aggTerm + ".keyword";

        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        SortOrder sortOrder = SortOrder.DESC;
        // Any non-null desc value, true or false, gives descending msgTime. Only a null desc lets
        // direction choose, ascending for true. This sort orders the hits only, not the groups.
        if (Objects.nonNull(req.getDesc())) {
            searchSourceBuilder.sort("msgTime", sortOrder);
        } else {
            if (Objects.nonNull(req.getDirection()) && req.getDirection()) {
                sortOrder = SortOrder.ASC;
                searchSourceBuilder.sort("msgTime", sortOrder);
            } else {
                sortOrder = SortOrder.DESC;
                searchSourceBuilder.sort("msgTime", sortOrder);
            }
        }

        PageDto pageDto = req.getPageDto();
        if (YnEnum.YES.getValue().equals(req.getShowHits())) {
            searchSourceBuilder.size(pageDto.getPageSize());
            // For hits, from skips the pages before pageNum (1-based), as the bucket paging below.
            searchSourceBuilder.from(pageDto.getOffset());
        } else {
            // Size 0 makes the search return aggregations without any hits.
            searchSourceBuilder.size(0);
            searchSourceBuilder.from(0);
        }

        if (YnEnum.YES.getValue().equals(req.getShowAggs())) {
            // At least the top 100 groups come back, ordered by their newest msgTime, and more
            // when the requested page reaches past them. The bucket_sort pages within those groups.
            TermsAggregationBuilder aggregationBuilder = AggregationBuilders.terms(aggTerm).field(termKey)
                    .size(Math.max(100, pageDto.getPageNum() * pageDto.getPageSize()));

            // Groups are ordered by their lastMsgSendTime sub-aggregation, descending, so the
            // conversation with the most recent message comes first. The max sub-aggregation with
            // that name is attached just below.
            BucketOrder bucketOrder = BucketOrder.aggregation("lastMsgSendTime", false);
            aggregationBuilder.order(bucketOrder);

            searchSourceBuilder.aggregation(aggregationBuilder);
            MaxAggregationBuilder lastMsgSendTimeBuilder = AggregationBuilders.max("lastMsgSendTime").field("msgTime");
            aggregationBuilder.subAggregation(lastMsgSendTimeBuilder);

            // pageNum is 1-based. Example: pageNum 3 and pageSize 20 give a terms size of max(100,
            // 60) = 100 and a window from 40 of size 20, the 41st to 60th groups. pageNum 6 gives
            // size 120 and from 100, groups 101 to 120.
            int groupPage = pageDto.getPageNum() - 1;
            int from = pageDto.getPageSize() * groupPage;
            // bucket_sort with no sort fields only cuts the bucket list to the window and keeps
            // the terms order set above.
            aggregationBuilder.subAggregation(new BucketSortPipelineAggregationBuilder("bucket_field", null)
                    .from(from).size(pageDto.getPageSize()));
            // Cardinality on the same keyword field counts distinct groups among all matching
            // messages, regardless of the terms size or the window. executeQueryAgg stores it as
            // the page count. Elasticsearch computes it approximately at high cardinalities.
            CardinalityAggregationBuilder count = AggregationBuilders.cardinality("count").field(termKey);
            searchSourceBuilder.aggregation(count);
        }

        return executeQueryAgg(searchRequest, searchSourceBuilder, aggTerm);
    }

    /**
     * Finds conversations in which the user appears in tolist or from on a message whose text,
     * file name or link fields start with the search phrase. For each conversation it returns the
     * number of matching messages and the newest matching msgTime, most recent first. At most
     * querySize conversations come back, 1000 when it is null. A search IOException yields an
     * empty list.
     */
    @Override
    public List<TalkerMsgCountDto> queryTalkerCountByWechatIdMessageQuery(String weworkUserId, String messageQuery,
            Integer querySize) {
        log.info("queryTalkerCountByWechatIdMessageQuery params, weworkUserId:{}, messageQuery:{}, querySize={}",
                weworkUserId, messageQuery, querySize);
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "weworkUserId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(messageQuery), "messageQuery不能为空");
        // 构建查询语句
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();

        // match_phrase_prefix treats the last word of messageQuery as a prefix, so a partly typed
        // word still matches.
        queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("text.content", messageQuery));
        queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("fileName", messageQuery));
        queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("link.title", messageQuery));
        queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("link.description", messageQuery));
        queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("link.linkUrl", messageQuery));

        // Once a must clause is present, should clauses would only affect scoring.
        // minimumShouldMatch 1 makes at least one of the five text clauses required.
        queryBuilder.minimumShouldMatch(1);
        // The inner bool holds only should clauses, so at least one must match: the user is a
        // recipient in tolist or the sender.
        queryBuilder.must(QueryBuilders.boolQuery()
                .should(QueryBuilders.termQuery("tolist.keyword", weworkUserId))
                .should(QueryBuilders.termQuery("from.keyword", weworkUserId))
        );

        if (Objects.isNull(querySize)) {
            querySize = 1000;
        }
        // 构建聚合语句
        final String groupTalkerId = "groupTalkerId";
        // Buckets are keyed by conversationId. Those past querySize, in newest-message order, are
        // not returned.
        TermsAggregationBuilder groupTalkerIdAggregationBuilder = AggregationBuilders.terms(groupTalkerId)
                .field("conversationId.keyword")
                .size(querySize).order(BucketOrder.aggregation("lastMsgSendTime", false));
        final String lastMsgSendTime = "lastMsgSendTime";
        MaxAggregationBuilder lastMsgSendTimeBuilder = AggregationBuilders.max(lastMsgSendTime).field("msgTime");
        groupTalkerIdAggregationBuilder.subAggregation(lastMsgSendTimeBuilder);

        // 构建查询请求
        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // 不返回搜索结果
        searchSourceBuilder.size(0);
        searchSourceBuilder.aggregation(groupTalkerIdAggregationBuilder);
        searchRequest.source(searchSourceBuilder);
        log.debug("queryTalkerCountByWechatIdMessageQuery:{}", searchSourceBuilder.toString());

        // 执行查询
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("es search error:", e);
        }

        List<TalkerMsgCountDto> talkerMsgCountDtoList = Lists.newArrayList();
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getAggregations())) {
            return talkerMsgCountDtoList;
        }

        Terms terms = searchResponse.getAggregations().get(groupTalkerId);
        if (Objects.isNull(terms)) {
            return talkerMsgCountDtoList;
        }
        List<? extends Terms.Bucket> buckets = terms.getBuckets();
        if (CollectionUtils.isNotEmpty(buckets)) {
            for (Terms.Bucket bucket : buckets) {
                TalkerMsgCountDto talkerMsgCountDto = new TalkerMsgCountDto();
                // The bucket key is the conversationId and is stored as talkerId; the bucket's doc
                // count is narrowed to int.
                String talkerId = bucket.getKeyAsString();
                long count = bucket.getDocCount();
                ParsedMax parsedMax = bucket.getAggregations().get(lastMsgSendTime);
                // Each bucket holds at least one message, so the max is a real value. That value
                // is epoch milliseconds as a double, truncated to long for the Date.
                long lastMsgSendTimeValue = Double.valueOf(parsedMax.getValue()).longValue();
                talkerMsgCountDto.setCount((int)count);
                talkerMsgCountDto.setTalkerId(talkerId);
                talkerMsgCountDto.setLastMsgSendTime(new Date(lastMsgSendTimeValue));
                talkerMsgCountDtoList.add(talkerMsgCountDto);
            }
        }

        return talkerMsgCountDtoList;
    }

    /**
     * Returns one page of a conversation's messages, newest first, with the total match count.
     * type 0 runs a free-text search over text, file name and link fields. type 1 keeps files,
     * with an optional file-name prefix. type 2 keeps images and videos and ignores query. type 3
     * keeps links, with an optional search over link fields. Any other type logs a warning and
     * applies only the conversation and corp filters. pageSize must be given and at most 200, and
     * type is unboxed by the switch and must be non-null.
     */
    @Override
    public Pair<List<ChatMsg>, Long> queryPageList(String conversationId, String query, Integer type,
            Integer skipResults, Integer pageSize, String corpId) {
        log.info("queryPageList params, conversationId:{},corpId:{} query:{}, type={}, skipResults:{}, pageSize:{}",
                conversationId, corpId, query, type, skipResults, pageSize);
        Preconditions.checkArgument(StringUtils.isNotBlank(conversationId), "conversationId不能为空");
        Preconditions.checkArgument(pageSize != null && pageSize <= 200, "每页最多200条");
        // 构建查询语句
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("conversationId.keyword", conversationId))
                .must(QueryBuilders.matchQuery("corpId.keyword", corpId));

        switch (type) {
            case 0:
                if (StringUtils.isNotBlank(query)) {
                    // These should clauses sit beside must clauses, so the minimumShouldMatch 1
                    // below is what makes one of them required. A blank query adds no text filter
                    // at all.
                    queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("text.content", query));
                    queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("fileName", query));
                    queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("link.title", query));
                    queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("link.description", query));
                    queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("link.linkUrl", query));
                    queryBuilder.minimumShouldMatch(1);
                }
                break;
            case 1:
                queryBuilder.must(QueryBuilders.matchQuery("msgType.keyword", ChatMsgType.FILE.getValue()));
                if (StringUtils.isNotBlank(query)) {
                    // For files the prefix applies to fileName only and is a must clause, so it
                    // needs no minimumShouldMatch.
                    queryBuilder.must(QueryBuilders.matchPhrasePrefixQuery("fileName", query));
                }
                break;
            case 2:
                queryBuilder.must(
                        QueryBuilders.termsQuery("msgType.keyword", Lists.newArrayList(ChatMsgType.IMAGE.getValue(), ChatMsgType.VIDEO.getValue())));
                break;
            case 3:
                queryBuilder.must(QueryBuilders.matchQuery("msgType.keyword", ChatMsgType.LINK.getValue()));
                if (StringUtils.isNotBlank(query)) {
                    queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("link.title", query));
                    queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("link.description", query));
                    queryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("link.linkUrl", query));
                    queryBuilder.minimumShouldMatch(1);
                }
                break;
            default:
                log.warn("unknow type: {}", type);
        }

        // 构建查询请求
        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // 按消息时间倒序排序
        searchSourceBuilder.sort("msgTime", SortOrder.DESC);
        // 当 msgTime 相同时，通过 msgId 正序排序（注意字段类型是 keyword）
        searchSourceBuilder.sort("msgId.keyword", SortOrder.ASC);
        // With from/size paging, the second sort key gives a fixed order among messages with equal
        // msgTime. Consecutive offsets therefore neither repeat nor skip those messages between
        // requests.
        searchSourceBuilder.size(pageSize);
        searchSourceBuilder.from(skipResults);

        log.info("查询json={}", searchSourceBuilder.toString());
        return executeQueryAndDealResult(searchRequest, searchSourceBuilder);
    }

    /**
     * Writes file metadata (URL, transcode URL, duration, name, extension) onto existing message
     * documents as partial updates in one bulk request. It returns the WeworkFile ids whose update
     * succeeded. Optional values are sent only when present, so an absent value never overwrites a
     * stored one. A null or empty list returns an immutable empty set without a request.
     */
    @Override
    public Set<Long> updateFile2Es(List<WeworkFile> weworkFileList) {
        if (CollectionUtils.isEmpty(weworkFileList)) {
            return Collections.emptySet();
        }
        Set<Long> syncIds = Sets.newHashSet();
        BulkRequest bulkRequest = new BulkRequest();
        for (WeworkFile weworkFile : weworkFileList) {
            // Guava's newConcurrentMap gives a ConcurrentHashMap, which rejects null values.
            // fileUrl, written unconditionally below, must therefore be non-null.
            Map<String, Object> jsonMap = Maps.newConcurrentMap();
            if (Objects.nonNull(weworkFile.getDuration())) {
                jsonMap.put("duration", weworkFile.getDuration());
            }
            if (StringUtils.isNotBlank(weworkFile.getTranscodeFileUrl())) {
                jsonMap.put("transcodeFileUrl", weworkFile.getTranscodeFileUrl());
            }
            jsonMap.put("fileUrl", weworkFile.getFileUrl());
            if (StringUtils.isNotBlank(weworkFile.getFileName())) {
                jsonMap.put("fileName", weworkFile.getFileName());
            }
            if ( StringUtils.isNotBlank(weworkFile.getFileExt())) {
                // The file extension is stored under the document field fileType.
                jsonMap.put("fileType", weworkFile.getFileExt());
            }

            log.info("msgId:{}, jsonMap:{}", weworkFile.getMsgId(), JSON.toJSONString(jsonMap));
            // The index is chosen from msgTime, the same date existsChatMsg reads with.
            UpdateRequest updateRequest = new UpdateRequest(indexUtil.getIndexName(weworkFile.getMsgTime()),
                    TYPE, weworkFile.getMsgId()).doc(jsonMap);
            bulkRequest.add(updateRequest);
            // The id is recorded before the bulk call. Failed items are logged and removed from
            // the returned set. A whole-request IOException empties it.
            syncIds.add(weworkFile.getId());
        }
        try {
            BulkResponse bulkResponse = restHighLevelClient.bulk(bulkRequest);
            for (BulkItemResponse itemResponse : bulkResponse) {
                // A partial update on a msgId that has no document fails as an item; it does not
                // fail the whole request.
                if (itemResponse.isFailed()) {
                    log.error("sync file to es error:{}", itemResponse.getId(), itemResponse.getFailure().getCause());
                    // Bulk items come back in request order with itemId equal to their position.
                    // One update was added per file in list order, so itemId indexes straight into
                    // weworkFileList. Example: a failure at itemId 2 removes the id of the third
                    // file.
                    syncIds.remove(weworkFileList.get(itemResponse.getItemId()).getId());
                    continue;
                }
                log.info("sync file to es success:{}", itemResponse.getId());
            }
        } catch (IOException e) {
            log.error("syncFile2Es error: bulk fail,syncIds={}", syncIds);
            syncIds.clear();
        }
        return syncIds;
    }

    /**
     * 查询结果处理
     */
    private Pair<List<ChatMsg>, Long> executeQueryAndDealResult(SearchRequest searchRequest,
            SearchSourceBuilder searchSourceBuilder) {

        // Attaching the builder on every call lets callers change from or size on the same builder
        // and search again, as the paging loops do. On IOException the result is an empty list
        // with total 0.
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }
        List<ChatMsg> chatMsgList = Lists.newArrayList();
        if (Objects.isNull(searchResponse)) {
            return new ImmutablePair<>(chatMsgList, 0L);
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        // totalHits counts every matching document, not just this page. Callers compare it with
        // the page length to decide whether to fetch more.
        long totalHits = hits.getTotalHits();
        Stream.of(searchHits).forEach(searchHit -> {
            String sourceAsString = searchHit.getSourceAsString();
            ChatMsg chatMsg = JSON.parseObject(sourceAsString, ChatMsg.class);
            chatMsgList.add(chatMsg);
        });
        return new ImmutablePair<>(chatMsgList, totalHits);
    }

    /**
     * Same attach-and-search as executeQueryAndDealResult, but it returns the raw response so
     * aggregations can be read, or null after logging an IOException.
     */
    private SearchResponse executeEsSearch(SearchRequest searchRequest,
            SearchSourceBuilder searchSourceBuilder) {

        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("Search es failed, searchRequest={}", searchRequest, e);
        }
        return searchResponse;
    }

    /**
     * Turns the terms aggregation named aggTerm and the optional count cardinality into an
     * AggChatUserFromEsResp. The response always carries a PageDto. After a failed search, or with
     * no aggregations or no terms, it comes back with nothing else set, which is also the case
     * when showAggs was not YES.
     */
    private AggChatUserFromEsResp executeQueryAgg(SearchRequest searchRequest,
            SearchSourceBuilder searchSourceBuilder, String aggTerm) {
        SearchResponse searchResponse = executeEsSearch(searchRequest, searchSourceBuilder);
        AggChatUserFromEsResp resp = new AggChatUserFromEsResp();
        PageDto resPage = new PageDto();
        resp.setPageDto(resPage);
        Set<TalkerMsgCountDto> conversationIds = Sets.newHashSet();
        // 返回避免空指针
        if (Objects.isNull(searchResponse)) {
            return resp;
        }
        Aggregations aggregations = searchResponse.getAggregations();
        if (Objects.isNull(aggregations)) {
            return resp;
        }
        ParsedStringTerms conversationId = aggregations.get(aggTerm);
        if (Objects.isNull(conversationId)) {
            return resp;
        }
        Cardinality count = aggregations.get("count");
        if (Objects.nonNull(count)) {
            // The cardinality is a long narrowed to int and serves as the total number of groups
            // for paging.
            resPage.setCount((int)count.getValue());
        }
        List<? extends Terms.Bucket> buckets = conversationId.getBuckets();
        if (CollectionUtils.isEmpty(buckets)) {
            return resp;
        }
        // Each bucket becomes a TalkerMsgCountDto whose conversationId is the bucket key,
        // whichever field was grouped on. It also carries the group's newest msgTime as a Date and
        // in the aggregation's string form. The DTOs go into a HashSet, so iteration order does
        // not follow the bucket order.
        for (Terms.Bucket bucket : buckets) {
            String keyAsString = bucket.getKeyAsString();
            TalkerMsgCountDto talkerMsg = new TalkerMsgCountDto();
            ParsedMax parsedMax = bucket.getAggregations().get("lastMsgSendTime");
            Long lastMsgSendTime = Double.valueOf(parsedMax.getValue()).longValue();
            talkerMsg.setLastMsgSendTime(new Date(lastMsgSendTime));
            talkerMsg.setLasMsgTimeStr(parsedMax.getValueAsString());
            talkerMsg.setConversationId(keyAsString);
            conversationIds.add(talkerMsg);
        }
        resp.setTalkerMsgs(conversationIds);
        log.info("executeQueryAgg result:{}", JSON.toJSONString(resp));
        return resp;
    }

    /**
     * Pages, oldest first, through messages in the given conversations whose talkerType is
     * CONTACT's value and whose msgTime lies strictly between beginTime and endTime, using
     * pageDto's offset and page size. When there are matches it also writes the total hit count
     * into pageDto.count. A failed search returns an immutable empty list. Zero matches return a
     * new ArrayList and leave pageDto.count unchanged.
     */
    @Override
    public List<ChatMsg> queryWeworkDayMessageDetail(List<String> conversationIds, Date beginTime, Date endTime,
            PageDto pageDto) {

        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页参数不能为空");
        Preconditions.checkArgument(Objects.nonNull(beginTime), "beginTime is null");
        Preconditions.checkArgument(Objects.nonNull(endTime), "endTime is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(conversationIds), "conversationIds not empty");

        BoolQueryBuilder queries = QueryBuilders.boolQuery();
        queries.must(QueryBuilders.termsQuery("conversationId.keyword", conversationIds));
        queries.must(QueryBuilders.termQuery("talkerType", TalkerType.CONTACT.getValue()));
        RangeQueryBuilder timeRange = QueryBuilders.rangeQuery("msgTime").gt(beginTime.getTime()).lt(endTime.getTime());
        queries.must(timeRange);

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queries);
        searchSourceBuilder.from(pageDto.getOffset());
        searchSourceBuilder.size(pageDto.getPageSize());
        searchSourceBuilder.sort("msgTime", SortOrder.ASC);

        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("Search query wechat message failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }

        if (Objects.isNull(searchResponse)) {
            return Collections.emptyList();
        }

        SearchHits hits = searchResponse.getHits();
        if (hits.getTotalHits() <= 0) {
            return new ArrayList<>();
        }
        pageDto.setCount((int)hits.getTotalHits());
        List<ChatMsg> list = Lists.newArrayListWithExpectedSize((int)hits.getTotalHits());
        Stream.of(hits.getHits()).forEach(hit -> {
            String sourceAsString = hit.getSourceAsString();
            ChatMsg wechatMessage = JSON.parseObject(sourceAsString, ChatMsg.class);
            list.add(wechatMessage);
        });
        return list;
    }

    /**
     * Marks one message as revoked with a partial update on the index chosen from msgTime, which
     * must therefore match the stored message. Returns true only when Elasticsearch reports
     * UPDATED. A message already revoked yields NOOP and so false, and an IOException is logged
     * and also gives false.
     */
    @Override
    public Boolean updateRevokeMsg(String msgId, Date msgTime) {
        log.info("updateMessage with:{}", msgId);
        boolean flag = false;
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("isRevoked", true);
        if(MapUtils.isEmpty(jsonMap)) {
            return false;
        }

        UpdateRequest updateRequest = new UpdateRequest(indexUtil.getIndexName(msgTime), TYPE, msgId).doc(jsonMap);
        // When concurrent writes cause version conflicts, Elasticsearch retries the update up to
        // three times before failing it.
        updateRequest.retryOnConflict(3);
        try {
            UpdateResponse updateResponse = restHighLevelClient.update(updateRequest);
            if (updateResponse.getResult() == DocWriteResponse.Result.UPDATED) {
                flag = true;
                log.info("updateMsg success msgId:{}", msgId);
            }
        } catch (IOException e) {
            log.error("updateMsg failed, msgId={}", msgId, e);
        }
        return flag;
    }

    /**
     * Returns up to count messages sent by one sender in a conversation and corp, starting at
     * offset 0. They are newest first when isDesc is true and oldest first otherwise. A failed
     * search gives an empty list.
     */
    @Override
    public List<ChatMsg> queryMsgBySender(String conversationId, String from, int count, boolean isDesc, String corpId) {
        log.info("queryMsgBySender params: conversationId:{}, count:{}, isDesc:{} corpId:{}", conversationId, count, isDesc, corpId);
        Preconditions.checkArgument(StringUtils.isNotBlank(conversationId), "conversationId不能为空");
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("conversationId.keyword", conversationId))
                .must(QueryBuilders.matchQuery("from.keyword", from))
                .must(QueryBuilders.matchQuery("corpId.keyword", corpId));
        AggregationBuilder aggregationBuilder = AggregationBuilders.count("count").field("msgId.keyword");

        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        if (isDesc) {
            searchSourceBuilder.sort("msgTime", SortOrder.DESC);
        } else {
            searchSourceBuilder.sort("msgTime", SortOrder.ASC);
        }

        searchSourceBuilder.size(count);
        searchSourceBuilder.from(0);
        searchSourceBuilder.aggregation(aggregationBuilder);
        return executeQueryAndDealResult(searchRequest, searchSourceBuilder).getLeft();
    }

    /**
     * Returns, for each listed conversation with a message from any of fromIds in corpId, that
     * conversation's newest such message. The map key is computed by ChatMsg.getConversationId
     * from the parsed message. An IOException is logged and rethrown wrapped in RuntimeException.
     */
    @Override
    public Map<String, ChatMsg> queryLastMsgBySender(Collection<String> conversationIds, Collection<String> fromIds, String corpId) {
        //构建查询条件
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("conversationId.keyword", conversationIds))
                .must(QueryBuilders.termsQuery("from.keyword", fromIds))
                .must(QueryBuilders.matchQuery("corpId.keyword", corpId));

        //构建聚合函数 按照 conversationId 聚合, 每组取msgTime最大的一个
        TermsAggregationBuilder aggregationBuilder = AggregationBuilders.terms("group_by_field")
                .field("conversationId.keyword").size(Math.max(10, conversationIds.size()));
        // Keeps one newest message per conversation. The bucket size covers every requested
        // conversation, so each one can get an entry.
        aggregationBuilder.subAggregation(AggregationBuilders.topHits("top_hits").size(1)
                .sort("msgTime", SortOrder.DESC));


        //封装请求体
        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.aggregation(aggregationBuilder);
        searchRequest.source(searchSourceBuilder);
        log.info("queryLastMsgBySender search param: {}", searchRequest.source());

        //执行查询 解析返回结果
        Map<String, ChatMsg> result = new HashMap<>();
        try {
            SearchResponse searchResponse = restHighLevelClient.search(searchRequest);
            Terms terms = searchResponse.getAggregations().get("group_by_field");
            for (Terms.Bucket bucket : terms.getBuckets()) {
                TopHits topHits = bucket.getAggregations().get("top_hits");

                // Conversations without a match produce no bucket and so no map entry. A bucket
                // always holds at least one hit, and its single top hit is the newest by msgTime.
                if (topHits.getHits().totalHits > 0) {
                    SearchHit hit = topHits.getHits().getAt(0);
                    String sourceAsString = hit.getSourceAsString();
                    ChatMsg chatMsg = JSON.parseObject(sourceAsString, ChatMsg.class);
                    String conversationId = ChatMsg.getConversationId(chatMsg);
                    result.put(conversationId, chatMsg);
                }

            }
        } catch (IOException e) {
            log.error("queryLastMsgBySender error", e);
            throw new RuntimeException(e);
        }
        log.info("queryLastMsgBySender result: {}", result.size());
        return result;

    }

    /**
     * Returns up to count messages from one sender in a conversation and corp. They are strictly
     * before msgTime when isTimeBefore is true and strictly after it otherwise. The sort is newest
     * first in both cases, so the after-case yields the newest count messages after msgTime, not
     * those right after it. msgTime must be non-null.
     */
    @Override
    public List<ChatMsg> queryMsgBySenderBeforeTime(String conversationId, String from, int count, Date msgTime, boolean isTimeBefore,
            String corpId) {
        log.info("queryMsgBySender params: conversationId:{}, count:{}, isTimeBefore:{}; corpId:{}", conversationId, count, isTimeBefore, corpId);
        Preconditions.checkArgument(StringUtils.isNotBlank(conversationId), "conversationId不能为空");
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("conversationId.keyword", conversationId))
                .must(QueryBuilders.matchQuery("from.keyword", from));

        RangeQueryBuilder createTimeQueryBuilder = null;

        if (isTimeBefore) {
            createTimeQueryBuilder = QueryBuilders.rangeQuery("msgTime").lt(msgTime.getTime());
        } else {
            createTimeQueryBuilder = QueryBuilders.rangeQuery("msgTime").gt(msgTime.getTime());
        }

        queryBuilder.must(createTimeQueryBuilder)
                .must(QueryBuilders.matchQuery("corpId.keyword", corpId));

        //构建聚合
        AggregationBuilder aggregationBuilder = AggregationBuilders.count("count").field("msgId.keyword");

        //构建请求体
        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.sort("msgTime", SortOrder.DESC);
        searchSourceBuilder.size(count);
        searchSourceBuilder.from(0);
        searchSourceBuilder.aggregation(aggregationBuilder);

        return executeQueryAndDealResult(searchRequest, searchSourceBuilder).getLeft();
    }


    /**
     * Returns the largest msgTime across everything behind the alias, using a max aggregation with
     * no hits. A failed search or missing aggregations gives 0. With no documents Elasticsearch
     * reports the max as negative infinity, which longValue turns into Long.MIN_VALUE.
     */
    @Override
    public Long latestMsgTime() {
        AggregationBuilder aggregationBuilder = AggregationBuilders.max("latestMsgTime").field("msgTime");

        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.size(0);
        searchSourceBuilder.aggregation(aggregationBuilder);
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("latestMsgTime failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getAggregations())) {
            return 0L;
        }
        log.info("result={}", JacksonUtil.obj2Str(searchResponse));
        ParsedMax max = searchResponse.getAggregations().get("latestMsgTime");
        return Double.valueOf(max.getValue()).longValue();
    }

    /**
     * For each corp with messages whose msgTime lies in the inclusive range, reports the message
     * count and the lowest and highest seq. gap is the number of seq values from min to max
     * inclusive. Example: min 101 and max 150 give gap 50, and a totalCount of 47 then means 3 seq
     * values in that span have no document, if each seq appears once. Returns null on a failed
     * search and an empty list when nothing matches.
     */
    @Override
    public List<MessageGapCount> findGapByTime(Long startTime, Long endTime) {
        // groupby corpId
        log.info("findGapByTime with startTime={}, endTime={}", startTime, endTime);

        //构建查询
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        RangeQueryBuilder createTimeQueryBuilder = QueryBuilders.rangeQuery("msgTime").gte(startTime).lte(endTime);
        queryBuilder.must(createTimeQueryBuilder);

        //构建按照corpId分组查询 聚合统计
        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("groupBy").field("corpId.keyword").size(100000);
        aggregationBuilder.subAggregation(AggregationBuilders.min("MIN").field("seq"));
        aggregationBuilder.subAggregation(AggregationBuilders.max("MAX").field("seq"));

        //构造请求封装请求体
        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.size(0);
        searchSourceBuilder.aggregation(aggregationBuilder);
        searchRequest.source(searchSourceBuilder);
        log.info("findGapByTime queryJson={}", searchSourceBuilder.toString());

        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("findGapByTime failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getAggregations())) {
            return null;
        }
        List<MessageGapCount> list = Lists.newArrayList();
        ParsedStringTerms agg = searchResponse.getAggregations().get("groupBy");
        for (Terms.Bucket bucket : agg.getBuckets()) {
            MessageGapCount messageGapCount = new MessageGapCount();
            messageGapCount.setCorpId(bucket.getKeyAsString());
            messageGapCount.setTotalCount(bucket.getDocCount());
            messageGapCount.setMinSeq((long)((ParsedMin)bucket.getAggregations().get("MIN")).getValue());
            messageGapCount.setMaxSeq((long)((ParsedMax)bucket.getAggregations().get("MAX")).getValue());
            messageGapCount.setGap(messageGapCount.getMaxSeq() - messageGapCount.getMinSeq() + 1);
            list.add(messageGapCount);
        }
        return list;
    }

    /**
     * Same count, min, max and gap as findGapByTime, but for one corp and an inclusive seq range
     * instead of a time range. Example: range 1 to 100 with min 1, max 100 and totalCount 100
     * shows every seq in the span stored once. Returns null on a failed search.
     */
    @Override
    public MessageGapCount findGapBySeq(String corpId, Long startSeq, Long endSeq) {
        // groupby corpId
        log.info("findGapBySeq with corpId={}, startSeq={}, endSeq={}", corpId, startSeq, endSeq);

        //构建查询
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.termQuery("corpId.keyword", corpId));
        RangeQueryBuilder createTimeQueryBuilder = QueryBuilders.rangeQuery("seq").gte(startSeq).lte(endSeq);
        queryBuilder.must(createTimeQueryBuilder);

        //构建分组查询 按照corpId分组
        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("groupBy").field("corpId.keyword").size(100000);
        aggregationBuilder.subAggregation(AggregationBuilders.min("MIN").field("seq"));
        aggregationBuilder.subAggregation(AggregationBuilders.max("MAX").field("seq"));

        //封装请求体
        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.size(0);
        searchSourceBuilder.aggregation(aggregationBuilder);
        log.info("findGapBySeq queryJson={}", searchSourceBuilder.toString());
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("findGapBySeq failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getAggregations())) {
            return null;
        }
        ParsedStringTerms agg = searchResponse.getAggregations().get("groupBy");
        // The query is limited to one corp, so at most one bucket exists. No match means no
        // bucket, and null is returned.
        if (CollectionUtils.isEmpty(agg.getBuckets())) {
            return null;
        }
        Terms.Bucket bucket = agg.getBuckets().get(0);
        MessageGapCount messageGapCount = new MessageGapCount();
        messageGapCount.setCorpId(bucket.getKeyAsString());
        messageGapCount.setTotalCount(bucket.getDocCount());
        messageGapCount.setMinSeq((long)((ParsedMin)bucket.getAggregations().get("MIN")).getValue());
        messageGapCount.setMaxSeq((long)((ParsedMax)bucket.getAggregations().get("MAX")).getValue());
        messageGapCount.setGap(messageGapCount.getMaxSeq() - messageGapCount.getMinSeq() + 1);
        return messageGapCount;
    }

    /**
     * Lists the seq values of one corp's messages within the inclusive seq range in ascending
     * order, at most limit of them. Only the seq field is loaded from each source. Returns null on
     * a failed search and an empty list when nothing matches. limit must be non-null and is
     * narrowed to int for the page size.
     */
    @Override
    public List<Integer> findContinueSeq(String corpId, Long startSeq, Long endSeq, Long limit) {
        log.info("findContinueSeq with corpId={}, startSeq={}, endSeq={}, limit={}", corpId, startSeq, endSeq, limit);

        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.termQuery("corpId.keyword", corpId));
        RangeQueryBuilder createTimeQueryBuilder = QueryBuilders.rangeQuery("seq").gte(startSeq).lte(endSeq);
        queryBuilder.must(createTimeQueryBuilder);

        //构建请求体
        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.from(0);
        searchSourceBuilder.size(limit.intValue());
        searchSourceBuilder.sort("seq", SortOrder.ASC);
        searchSourceBuilder.fetchSource("seq", null);
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("findContinueSeq failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getHits())) {
            return null;
        }

        List<Integer> result = Lists.newArrayList();
        for (SearchHit hit : searchResponse.getHits()) {
            result.add((Integer)hit.getSourceAsMap().get("seq"));
        }
        return result;
    }

    /**
     * Returns red-packet messages of both types, matched by enum name, sent in the given rooms
     * with msgTime inside the inclusive range. Only roomId and the packet amount are loaded, so
     * other ChatMsg fields stay unset. A null or empty roomIds returns an empty list without
     * searching; startTime and endTime must be non-null.
     */
    @Override
    public List<ChatMsg> searchChatRoomHistoryRedPacketMsg(Date startTime, Date endTime, Collection<String> roomIds) {
        log.info("searchChatRoomHistoryRedPacketMsg startTime:{}, endTime:{}, roomIds:{}", startTime, endTime, roomIds);
        if (CollectionUtils.isEmpty(roomIds)) {
            log.warn("roomIds is empty");
            return Collections.emptyList();
        }
        String[] msgTypes = {ChatMsgType.REDPACKET.name(), ChatMsgType.EXTERNAL_REDPACKET.name()};
        String[] fetchSource = {"roomId", "redPacket.totalAmount"};
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("msgType.keyword", msgTypes))
                .must(QueryBuilders.termsQuery("roomId.keyword", roomIds))
                .must(QueryBuilders.rangeQuery("msgTime").gte(startTime.getTime()).lte(endTime.getTime()));

        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // The hit count starts at the number of rooms and is widened to the total when more red
        // packets match in the range.
        searchSourceBuilder.size(roomIds.size());
        searchSourceBuilder.fetchSource(fetchSource, new String[] {});

        Pair<List<ChatMsg>, Long> listLongPair = executeQueryAndDealResult(searchRequest, searchSourceBuilder);
        // Example: 3 rooms and 8 matching packets. The first search returns 3 hits with a total of
        // 8, so a second search with size 8 returns all of them. When the total fits in the first
        // page, one search is enough. A failed first search reports total 0 and returns its empty
        // list.
        if (listLongPair.getRight() > listLongPair.getLeft().size()) {
            searchSourceBuilder.size(listLongPair.getRight().intValue());
            listLongPair = executeQueryAndDealResult(searchRequest, searchSourceBuilder);
        }
        return listLongPair.getLeft();
    }

    /**
     * Same two-step search as the room version, for red packets whose sender is one of
     * weworkUserIds. It adds an exact filter on roomId.keyword and loads the from field instead of
     * roomId. A null or empty weworkUserIds returns an empty list without searching.
     */
    @Override
    public List<ChatMsg> searchContactHistoryRedPacketMsh(Date startTime, Date endTime, Collection<String> weworkUserIds) {
        log.info("searchContactHistoryRedPacketMsh startTime:{}, endTime:{}, weworkUserIds:{}", startTime, endTime, weworkUserIds);
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.warn("roomIds is empty");
            return Collections.emptyList();
        }
        String[] msgTypes = {ChatMsgType.REDPACKET.name(), ChatMsgType.EXTERNAL_REDPACKET.name()};
        String[] fetchSource = {"from", "redPacket.totalAmount"};
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("msgType.keyword", msgTypes))
                .must(QueryBuilders.termsQuery("from.keyword", weworkUserIds))
                .must(QueryBuilders.termQuery("roomId.keyword", ""))
                .must(QueryBuilders.rangeQuery("msgTime").gte(startTime.getTime()).lte(endTime.getTime()));

        SearchRequest searchRequest = new SearchRequest(AutoCreateIndexUtil.getIndexAlias(index));
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // The size starts at the number of senders and is widened to the total when more red
        // packets match. Only the sender and amount fields are loaded.
        searchSourceBuilder.size(weworkUserIds.size());
        searchSourceBuilder.fetchSource(fetchSource, new String[] {});
        log.info("searchContactHistoryRedPacketMsh searchBuilder: {}", searchSourceBuilder);
        Pair<List<ChatMsg>, Long> listLongPair = executeQueryAndDealResult(searchRequest, searchSourceBuilder);
        // Example: 2 senders and 5 matches. The first search with size 2 sees a total of 5 and
        // repeats with size 5.
        if (listLongPair.getRight() > listLongPair.getLeft().size()) {
            searchSourceBuilder.size(listLongPair.getRight().intValue());
            listLongPair = executeQueryAndDealResult(searchRequest, searchSourceBuilder);
        }
        return listLongPair.getLeft();
    }
}
