/*
 * Keeps product documents in an Elasticsearch index in step with the shop, and searches them.
 * Writes go through the RestHighLevelClient as whole-document index requests, partial updates
 * keyed by productId, or bulk requests. batchInsertProduct splits a list into groups of 100, runs
 * each group's bulk index on a small thread pool, and waits for all of them. Deletion only sets
 * isDeleted to 1, and the list query keeps only isDeleted 0, so deleted products leave the search
 * results while their documents stay in the index. Search hits are parsed back into ProductEsModel
 * and returned together with the total match count.
 */
package com.syrizo.scrm.goods.service;

import cn.mirevo.wework.sdk.utils.JacksonUtils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.goods.model.ProductEsModel;
import com.syrizo.scrm.goods.req.SpuListQueryParam;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GoodsEsService {

    private static final Logger log = LoggerFactory.getLogger(GoodsEsService.class);

    /**
     * Index name comes from configuration. Every request in this class targets this index with the
     * fixed type TYPE.
     */
    @Value("${scrm.elasticsearch.shopProductIndex}")
    private String shopProductIndex;
    @Autowired
    private RestHighLevelClient restHighLevelClient;
    @Autowired
    private Client client;
    private static final String TYPE = "doc";
    /**
     * Pool used only by batchInsertProduct: 2 core threads, a queue of 1000 tasks, and up to 4
     * threads once the queue is full. Beyond that, CallerRunsPolicy runs the task on the
     * submitting thread instead of rejecting it, so submission slows down rather than fails.
     */
    private final ExecutorService productSaveExecutorService = new ThreadPoolExecutor(2, 4, 10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(1000), new NamedThreadFactory("productSaveExecutorService")
            , new ThreadPoolExecutor.CallerRunsPolicy());

    @PostConstruct
    public void init() {
        // Runs after injection and registers the pool, which was already built at field
        // initialisation, with the monitor.
        ThreadPoolMonitorUtils.addToMonitor(productSaveExecutorService);
    }

    /**
     * 查询商品列表
     *
     * @param direction  true时间正序，false时间倒序
     * @param queryParam 查询条件
     * @return 符合条件商品列表
     */
    public Pair<List<ProductEsModel>, Long> queryProductList(SpuListQueryParam queryParam, boolean direction) {
        log.info("queryProductList params: param:{}, direction:{}", queryParam, direction);
        // The parameter's own checks run before any query is built.
        queryParam.validate();
        // Every search keeps only the requested statuses and non-deleted documents, so products
        // soft-deleted by delProduct never appear here.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("status", queryParam.getRealStatus()))
                .must(QueryBuilders.termQuery("isDeleted", 0));

        // A non-empty exclusion list wins: the query then matches every bizId except those listed,
        // and the single getBizId value is ignored. Otherwise the search is limited to that one
        // bizId.
        if(CollectionUtils.isNotEmpty(queryParam.getExcludeBizIds())) {
            queryBuilder.mustNot(QueryBuilders.termsQuery("bizId", queryParam.getExcludeBizIds()));
        } else {
            queryBuilder.must(QueryBuilders.termQuery("bizId", queryParam.getBizId()));
        }

        if (Objects.nonNull(queryParam.getSource())){
            queryBuilder.must(QueryBuilders.termQuery("source",queryParam.getSource()));
        }else {
            // When no source is given, every source except WX_SHOP is allowed.
            Collection<Integer> all = GoodsOrderSource.all();
            all.remove(GoodsOrderSource.WX_SHOP.getSource());
            queryBuilder.must(QueryBuilders.termsQuery("source",all));
        }

        // 根据商品编码查询
        if (StringUtils.isNotBlank(queryParam.getProductCodeQuery())) {
            // A bool with only should clauses needs at least one of them to match. The code text
            // can therefore be a phrase prefix of either productId or outProductId.
            BoolQueryBuilder productQueryBuilder = QueryBuilders.boolQuery()
                    .should(QueryBuilders.matchPhrasePrefixQuery("productId",
                            queryParam.getProductCodeQuery()))
                    .should(QueryBuilders.matchPhrasePrefixQuery("outProductId",
                            queryParam.getProductCodeQuery()));
            queryBuilder.must(productQueryBuilder);
        }

        // 根据商品名称查询
        if (StringUtils.isNotBlank(queryParam.getProductNameQuery())) {
            queryBuilder.must(QueryBuilders.matchPhrasePrefixQuery("title",
                    queryParam.getProductNameQuery()));
        }

        // 按照商品类型查询
        if (queryParam.getGoodsType() != null){
            queryBuilder.must(QueryBuilders.termQuery("netSchoolGoodsType", queryParam.getGoodsType()));
        }
        // 考试类别
        if (queryParam.getSignTypeId() != null){
            queryBuilder.must(QueryBuilders.termQuery("netSchoolSignTypeId", queryParam.getSignTypeId()));
        }

        // The range clause is added only when at least one bound is set, and both bounds are
        // inclusive. For example, min 100 with no max gives price >= 100.
        if (Objects.nonNull(queryParam.getMinPrice()) || Objects.nonNull(queryParam.getMaxPrice())) {
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("price");
            if (Objects.nonNull(queryParam.getMinPrice())) {
                rangeQueryBuilder.gte(queryParam.getMinPrice());
            }

            if (Objects.nonNull(queryParam.getMaxPrice())) {
                rangeQueryBuilder.lte(queryParam.getMaxPrice());
            }

            queryBuilder.must(rangeQueryBuilder);
        }

        AggregationBuilder aggregationBuilder = AggregationBuilders
                .count("count").field("productId.keyword");
        // 定义一个search request
        SearchRequest searchRequest = new SearchRequest(shopProductIndex);
        searchRequest.types(TYPE);

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        // 设置按照更新时间排序
        if (direction){
            searchSourceBuilder.sort("updateTime", SortOrder.ASC);
        }else{
            searchSourceBuilder.sort("updateTime", SortOrder.DESC);
        }

        // 添加分页参数
        if (Objects.isNull(queryParam.getPageDto())) {
            searchSourceBuilder.size(20);
            searchSourceBuilder.from(0);
        } else {
            searchSourceBuilder.size(queryParam.getPageDto().getPageSize());
            searchSourceBuilder.from(queryParam.getPageDto().getOffset());
        }

        searchSourceBuilder.aggregation(aggregationBuilder);
        return executeQueryAndDealResult(searchRequest, searchSourceBuilder);
    }

    /**
     * Attaches the built source to the request and runs the search. An IOException is logged and
     * turned into an empty list with total 0, so the caller sees the same result as a search with
     * no matches.
     */
    private Pair<List<ProductEsModel>, Long> executeQueryAndDealResult(SearchRequest searchRequest,
            SearchSourceBuilder searchSourceBuilder) {
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }

        List<ProductEsModel> productList = Lists.newArrayList();
        if (Objects.isNull(searchResponse)) {
            return new ImmutablePair<>(productList, 0L);
        }

        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        // The total counts all matches, not just this page. With size 20 and 57 matches, the list
        // holds at most 20 models and the total is 57.
        long totalHits = hits.getTotalHits();
        Stream.of(searchHits).forEach(searchHit -> {
            String sourceAsString = searchHit.getSourceAsString();
            // Each hit's stored source is read with fastjson, while the write methods serialise
            // with Jackson.
            ProductEsModel chatMsg = JSON.parseObject(sourceAsString, ProductEsModel.class);
            productList.add(chatMsg);
        });

        return new ImmutablePair<>(productList, totalHits);
    }

    /**
     * 写入商品信息
     */
    public int writeProduct(ProductEsModel model) throws IOException {
        // The document id is the productId as a string, so writing the same product again replaces
        // the whole document. The result is the HTTP status of the index response, such as 201 for
        // a new document or 200 for a replaced one. An IOException from the client reaches the
        // caller.
        IndexRequest indexRequest = new IndexRequest(shopProductIndex,
                TYPE, String.valueOf(model.getProductId()));
        try {
            indexRequest.source(JacksonUtils.writeValueAsString(model), XContentType.JSON);
        } catch (JsonProcessingException e) {
            log.error("json error:{}", JSON.toJSONString(model));
        }
        IndexResponse indexResponse = restHighLevelClient.index(indexRequest);
        return indexResponse.status().getStatus();
    }

    /**
     * 更新部分字段
     */
    public Boolean updateProduct(ProductEsModel productEsModel){
        // Sends a partial document with only the fields listed below; any other field already in
        // the index keeps its value. The result is true only when Elasticsearch reports UPDATED. A
        // request that changes nothing (NOOP) or an IOException gives false.
        log.info("updateProduct with:{}", productEsModel);
        boolean flag = false;
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("appId", productEsModel.getAppId());
        jsonMap.put("status", productEsModel.getStatus());
        jsonMap.put("title", productEsModel.getTitle());
        jsonMap.put("subTitle", productEsModel.getSubTitle());
        jsonMap.put("categoryIdL1", productEsModel.getCategoryIdL1());
        jsonMap.put("categoryIdL2", productEsModel.getCategoryIdL2());
        jsonMap.put("categoryIdL3", productEsModel.getCategoryIdL3());

        jsonMap.put("editStatus", productEsModel.getEditStatus());
        jsonMap.put("price", productEsModel.getPrice());
        // updateTime must be set on the model. It is stored as epoch milliseconds, the field the
        // list query sorts on.
        jsonMap.put("updateTime", productEsModel.getUpdateTime().getTime());
        // isDeleted is written back to 0, so updating a product that was soft-deleted makes it
        // searchable again.
        jsonMap.put("isDeleted", 0);
        jsonMap.put("netSchoolId", productEsModel.getNetSchoolId());
        jsonMap.put("courseFormat", productEsModel.getCourseFormat());
        jsonMap.put("livePlatform", productEsModel.getLivePlatform());
        UpdateRequest updateRequest = new UpdateRequest(shopProductIndex, TYPE, productEsModel.getProductId()).doc(jsonMap);
        // If the document changes between Elasticsearch's read and write, the update is retried up
        // to 3 times before reporting a version conflict.
        updateRequest.retryOnConflict(3);
        try {
            UpdateResponse updateResponse = restHighLevelClient.update(updateRequest);
            if (updateResponse.getResult() == DocWriteResponse.Result.UPDATED){
                flag = true;
                log.info("updateProduct success productId:{}", productEsModel.getProductId());
            }
        } catch (IOException e) {
            log.error("updateProduct failed, productId={}", productEsModel.getProductId(), e);
        }
        return flag;
    }

    /**
     * Sends one bulk request holding a partial update per model, keyed by productId. Models with
     * an empty id are skipped with a warning.
     */
    public void batchUpdate(Collection<ProductEsModel> list) {
        log.info("batchUpdate, size:{}", CollectionUtils.size(list));
        if (CollectionUtils.isEmpty(list)) {
            log.info("list is empty");
            return;
        }

        BulkRequest bulkRequest = new BulkRequest();
        for (ProductEsModel model : list) {
            String id = model.getProductId();
            if (StringUtils.isEmpty(id)) {
                log.warn("id is null, model:{}", model);
                continue;
            }
            final UpdateRequest updateRequest = new UpdateRequest(shopProductIndex, TYPE, id);
            // 过滤掉值为null的字段，只更新非空字段
            Map<String, Object> map = JacksonUtil.toMap(model);
            // Fields that are null in the model are dropped from the partial document. Such fields
            // keep their indexed value, so this path can set fields but cannot clear them.
            updateRequest.doc(Maps.filterValues(map, Objects::nonNull), XContentType.JSON);
            updateRequest.retryOnConflict(3);
            bulkRequest.add(updateRequest);
        }

        // IMMEDIATE makes the changes visible to the next search as soon as the bulk call returns.
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        BulkResponse bulkResponse;
        try {
            // Only a transport-level IOException stops the method here. Failures of individual
            // items do not throw and are logged by the loop below.
            bulkResponse = restHighLevelClient.bulk(bulkRequest);
        } catch (IOException e) {
            log.error("bulk update failed, ", e);
            return;
        }

        log.info("bulk update response:{}", bulkResponse.status());

        // 打印error
        for (BulkItemResponse response : bulkResponse) {
            if (StringUtils.isNotBlank(response.getFailureMessage())) {
                log.error("bulk update response.id:{}, error:{}", response.getId(), response.getFailureMessage());
            }
        }
    }

    /**
     * 删除商品
     */
    public Boolean delProduct(String productId, Long bizId){
        // Soft delete: only isDeleted is set to 1, and bizId is used just for logging. Calling
        // this again on an already deleted product gives NOOP, so it returns false.
        log.info("delProduct productId:{} bizId:{}", productId, bizId);
        boolean flag = false;
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("isDeleted", 1);

        UpdateRequest updateRequest = new UpdateRequest(shopProductIndex, TYPE, productId).doc(jsonMap);
        updateRequest.retryOnConflict(3);
        try {
            UpdateResponse updateResponse = restHighLevelClient.update(updateRequest);
            if (updateResponse.getResult() == DocWriteResponse.Result.UPDATED){
                flag = true;
                log.info("delProduct success productId:{}", productId);
            }
        } catch (IOException e) {
            log.error("delProduct failed, productId={}", productId, e);
        }
        return flag;
    }

    /**
     * 更新商品状态
     */
    public Boolean updateProductStatus(String productId, Long bizId, Integer status) {
        // Changes only the status field; bizId is only logged. As in the other update methods,
        // true means Elasticsearch reported UPDATED, and an unchanged status returns false.
        log.info("updateProductStatus productId:{} bizId:{} status:{}", productId, bizId, status);
        boolean flag = false;
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("status", status);

        UpdateRequest updateRequest = new UpdateRequest(shopProductIndex, TYPE, productId).doc(jsonMap);
        updateRequest.retryOnConflict(3);
        try {
            UpdateResponse updateResponse = restHighLevelClient.update(updateRequest);
            if (updateResponse.getResult() == DocWriteResponse.Result.UPDATED){
                flag = true;
                log.info("updateProductStatus success productId:{}", productId);
            }
        } catch (IOException e) {
            log.error("updateProductStatus failed, productId={}", productId, e);
        }
        return flag;
    }

    /**
     * 批量插入商品
     */
    public void batchInsertProduct(List<ProductEsModel> productList) {
        if (CollectionUtils.isEmpty(productList)) {
            return;
        }

        // Lists.partition creates groups of at most 100. For example, 250 products become groups
        // of 100, 100 and 50, giving three async tasks.
        List<List<ProductEsModel>> partition = Lists.partition(productList, 100);
        List<CompletableFuture<Void>> resultFutureList = Lists.newArrayListWithExpectedSize(partition.size());

        for (List<ProductEsModel> list : partition) {
            // The checked IOException is wrapped in BusinessException so that it fails this
            // group's future.
            CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(() -> {
                try {
                    batchWriteProduct(list);
                } catch (IOException e) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
                }
            }, productSaveExecutorService);
            resultFutureList.add(completableFuture);
        }

        // allOf completes only after every group has finished. whenComplete logs a failure, and
        // join then throws it to the caller as a CompletionException, so one failed group makes
        // the whole call throw once all groups are done.
        CompletableFuture.allOf(resultFutureList.toArray(new CompletableFuture[0]))
                .whenComplete((r, t) -> {
                    if (t != null) {
                        log.error("store product error", t);
                    }
                }).join();
    }

    /**
     * Indexes each model as a whole document keyed by productId. A model that fails to serialise
     * is logged and left out of the bulk request. No refresh policy is set, so new documents
     * become searchable at the index's next refresh.
     */
    private void batchWriteProduct(List<ProductEsModel> productList) throws IOException {
        BulkRequest bulkRequest = new BulkRequest();
        for (ProductEsModel model : productList) {
            IndexRequest indexRequest = new IndexRequest(shopProductIndex,
                    TYPE, String.valueOf(model.getProductId()));
            try {
                indexRequest.source(JacksonUtils.writeValueAsString(model), XContentType.JSON);
            } catch (JsonProcessingException e) {
                log.error("josn error:{}", JSON.toJSONString(model));
                continue;
            }
            bulkRequest.add(indexRequest);
        }

        BulkResponse bulkResponse = restHighLevelClient.bulk(bulkRequest);
        log.info("bulk response:{}", bulkResponse.status());
        for (BulkItemResponse response : bulkResponse) {
            // Logs every item, successful or not. For items that succeeded, the failure message is
            // null.
            log.info("write product id:{}, error:{}", response.getId(), response.getFailureMessage());
        }
    }
}
