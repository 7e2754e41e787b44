/*
 * Stores and reads OperatorResult documents in an Elasticsearch index named by configuration,
 * using the requestId as document id and "doc" as the mapping type. saveResult writes the whole
 * document and updateResult merges fields into it after stamping updateTime. The read side looks
 * up one document by id or searches by request ids through doSearchResponse, which sets the query
 * and the returned source fields. IOException from the client is logged rather than thrown, so
 * reads return null on failure and writes return normally.
 */
package com.syrizo.scrm.sop.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.sop.service.OperatorResultService;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class OperatorResultServiceImpl implements OperatorResultService {

    private static final Logger log = LoggerFactory.getLogger(OperatorResultServiceImpl.class);

    @Autowired
    private RestHighLevelClient client;

    @Autowired
    private DistributedLock lock;

    @Value("${scrm.elasticsearch.operatorResultIndex}")
    private String operatorResultIndex;

    /**
     * Mapping type passed to every index, update, get and search request here.
     */
    private static final String TYPE = "doc";

    @Override
    public void saveResult(OperatorResult result) {
        log.info("save operator result with data={}", result);
        Preconditions.checkArgument(Objects.nonNull(result), "result can not be null");
        result.validate();
        Map<String, Object> map = JacksonUtil.toMap(result);
        // The requestId is the document id, so saving twice with the same id replaces the earlier
        // document.
        IndexRequest indexRequest = new IndexRequest(operatorResultIndex, TYPE, result.getRequestId());
        indexRequest.source(map, XContentType.JSON);
        try {
            // An IOException is only logged, so the caller returns normally even when the write
            // did not happen.
            client.index(indexRequest, new Header[0]);
        } catch (IOException e) {
            log.error("save to operatorResult with error", e);
        }
    }

    @Override
    public void updateResult(OperatorResult result) {
        log.info("update operator result with data={}", result);
        Preconditions.checkArgument(Objects.nonNull(result), "result can not be null");
        result.validate();
        // updateTime is set before serialising so the stored document carries it;
        // queryZombieRequestId compares against this field.
        result.setUpdateTime(new Date());
        UpdateRequest updateRequest = new UpdateRequest(operatorResultIndex, TYPE, result.getRequestId());
        Map<String, Object> map = JacksonUtil.toMap(result);
        // A partial document: fields in the map overwrite the stored ones and fields absent from
        // it are left unchanged.
        updateRequest.doc(map, XContentType.JSON);
        try {
            client.update(updateRequest, new Header[0]);
        } catch (IOException e) {
            log.error("update operatorResult with error", e);
        }
    }

    @Override
    public OperatorResult queryByRequestId(String requestId) {
        log.info("query operator result with requestId={}", requestId);
        Preconditions.checkArgument(StringUtils.isNotBlank(requestId), "requestId is not null or empty");
        GetRequest getRequest = new GetRequest(operatorResultIndex, TYPE, requestId);
        // Three cases give null: an IOException, a missing document, and source that cannot be
        // parsed into OperatorResult; the caller cannot tell them apart.
        GetResponse searchResponse = null;
        try {
            searchResponse = client.get(getRequest, new Header[0]);
        } catch (IOException e) {
            log.error("search operator result with error", e);
            return null;
        }
        if (Objects.isNull(searchResponse) || !searchResponse.isExists()) {
            log.error("requestId is not exists");
            return null;
        }
        try {
            String doc = searchResponse.getSourceAsString();
            return JacksonUtil.str2Obj(doc, OperatorResult.class);
        } catch (IOException e) {
            log.error("parse from json with error", e);
            return null;
        }
    }

    @Override
    public List<String> queryZombieRequestId(Collection<String> requestIds, Long beforeUpdateTime) {
        log.info("queryZombieRequestId with beforeUpdateTime={}, requestIds={}", beforeUpdateTime, requestIds);
        // Only empty input returns an empty list; a failed search or no hits return null.
        if (CollectionUtils.isEmpty(requestIds)) {
            log.info("requestIds is empty,exit");
            return Lists.newArrayList();
        }
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

        // Matches executing results not updated since the cutoff; requestId.keyword gives exact
        // matching on the id. With a cutoff of now minus 120000 ms, a result updated 3 minutes ago
        // matches and one updated 1 minute ago does not.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("requestId.keyword", requestIds))
                .must(QueryBuilders.termQuery("status", OperatorResultStatus.EXECUTING.getStatus()))
                .must(QueryBuilders.rangeQuery("updateTime").lt(beforeUpdateTime));
        // Only requestId is fetched from each hit's source, since that is all the caller reads.
        SearchResponse searchResponse = doSearchResponse(searchSourceBuilder, queryBuilder, new String[]{"requestId"}, "queryZombieRequestId with error");
        if (searchResponse == null) {
            return null;
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        // No hits give null here, not an empty list.
        if (searchHits == null || searchHits.length == 0) {
            log.warn("searchHits is empty");
            return null;
        }
        List<String> zombieRequestIds = Lists.newArrayList();
        for (SearchHit searchHit : searchHits) {
            // Source values come back as plain Java objects from the parsed JSON, so the string
            // field is cast directly.
            String tmpRequestId = (String) searchHit.getSourceAsMap().get("requestId");
            zombieRequestIds.add(tmpRequestId);
        }
        return zombieRequestIds;

    }

    /**
     * Shared by both searches: it fills the given builder with the query and the included fields
     * and runs the search on the configured index and type. It returns null after an IOException
     * or when hits are null, so callers only need one null check.
     */
    private SearchResponse doSearchResponse(SearchSourceBuilder searchSourceBuilder, BoolQueryBuilder queryBuilder,
                                            String[] fields, String errorMsg) {
        searchSourceBuilder.query(queryBuilder);
        // The listed fields are included and nothing is excluded, so hits carry only those fields
        // of the source.
        searchSourceBuilder.fetchSource(fields, null);
        SearchRequest searchRequest = new SearchRequest(operatorResultIndex);
        searchRequest.types(TYPE);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = client.search(searchRequest, new Header[0]);
        } catch (IOException e) {
            log.error(errorMsg, e);
        }
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getHits())) {
            log.error("searchResponse is null or searchResponse.getHits() is null");
            return null;
        }
        return searchResponse;
    }

    @Override
    public List<OperatorResult> queryByRequestIds(List<String> requestIds) {
        log.info("queryByRequestIds with requestIds={}", requestIds);
        if (CollectionUtils.isEmpty(requestIds)) {
            log.info("requestIds is empty,exit");
            return Lists.newArrayList();
        }
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

        // Status is compared as a number, so every status value at or above FINISH counts as done.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("requestId.keyword", requestIds))
                .must(QueryBuilders.rangeQuery("status").gte(OperatorResultStatus.FINISH.getStatus()));
        SearchResponse searchResponse = doSearchResponse(searchSourceBuilder, queryBuilder, new String[]{"requestId", "status"}, "queryByRequestIds with error");
        if (searchResponse == null) {
            return null;
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        if (searchHits == null || searchHits.length == 0) {
            log.error("searchHits is empty");
            return null;
        }
        List<OperatorResult> finishedResult = Lists.newArrayList();
        for (SearchHit searchHit : searchHits) {
            OperatorResult result = new OperatorResult();
            String tmpRequestId = (String) searchHit.getSourceAsMap().get("requestId");
            result.setRequestId(tmpRequestId);
            // The result objects built here carry only requestId and status; every other field is
            // left unset.
            Integer status = (Integer) searchHit.getSourceAsMap().get("status");
            result.setStatus(status);
            finishedResult.add(result);
        }
        return finishedResult;
    }
}
