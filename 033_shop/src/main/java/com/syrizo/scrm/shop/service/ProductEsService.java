/*
 * Keeps the search-index copy of mini-store products in step with WeChat and serves filtered,
 * paged product lists from it. Each document's id is the product id as a string, so indexing a
 * product again replaces the whole document, while deletion and status-only changes are partial
 * updates. Writes go through batchIndex and bulk, which turn a transport failure into a
 * BusinessException but only log per-item failures. Reads such as queryProductList and
 * existsProducts log a transport failure and return an empty result instead of throwing. The
 * applet record is read only to stamp each document with its bizId.
 */
package com.syrizo.scrm.shop.service;

import cn.hutool.core.date.DateUtil;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SpuItemDto;

import com.alibaba.fastjson.JSON;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.goods.model.ProductEsModel;
import com.syrizo.scrm.shop.dto.spu.dto.CategoryLevelDto;
import com.syrizo.scrm.shop.dto.spu.req.SpuListQueryParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 小商店商品的ES读写; 文档id为productId, 与GoodsEsService共用商品索引, source为微信小商店
 */
@Service
public class ProductEsService {

    private static final Logger log = LoggerFactory.getLogger(ProductEsService.class);

    /**
     * The mapping type passed on every index, update, get and search request in this class.
     */
    private static final String TYPE = "doc";

    @Value("${scrm.elasticsearch.shopProductIndex}")
    private String shopProductIndex;

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    /**
     * Used only by bizIdOf to find the applet's bizId.
     */
    @Resource
    private AppletInfoMapper appletInfoMapper;

    /**
     * 逻辑删除商品
     */
    public void deleteProduct(String productId) {
        // A partial update: only isDeleted and updateTime (epoch milliseconds) change, every other
        // field of the document is kept, and queryProductList stops returning the product because
        // it filters on isDeleted 0.
        Map<String, Object> doc = new HashMap<>();
        doc.put("isDeleted", 1);
        doc.put("updateTime", System.currentTimeMillis());
        try {
            restHighLevelClient.update(new UpdateRequest(shopProductIndex, TYPE, productId).doc(doc), new Header[0]);
        } catch (IOException e) {
            // A transport failure surfaces to the caller as a BusinessException, so the delete is
            // not silently lost.
            log.error("es删除商品异常, productId:{}", productId, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }
    }

    /**
     * 查询小程序的商品列表, direction true按更新时间正序
     */
    public Pair<List<ProductEsModel>, Long> queryProductList(SpuListQueryParam param, boolean direction) {
        // Only the app's own products that are not logically deleted can match; every further
        // filter below is added as another must clause.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("appId", param.getAppId()))
                .must(QueryBuilders.termQuery("isDeleted", 0));
        // A non-empty realStatus list takes precedence, and the single status is then ignored even
        // when it is set.
        if (CollectionUtils.isNotEmpty(param.getRealStatus())) {
            queryBuilder.must(QueryBuilders.termsQuery("status", param.getRealStatus()));
        } else if (Objects.nonNull(param.getStatus())) {
            queryBuilder.must(QueryBuilders.termQuery("status", param.getStatus()));
        }
        if (StringUtils.isNotBlank(param.getProductCodeQuery())) {
            // Both should clauses sit in a bool query with no must, so at least one has to match:
            // the text is a phrase prefix of either productId or outProductId.
            queryBuilder.must(QueryBuilders.boolQuery()
                    .should(QueryBuilders.matchPhrasePrefixQuery("productId", param.getProductCodeQuery()))
                    .should(QueryBuilders.matchPhrasePrefixQuery("outProductId", param.getProductCodeQuery())));
        }
        if (StringUtils.isNotBlank(param.getProductNameQuery())) {
            queryBuilder.must(QueryBuilders.matchPhrasePrefixQuery("title", param.getProductNameQuery()));
        }
        if (CollectionUtils.isNotEmpty(param.getCatIds())) {
            // A category id matches whichever level it sits at, so one list can mix first-,
            // second- and third-level ids.
            queryBuilder.must(QueryBuilders.boolQuery()
                    .should(QueryBuilders.termsQuery("categoryIdL1", param.getCatIds()))
                    .should(QueryBuilders.termsQuery("categoryIdL2", param.getCatIds()))
                    .should(QueryBuilders.termsQuery("categoryIdL3", param.getCatIds())));
        }
        // Both bounds are inclusive and either may be missing; with only minPrice 100, the clause
        // is price >= 100.
        if (Objects.nonNull(param.getMinPrice()) || Objects.nonNull(param.getMaxPrice())) {
            RangeQueryBuilder range = QueryBuilders.rangeQuery("price");
            if (Objects.nonNull(param.getMinPrice())) {
                range.gte(param.getMinPrice());
            }
            if (Objects.nonNull(param.getMaxPrice())) {
                range.lte(param.getMaxPrice());
            }
            queryBuilder.must(range);
        }
        SearchSourceBuilder source = new SearchSourceBuilder().query(queryBuilder)
                .sort("updateTime", direction ? SortOrder.ASC : SortOrder.DESC);
        // Without paging the first 20 hits are returned; otherwise from is the page offset and
        // size is the page size.
        if (Objects.isNull(param.getPageDto())) {
            source.from(0).size(20);
        } else {
            source.from(param.getPageDto().getOffset()).size(param.getPageDto().getPageSize());
        }
        SearchRequest request = new SearchRequest(shopProductIndex).types(TYPE).source(source);
        List<ProductEsModel> list = new ArrayList<>();
        SearchResponse response;
        try {
            response = restHighLevelClient.search(request, new Header[0]);
        } catch (IOException e) {
            log.error("Search es failed, searchRequest={}", request, e);
            // On a transport failure the caller gets an empty list and a total of 0.
            return new ImmutablePair<>(list, 0L);
        }
        for (SearchHit hit : response.getHits().getHits()) {
            list.add(JSON.parseObject(hit.getSourceAsString(), ProductEsModel.class));
        }
        // The total counts all matching documents, not only those on the returned page.
        return new ImmutablePair<>(list, response.getHits().getTotalHits());
    }

    /**
     * 按productId查ES中已存在的商品
     */
    public Set<ProductEsModel> existsProducts(List<SpuItemDto> spuItemDtos) {
        // Null or empty input returns an empty set at once, without a request.
        Set<ProductEsModel> result = new HashSet<>();
        if (CollectionUtils.isEmpty(spuItemDtos)) {
            return result;
        }
        MultiGetRequest request = new MultiGetRequest();
        for (SpuItemDto dto : spuItemDtos) {
            // The id is built the same way toModel sets productId, so it lines up with the
            // document ids written by batchIndex.
            request.add(new MultiGetRequest.Item(shopProductIndex, TYPE, String.valueOf(dto.getProductId())));
        }
        try {
            MultiGetResponse response = restHighLevelClient.mget(request, RequestOptions.DEFAULT);
            for (MultiGetItemResponse item : response) {
                // A null item response or a missing document is skipped, so the set holds only
                // products already in the index.
                if (Objects.nonNull(item.getResponse()) && item.getResponse().isExists()) {
                    result.add(JSON.parseObject(item.getResponse().getSourceAsString(), ProductEsModel.class));
                }
            }
        } catch (IOException e) {
            // A transport failure is only logged; the set is then empty, since the loop is never
            // reached.
            log.error("existsProducts with error", e);
        }
        return result;
    }

    /**
     * Runs the same path as batchUpdateProduct: an id that already exists has its document
     * replaced, not duplicated.
     */
    public void batchInsertProduct(List<SpuItemDto> spuItemDtos, String appId) {
        batchIndex(toModels(spuItemDtos, appId));
    }

    /**
     * 用微信最新的商品数据覆盖ES文档
     */
    public void batchUpdateProduct(List<SpuItemDto> spuItemDtos, String appId) {
        batchIndex(toModels(spuItemDtos, appId));
    }

    /**
     * 按同步后的库记录(spuBody为微信商品json)更新ES文档; spuBody为空的只更新状态
     */
    public void batchUpdateProduct(List<ShopSpu> shopSpus) {
        // Rows whose spuBody holds WeChat product JSON are rebuilt in full; rows with a blank body
        // only get their status, editStatus and updateTime changed.
        List<ProductEsModel> models = new ArrayList<>();
        BulkRequest statusOnly = new BulkRequest();
        for (ShopSpu spu : shopSpus) {
            SpuItemDto dto = StringUtils.isBlank(spu.getSpuBody()) ? null : JSON.parseObject(spu.getSpuBody(), SpuItemDto.class);
            if (dto != null) {
                // The bizId is looked up for each row, because the rows may belong to different
                // apps.
                models.add(toModel(dto, spu.getAppId(), bizIdOf(spu.getAppId())));
            } else {
                Map<String, Object> doc = new HashMap<>();
                doc.put("status", spu.getStatus());
                doc.put("editStatus", spu.getEditStatus());
                doc.put("updateTime", System.currentTimeMillis());
                statusOnly.add(new UpdateRequest(shopProductIndex, TYPE, spu.getProductId()).doc(doc));
            }
        }
        // Full documents are written first, then the status-only updates go in a separate bulk
        // request.
        batchIndex(models);
        // Skipped when no row took the status-only path, so no empty bulk request is sent.
        if (statusOnly.numberOfActions() > 0) {
            bulk(statusOnly);
        }
    }

    /**
     * Unlike the per-row path, the bizId is read once for the whole batch because all items share
     * one appId.
     */
    private List<ProductEsModel> toModels(List<SpuItemDto> spuItemDtos, String appId) {
        List<ProductEsModel> models = new ArrayList<>();
        if (CollectionUtils.isEmpty(spuItemDtos)) {
            return models;
        }
        Long bizId = bizIdOf(appId);
        for (SpuItemDto dto : spuItemDtos) {
            models.add(toModel(dto, appId, bizId));
        }
        return models;
    }

    /**
     * An appId with no applet record gives a null bizId, which is stored on the document as is.
     */
    private Long bizIdOf(String appId) {
        AppletInfo appletInfo = appletInfoMapper.getByAppId(appId);
        return appletInfo != null ? appletInfo.getBizId() : null;
    }

    private ProductEsModel toModel(SpuItemDto dto, String appId, Long bizId) {
        ProductEsModel model = new ProductEsModel();
        model.setAppId(appId);
        model.setBizId(bizId);
        // Marks every document written here as a WeChat mini-store product, as its source.
        model.setSource(GoodsOrderSource.WX_SHOP.getSource());
        model.setProductId(String.valueOf(dto.getProductId()));
        model.setOutProductId(dto.getOutProductId());
        model.setTitle(dto.getTitle());
        model.setSubTitle(dto.getSubTitle());
        // The indexed price is the product's lowest price, which is what the price range filter
        // compares against.
        model.setPrice(dto.getMinPrice());
        List<CategoryLevelDto> cats = dto.getCats();
        if (CollectionUtils.isNotEmpty(cats)) {
            // 类目按一、二、三级的顺序给出
            model.setCategoryIdL1(cats.get(0).getCatId());
            // With two levels given, L3 becomes null; with an empty or null list, none of the
            // three category fields is set.
            model.setCategoryIdL2(cats.size() > 1 ? cats.get(1).getCatId() : null);
            model.setCategoryIdL3(cats.size() > 2 ? cats.get(2).getCatId() : null);
        }
        model.setStatus(dto.getStatus());
        model.setEditStatus(dto.getEditStatus());
        Date now = new Date();
        // Both times are parsed in the pattern yyyy-MM-dd HH:mm:ss; a blank value falls back to
        // the current time.
        model.setCreateTime(StringUtils.isNotBlank(dto.getCreateTime()) ? DateUtil.parse(dto.getCreateTime(), "yyyy-MM-dd HH:mm:ss") : now);
        model.setUpdateTime(StringUtils.isNotBlank(dto.getUpdateTime()) ? DateUtil.parse(dto.getUpdateTime(), "yyyy-MM-dd HH:mm:ss") : now);
        // Because indexing replaces the whole document, a product that was logically deleted
        // becomes visible again when it is indexed once more.
        model.setIsDeleted(0);
        return model;
    }

    /**
     * An empty or null list returns without calling the index.
     */
    private void batchIndex(List<ProductEsModel> models) {
        if (CollectionUtils.isEmpty(models)) {
            return;
        }
        BulkRequest bulkRequest = new BulkRequest();
        for (ProductEsModel model : models) {
            // Indexing under the product id creates the document or overwrites it entirely; the
            // body is the model serialized to JSON.
            bulkRequest.add(new IndexRequest(shopProductIndex, TYPE, model.getProductId())
                    .source(JSON.toJSONString(model), XContentType.JSON));
        }
        bulk(bulkRequest);
    }

    /**
     * Shared by the full and the status-only writes.
     */
    private void bulk(BulkRequest bulkRequest) {
        try {
            BulkResponse response = restHighLevelClient.bulk(bulkRequest, new Header[0]);
            // Per-item failures in the bulk are only logged, and the other items stay written.
            if (response.hasFailures()) {
                log.error("es批量写商品部分失败: {}", response.buildFailureMessage());
            }
        } catch (IOException e) {
            log.error("es批量写商品异常", e);
            // Only a transport failure is rethrown to the caller, as a BusinessException.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }
    }
}
