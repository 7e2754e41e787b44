/*
 * Reads and writes Elasticsearch documents for enterprise WeChat messages through a shared
 * RestHighLevelClient, using two configured indices. One index stores only message ids and backs
 * the existence check and insert. The other holds full message documents and serves single
 * lookups, cursor-style history queries, content searches, file-field enrichment and revoke
 * flagging. Most searches go through executeQueryAndDealResult, which runs the request, parses
 * every hit's source JSON into WeworkMessage, and turns an IO failure into an empty result.
 * Revoking runs in two steps: requestIds are resolved to uniqueIds, then a bulk partial update is
 * keyed by those uniqueIds.
 */
package com.syrizo.scrm.vip.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.vip.entity.VipWeworkFile;
import com.syrizo.scrm.vip.dto.QueryMsgCondition;
import com.syrizo.scrm.vip.dto.file.WeworkFileDto;
import com.syrizo.scrm.vip.dto.message.WeworkMessageCondition;
import com.syrizo.scrm.vip.dto.message.WeworkMessageIndex;
import com.syrizo.scrm.vip.dto.model.Constants;
import com.syrizo.scrm.vip.dto.model.WeworkMessage;
import com.syrizo.scrm.vip.service.WeworkCommonMessageService;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose fields are set at startup and never reassigned by the shown methods, so
 * concurrent calls share only the client and the index names.
 */
@Service
public class WeworkCommonMessageServiceImpl implements WeworkCommonMessageService {

    private static final Logger log = LoggerFactory.getLogger(WeworkCommonMessageServiceImpl.class);

    /**
     * Index of full message documents; file sync, lookups, history queries and revoke updates all
     * target it.
     */
    @Value("${scrm.vip.elasticsearch.weworkMessage}")
    private String weworkMessageIndex;

    /**
     * Id-only index whose document id is the message uniqueId, so existence is a get by id rather
     * than a search; the dev-prefixed name applies when the property is unset.
     */
    @Value("${scrm.vip.elasticsearch.weworkMessageIds:dev_scrm_vip_wework_message_ids}")
    private String weworkMessageIdsIndex;

    /**
     * Mapping type used by the get, index and update requests here; the search methods hard-code
     * "doc" instead, so changing this field alone would make reads and writes address different
     * types.
     */
    private String defaultType = "doc";

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    /**
     * 判断微信和客户的会话中是否存在某条消息
     *
     * @param uniqueId 消息id
     * @return 是否存在消息记录
     */
    @Override
    public boolean existsMsgId(String uniqueId) {
        log.info("existsMsgId key:{}", uniqueId);
        Preconditions.checkArgument(StringUtils.isNotBlank(uniqueId), "消息id不能为空");
        // The uniqueId itself is the document id, so this is a direct get with no query parsing.
        GetRequest getRequest = new GetRequest(weworkMessageIdsIndex, defaultType, uniqueId);
        try {
            return restHighLevelClient.exists(getRequest);
        } catch (IOException e) {
            // An IO failure returns false, the same answer as an absent id, so callers cannot tell
            // "not seen" from "could not check".
            log.info("exists uniqueId:{}", uniqueId, e);
            return false;
        }
    }

    @Override
    public void insertMsgId(WeworkMessageIndex messageIndex) {
        log.info("insertMsgId index:{}", JSON.toJSONString(messageIndex));
        // Validation runs before the request is built, so whatever it rejects never reaches the
        // index and surfaces to the caller instead of being swallowed below.
        messageIndex.validate();
        // Using uniqueId as the document id makes a repeated insert overwrite the same document
        // rather than add a second one.
        IndexRequest indexRequest = new IndexRequest(weworkMessageIdsIndex, defaultType, messageIndex.getUniqueId());
        try {
            indexRequest.source(JSON.toJSONString(messageIndex), XContentType.JSON);
            IndexResponse response = restHighLevelClient.index(indexRequest);
            log.info("res:{}", JSON.toJSONString(response));
        } catch (Exception e) {
            // Any exception, including a serialization error, is logged and swallowed, so the
            // caller gets no signal that the id was not stored.
            log.error("message:{}, request:{}", messageIndex, indexRequest, e);
        }
    }

    @Override
    public Set<Long> syncFile2Es(List<VipWeworkFile> weworkFileList) {
        // Holds database ids of file rows whose message document was found and queued for update;
        // it is returned only if the bulk call does not throw.
        Set<Long> syncIds = Sets.newHashSet();
        BulkRequest bulkRequest = new BulkRequest();
        int bulkSize = 0;
        for (VipWeworkFile vipWeworkFile : weworkFileList) {
            WeworkFileDto weworkFileDto = new WeworkFileDto();
            weworkFileDto.setUniqueId(vipWeworkFile.getUniqueId());
            weworkFileDto.setFileUrl(vipWeworkFile.getFileUrl());
            weworkFileDto.setFileName(vipWeworkFile.getFileName());
            weworkFileDto.setContentType(vipWeworkFile.getContentType());
            weworkFileDto.setVideoCover(vipWeworkFile.getVideoCover());
            weworkFileDto.setTranscodeFileUrl(vipWeworkFile.getTranscodeFileUrl());
            weworkFileDto.setStatus(1);
            weworkFileDto.initFileTypeStr();
            // searchFile matches only message documents whose _id is this uniqueId and that still
            // lack fileUrl, so a message already enriched yields an empty list and its file row is
            // not reported as synced.
            List<String>   ids = searchFile(weworkFileDto);
            if (CollectionUtils.isNotEmpty(ids)) {
                // update this field to es
                for(String id: ids){
                    // Partial update: the DTO's JSON is merged into the existing message document,
                    // and fastjson omits null properties by default, so null DTO fields leave
                    // stored values untouched.
                    UpdateRequest updateRequest = new UpdateRequest(weworkMessageIndex, defaultType, id);
                    String jsonString = JSON.toJSONString(weworkFileDto);
                    updateRequest.doc(jsonString, XContentType.JSON);
                    bulkRequest.add(updateRequest);
                    // Counts queued update actions, not files; it gates the bulk call so nothing
                    // is sent when no file matched.
                    bulkSize++;
                }
                syncIds.add(vipWeworkFile.getId());
            } else {
                log.warn("syncFile2Es error: no search response,uniqueId={}", weworkFileDto.getUniqueId());
                continue;
            }
        }
        try {
            if (bulkSize > 0) {
                restHighLevelClient.bulk(bulkRequest);
            }
        } catch (IOException e) {
            log.error("syncFile2Es error: bulk fail,syncIds={}", syncIds);
            // On a transport failure no row is reported as synced, so the caller can retry all of
            // them later.
            syncIds.clear();
        }
        return syncIds;
    }

    /**
     * Finds message documents with _id equal to the file's uniqueId that have no fileUrl field;
     * within one index an _id matches at most one document, so the list holds zero or one id, and
     * a failed search also gives an empty list.
     */
    private List<String>  searchFile(WeworkFileDto weworkFileDto) {
        SearchRequest searchRequest = new SearchRequest(new String[]{weworkMessageIndex});
        searchRequest.types(new String[]{"doc"});
        // 不存在文件路径字段
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery("fileUrl"));
        queryBuilder.must(QueryBuilders.termQuery("_id", weworkFileDto.getUniqueId()));

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }
        if (Objects.isNull(searchResponse)) {
            return Collections.emptyList();
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        List<String> ids = Lists.<String>newArrayList();
        for (SearchHit searchHit : searchHits) {
            ids.add(searchHit.getId());
        }
        return ids;
    }


    @Override
    public WeworkMessage selectByPrimaryKeyFromES(String uniqueId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(uniqueId), "消息id不能为空");
        // Matches the stored uniqueId keyword field rather than _id; if several documents carry
        // the same value, only the first hit in score order is returned, and null covers both no
        // match and a failed search.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(
                        QueryBuilders.termQuery("uniqueId.keyword", uniqueId)
                );
        SearchRequest searchRequest = new SearchRequest(new String[]{weworkMessageIndex});
        searchRequest.types(new String[]{"doc"});
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);

        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse;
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
            WeworkMessage weworkMessage = JSON.parseObject(sourceAsString, WeworkMessage.class);
            return weworkMessage;
        }

        return null;
    }

    @Override
    public Optional<WeworkMessage> queryAddFriendBeforeMessage(String weworkId, String talkerId, Date createTime, String uniqueId) {
        log.info("querAddFriendMessage params: weworkId:{}, talkerId:{}, createTime:{}", weworkId, talkerId, createTime);
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkId), "weworkId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(talkerId), "talkerId不能为空");
        Preconditions.checkArgument(Objects.nonNull(createTime), "createTime not null");
        // Looks in one conversation (weworkId plus talkerId as conId) for the newest message of
        // contentType 1011 sent at or before createTime, excluding the message identified by
        // uniqueId.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("weworkId.keyword", weworkId))
                .must(QueryBuilders.matchQuery("conId.keyword", talkerId));
        RangeQueryBuilder sendTimeQuery = QueryBuilders.rangeQuery("sendTime");
        // Inclusive bound in epoch milliseconds, so a message sent in the same millisecond as
        // createTime still qualifies unless it is the excluded uniqueId.
        sendTimeQuery.lte(createTime.getTime());
        queryBuilder.must(sendTimeQuery);
        queryBuilder.must(QueryBuilders.termQuery("contentType", 1011));
        queryBuilder.mustNot(QueryBuilders.termQuery("uniqueId.keyword", uniqueId));

        SearchRequest searchRequest = new SearchRequest(new String[]{weworkMessageIndex});
        searchRequest.types(new String[]{"doc"});

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        //默认时间戳倒叙
        searchSourceBuilder.sort("sendTime", SortOrder.DESC);
        // With the descending sort, size 1 from 0 keeps only the most recent qualifying message.
        searchSourceBuilder.size(1);
        searchSourceBuilder.from(0);
        List<WeworkMessage> messageList = executeQueryAndDealResult(searchRequest, searchSourceBuilder).getLeft();
        if (CollectionUtils.isEmpty(messageList)) {
            return Optional.empty();
        }
        // ofNullable covers a hit whose source parsed to null.
        return Optional.ofNullable(messageList.get(0));
    }

    /**
     * Attaches the builder to the request, so the builder must be fully configured before the
     * call. Returns the parsed messages (left) and the total match count (right). The list is
     * always a mutable ArrayList, which lets callers reverse it in place. A failed search gives an
     * empty list and 0.
     */
    private Pair<List<WeworkMessage>,Long> executeQueryAndDealResult(SearchRequest searchRequest, SearchSourceBuilder searchSourceBuilder) {
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }
        List<WeworkMessage> wechatMessageList = Lists.<WeworkMessage>newArrayList();
        if (Objects.isNull(searchResponse)) {
            return new ImmutablePair<>(wechatMessageList,0L);
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        // Total number of matching documents, not the size of the returned page; the shown callers
        // read only the list.
        long totalHits = hits.getTotalHits();
        Stream.of(searchHits).forEach(searchHit -> {
            String sourceAsString = searchHit.getSourceAsString();
            WeworkMessage weworkMessage = JSON.parseObject(sourceAsString, WeworkMessage.class);
            wechatMessageList.add(weworkMessage);
        });
        return new ImmutablePair<>(wechatMessageList,totalHits);
    }

    @Override
    public List<WeworkMessage> selectVipMsgByCondition(WeworkMessageCondition condition) {
        //根据coId和conId 查询
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(
                        QueryBuilders.termQuery("corpId.keyword", condition.getCorpId()));
        queryBuilder.must(
                QueryBuilders.termQuery("weworkId.keyword", condition.getWeworkId()));
        queryBuilder.must(
                QueryBuilders.termQuery("conId.keyword", condition.getConId()));
        //0企微会话，1企业群消息
        queryBuilder.must(
                QueryBuilders.termsQuery("conType", Lists.<Integer>newArrayList(0, 1)));
        // The offset is always 0; paging moves by a sendTime cursor, not by offset.
        Integer from = 0;
        Integer size = condition.getCount();
        SearchRequest searchRequest = new SearchRequest(new String[]{weworkMessageIndex});
        searchRequest.types(new String[]{"doc"});

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        RangeQueryBuilder sendTimeQuery = QueryBuilders.rangeQuery("sendTime");
        // Set whenever the results come back newest-first, so that the list handed back is always
        // in ascending sendTime order.
        boolean needReverse = false;
        // Direction true with a cursor: messages strictly after it, oldest first. Direction true
        // without a cursor: the newest count messages. Direction false: messages strictly before
        // the cursor (or all if none), newest first. Example: count 3, messages at times 1..10,
        // direction false, cursor 8 → hits 7,6,5 → reversed to 5,6,7.
        if (condition.getDirection()) {
            if (condition.getSendTime() != null) {
                // Strict bound so the cursor message itself is not returned again.
                sendTimeQuery.gt(condition.getSendTime().getTime());
                queryBuilder.must(sendTimeQuery);
                searchSourceBuilder.sort("sendTime", SortOrder.ASC);
            }else {
                searchSourceBuilder.sort("sendTime", SortOrder.DESC);
                needReverse = true;
            }
        } else {
            if (condition.getSendTime() != null) {
                sendTimeQuery.lt(condition.getSendTime().getTime());
                queryBuilder.must(sendTimeQuery);
            }
            searchSourceBuilder.sort("sendTime", SortOrder.DESC);
            needReverse = true;
        }
        searchSourceBuilder.from(from);
        searchSourceBuilder.size(size);

        List<WeworkMessage> messages = executeQueryAndDealResult(searchRequest, searchSourceBuilder).getLeft();
        // Logs the built query JSON together with how many messages came back.
        log.info("selectVipMsgByCondition, param{} resultSize:{}", searchRequest.source().toString(), CollectionUtils.size(messages));
        if(needReverse){
            Collections.reverse(messages);
        }
        return messages;
    }

    @Override
    public List<WeworkMessage> queryList(String corpId, String weworkId, String query) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(
                        QueryBuilders.termQuery("corpId.keyword", corpId));
        queryBuilder.must(
                QueryBuilders.termQuery("weworkId.keyword", weworkId));
        // Phrase-prefix search on content across all of the account's conversations, limited to
        // externalFlag 1 and excluding conversations listed in Constants.FILTER_OFFICIAL_WEWORK.
        queryBuilder.must(
                QueryBuilders.matchPhrasePrefixQuery("content", query));
        //0企微会话，1企业群消息
        queryBuilder.must(
                QueryBuilders.termsQuery("conType", Lists.<Integer>newArrayList(0, 1)));
        queryBuilder.must(
                QueryBuilders.termQuery("externalFlag",  1));
        queryBuilder.mustNot(QueryBuilders.termsQuery("conId.keyword",
                Constants.FILTER_OFFICIAL_WEWORK));

        SearchRequest searchRequest = new SearchRequest(new String[]{weworkMessageIndex});
        searchRequest.types(new String[]{"doc"});

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // No size is set, so Elasticsearch's default of 10 hits applies.
        searchSourceBuilder.sort("sendTime", SortOrder.ASC);
        return executeQueryAndDealResult(searchRequest, searchSourceBuilder).getLeft();
    }

    @Override
    public List<WeworkMessage> queryList(QueryMsgCondition condition) {
        //根据coId和conId 查询
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(
                        QueryBuilders.termQuery("corpId.keyword", condition.getCorpId()));
        queryBuilder.must(
                QueryBuilders.termQuery("weworkId.keyword", condition.getWeworkId()));
        queryBuilder.must(
                QueryBuilders.termQuery("conId.keyword", condition.getConId()));
        //0企微会话，1企业群消息
        queryBuilder.must(
                QueryBuilders.termsQuery("conType", Lists.<Integer>newArrayList(0, 1)));
        queryBuilder.must(
                QueryBuilders.termQuery("externalFlag",  1));
        // Content and content-type filters are added only when given; an empty condition returns
        // the whole conversation subject to paging.
        if (StringUtils.isNotBlank(condition.getQuery())) {
            queryBuilder.must(
                    QueryBuilders.matchPhrasePrefixQuery("content", condition.getQuery()));
        }
        if (CollectionUtils.isNotEmpty(condition.getContentTypes())) {
            queryBuilder.must(QueryBuilders.termsQuery("contentType", condition.getContentTypes()));
        }
        PageDto pageDto = condition.getPageDto();
        SearchRequest searchRequest = new SearchRequest(new String[]{weworkMessageIndex});
        searchRequest.types(new String[]{"doc"});

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.sort("sendTime", SortOrder.ASC);
        // Without a PageDto the default page of 10 hits from offset 0 applies.
        if (pageDto != null) {
            Integer from = pageDto.getOffset();
            Integer size = pageDto.getPageSize();
            searchSourceBuilder.from(from);
            searchSourceBuilder.size(size);
        }
        return executeQueryAndDealResult(searchRequest, searchSourceBuilder).getLeft();
    }

    @Override
    public List<WeworkMessage> queryListBySendTime(QueryMsgCondition condition) {
        //根据coId和conId 查询
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(
                        QueryBuilders.termQuery("corpId.keyword", condition.getCorpId()));
        queryBuilder.must(
                QueryBuilders.termQuery("weworkId.keyword", condition.getWeworkId()));
        queryBuilder.must(
                QueryBuilders.termQuery("conId.keyword", condition.getConId()));
        //0企微会话，1企业群消息
        queryBuilder.must(
                QueryBuilders.termsQuery("conType", Lists.<Integer>newArrayList(0, 1)));

        SearchRequest searchRequest = new SearchRequest(new String[]{weworkMessageIndex});
        searchRequest.types(new String[]{"doc"});
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // The range query is attached before its bounds are set; the builder is mutable, so the lt
        // or gt set below still ends up in the query.
        RangeQueryBuilder sendTimeQuery = QueryBuilders.rangeQuery("sendTime");
        queryBuilder.must(sendTimeQuery);
        searchSourceBuilder.query(queryBuilder);
        // 1: earlier messages, 2: later messages
        if (condition.getSearchDirection().intValue() == 1) {
            sendTimeQuery.lt(condition.getSendTime());
            searchSourceBuilder.sort("sendTime", SortOrder.DESC);
        }else if(condition.getSearchDirection().intValue() == 2){
            sendTimeQuery.gt(condition.getSendTime());
            searchSourceBuilder.sort("sendTime", SortOrder.ASC);
        }
        // searchCount caps the result size; no offset is set, so paging relies on moving sendTime.
        searchSourceBuilder.size(condition.getSearchCount());
        return executeQueryAndDealResult(searchRequest, searchSourceBuilder).getLeft();
    }

    @Override
    public List<WeworkMessage> queryListByRequestIds(String corpId, Collection<String> requestIds) {
        log.info("queryListByRequestIds: corpId:{}, requestIds:{}", corpId, requestIds);
        //根据corpId和requestIds 查询
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(
                        QueryBuilders.termQuery("corpId.keyword", corpId));
        queryBuilder.must(QueryBuilders.termsQuery("requestId.keyword", requestIds));

        SearchRequest searchRequest = new SearchRequest(new String[]{weworkMessageIndex});
        searchRequest.types(new String[]{"doc"});
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // 10000 matches Elasticsearch's default max result window, so at most that many messages
        // are returned, however many request ids match.
        searchSourceBuilder.size(10000);
        return executeQueryAndDealResult(searchRequest, searchSourceBuilder).getLeft();
    }

    @Override
    public void updateRevokeByRequestIds(String corpId, Collection<String> requestIds) {
        log.info("updateRevokeByRequestIds: corpId:{}, requestIds:{}", corpId, requestIds);
        // Resolves requestIds to stored uniqueIds first, because the update below addresses
        // documents by id.
        Set<String> uniqueIds = queryUniqueIdsByRequestIds(corpId, Lists.newArrayList(requestIds));
        updateRevokeByUniqueIds(corpId, uniqueIds);
    }

    private Set<String> queryUniqueIdsByRequestIds(String corpId, Collection<String> requestIds) {
        log.info("queryUniqueIdsByRequestIds: corpId:{}, requestIds:{}", corpId, requestIds);
        //根据corpId和requestIds 查询
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(
                        QueryBuilders.termQuery("corpId.keyword", corpId));
        queryBuilder.must(QueryBuilders.termsQuery("requestId.keyword", requestIds));

        SearchRequest searchRequest = new SearchRequest(new String[]{weworkMessageIndex});
        searchRequest.types(new String[]{"doc"});
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.size(10000);
        // Only uniqueId is fetched, so each parsed WeworkMessage has just that field populated.
        String[] includeFields = new String[] {"uniqueId"};
        String[] excludeFields = new String[] {};
        searchSourceBuilder.fetchSource(includeFields, excludeFields);
        List<WeworkMessage> messageList = executeQueryAndDealResult(searchRequest, searchSourceBuilder).getLeft();
        if (CollectionUtils.isEmpty(messageList)) {
            log.info("queryUniqueIdsByRequestIds: 根据requestId查询不到消息, corpId:{}, requestId:{}", corpId, requestIds);
            return Collections.emptySet();
        }
        // Blank ids are dropped and duplicates collapse in the set, so each document is updated
        // once.
        return messageList.stream().map(WeworkMessage::getUniqueId).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    private void updateRevokeByUniqueIds(String corpId, Collection<String> uniqueIds) {
        log.info("updateRevokeByUniqueIds: corpId:{}, uniqueIds:{}", corpId, uniqueIds);
        // Nothing to update, for example when no message matched the request ids; the method
        // returns without calling Elasticsearch.
        if (CollectionUtils.isEmpty(uniqueIds)) {
            log.warn("updateRevokeByUniqueIds: uniqueIds is null, corpId:{}, uniqueIds:{}", corpId, uniqueIds);
            return;
        }
        // One map is shared by every update request; each request merges isRevoke = 1 into its
        // document.
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("isRevoke", NumberUtils.INTEGER_ONE);
        BulkRequest bulkRequest = new BulkRequest();
        // IMMEDIATE refresh makes the revoke flag visible to searches as soon as the bulk call
        // returns.
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        for (String uniqueId : uniqueIds) {
            UpdateRequest updateRequest =
                    new UpdateRequest(weworkMessageIndex,"doc",uniqueId)
                            .doc(jsonMap);
            bulkRequest.add(updateRequest);
        }
        try {
            BulkResponse bulkResponse = restHighLevelClient.bulk(bulkRequest);
            for (BulkItemResponse itemResponse : bulkResponse) {
                // Per-item failures do not throw; they are only logged here, and the other items
                // still apply.
                if (itemResponse.isFailed()) {
                    log.error("updateRevokeByUniqueIds: to es error:{}", itemResponse.getId(),
                            itemResponse.getFailure().getCause());
                }
            }
        } catch (Exception e) {
            // Transport or other exceptions are logged and not rethrown, so callers get no
            // indication that the revoke failed.
            log.error("updateRevokeByUniqueIds: failed, uniqueIds:{}", uniqueIds, e);
        }
    }

}
