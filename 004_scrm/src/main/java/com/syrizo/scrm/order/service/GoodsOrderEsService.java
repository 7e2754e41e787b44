/*
 * Copies shop orders into an Elasticsearch index and pushes the buyer, the order and a purchase
 * event to the customer center and the CRM service. insertByShopOrder turns a ShopOrder and its
 * SKUs into an OrderEsModel. It then resolves a customer number through
 * syncCustomerToCustomerCenter, which also binds openIds to mobiles and starts a background CRM
 * lead sync. After that it sends the order and event records and writes the document through
 * batchWriteOrderAsync. Every search, index and update targets the index in shopOrderIndex with
 * mapping type "doc", and the order id is the document id. Bulk writes are cut into batches of
 * 100, run on orderSaveExecutorService, and the caller waits for all of them.
 */
package com.syrizo.scrm.order.service;

import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderPayStatusReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.enums.CustomerIdType;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.enums.OrderSource;
import cn.mirevo.customer.center.enums.PayChannelType;
import cn.mirevo.customer.center.enums.PayStatusEnum;
import cn.mirevo.customer.center.enums.RefundStatusEnum;
import cn.mirevo.customer.center.enums.electricity.OrderStatusEnum;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.wework.sdk.utils.JacksonUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.GoodsOrderSource;
import com.syrizo.scrm.common.enums.SysChannelEnum;
import com.syrizo.scrm.common.enums.SystemTypeEnum;
import com.syrizo.scrm.common.enums.meeting.MeetingLiveDeliveryAuthMode;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.shop.dto.spu.dto.SkuItemDto;
import com.syrizo.scrm.order.dto.AddressInfo;
import com.syrizo.scrm.order.dto.CouponInfoDto;
import com.syrizo.scrm.order.dto.DeliveryInfoDto;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.JudgeOrderBelongUserIdDto;
import com.syrizo.scrm.order.dto.OrderDetailDto;
import com.syrizo.scrm.order.dto.PayInfoDto;
import com.syrizo.scrm.order.dto.PriceInfoDto;
import com.syrizo.scrm.order.dto.ProductInfo;
import com.syrizo.scrm.order.dto.ShopSkuDto;
import com.syrizo.scrm.order.enums.OrderStatus;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.system.utils.NetSchoolGoodsId;
import com.syrizo.trace.utils.TraceExecutorWrapUtil;
import com.syrizo.trace.utils.TraceIdUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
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
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.valuecount.ParsedValueCount;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring singleton. Its only state is the injected collaborators and one thread pool, which every
 * caller of the batch write and update methods shares.
 */
@Service
public class GoodsOrderEsService {

    private static final Logger log = LoggerFactory.getLogger(GoodsOrderEsService.class);

    /**
     * Index name read from configuration. All searches and all index, update and bulk requests in
     * this class use it, so changing it moves reads and writes together.
     */
    @Value("${scrm.elasticsearch.shopOrderIndex}")
    private String shopOrderIndex;

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Resource
    private CcCustomerNumService ccCustomerNumService;

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    @Resource
    private PackageMapper packageMapper;

    @Resource
    private ChannelMapper channelMapper;

    @Resource
    private CrmLeadsService crmLeadsService;

    @Resource
    private CcCustomerDetailService ccCustomerDetailService;

    @Resource
    private CcCustomerOrderService ccCustomerOrderService;

    @Resource
    private CcCustomerEventService ccCustomerEventService;

    @Resource
    private CcCustomerInfoService ccCustomerInfoService;

    @Autowired
    private GoodsOrderService goodsOrderService;

    @Resource
    private MeetingMapper meetingMapper;

    @Resource
    private UserMapper userMapper;

    @Resource
    private OrganizationMapper organizationMapper;

    /**
     * Mapping type passed to every request. Document ids are always String.valueOf(orderId), so an
     * index or update for the same order hits the same document.
     */
    private static final String TYPE = "doc";

    /**
     * Source label set on the customer events built by syncToCustomerEvent.
     */
    private static final String SOURCE = "scrm";

    /**
     * The pool keeps 2 core threads. It adds threads up to 4 only after the 1000-slot queue is
     * full, and extra threads die after 10 idle seconds. With CallerRunsPolicy a task that finds
     * the queue and all 4 threads busy runs on the submitting thread instead of being rejected, so
     * heavy load slows callers rather than dropping writes.
     */
    private ExecutorService orderSaveExecutorService = new ThreadPoolExecutor(2, 4, 10, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(1000), new NamedThreadFactory("orderSaveExecutorService"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Registers the pool with the monitor once injection is done. The pool is a field initializer,
     * so it already exists when this runs.
     */
    @PostConstruct
    public void init() {
        ThreadPoolMonitorUtils.addToMonitor(orderSaveExecutorService);
    }

    /**
     * Counts paid orders whose product list contains the given product id, using a value-count
     * aggregation on orderId. An IOException is logged and returns 0, which cannot be told apart
     * from a product with no paid orders.
     */
    public Long selectCountByProductId(Long productId) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        SearchRequest searchRequest = new SearchRequest(shopOrderIndex);
        searchRequest.types(TYPE);
        // The count runs on the order id, which has one value per order, so each matching order counts once.
        AggregationBuilder aggregationBuilder = AggregationBuilders.count("count").field("orderId.keyword");
        searchSourceBuilder.aggregation(aggregationBuilder);
        // 查询条件
        BoolQueryBuilder queryBuilder =
                QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("orderDetail.productInfos.product_id.keyword", productId)
                        ).must(QueryBuilders.termQuery("status", OrderStatus.PAID.getStatus()));

        // Both clauses are must, so a document counts only if one of its product entries has this
        // product_id and the order status equals PAID. The product id is matched as a keyword
        // term, so it must equal the stored string form exactly.
        searchSourceBuilder.query(queryBuilder);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest);
        } catch (IOException e) {
            log.error("selectCountByProductId exec search error", e);
            return 0L;
        }
        // The request asks for exactly one aggregation, so the first entry of the list is the
        // "count" value-count result and the cast to ParsedValueCount holds.
        Aggregations aggregations = searchResponse.getAggregations();
        List<Aggregation> list = aggregations.asList();
        ParsedValueCount parsedValueCount = (ParsedValueCount) list.get(0);
        long value = parsedValueCount.getValue();
        return value;
    }

    /**
     * Returns null without writing anything when shopOrder is null. Otherwise it always builds and
     * indexes the model. Customer-center failures are logged and do not stop the index write. Only
     * shopSkus.get(0) goes into the customer-center order and event, while every SKU goes into the
     * indexed product list and coupon list.
     */
    public OrderEsModel insertByShopOrder(ShopOrder shopOrder, List<ShopSkuDto> shopSkus, ExtInfo extInfo,
                                          OrderSource orderSource, MeetingCustomerInfo meetingCustomerInfo, PayChannelType payChannelType, Long shouldPayAmount) {
        log.info("insertByShopOrder shopOrder:{},shopSkus:{}", shopOrder, shopSkus);
        if (shopOrder == null) {
            return null;
        }
        // Read up front from the business's package list. It only decides whether the background
        // CRM lead sync runs.
        boolean openCrm = openCrm(shopOrder.getBizId());
        OrderEsModel esModel = new OrderEsModel();
        esModel.setOrderId(shopOrder.getOrderId());
        esModel.setStatus(shopOrder.getStatus());
        // Times are stored as epoch milliseconds. The sort on createTime in the paged meeting
        // query depends on this numeric form.
        esModel.setCreateTime(shopOrder.getCreateTime().getTime());
        esModel.setUpdateTime(shopOrder.getUpdateTime().getTime());
        esModel.setOpenId(shopOrder.getOpenId());
        esModel.setAppId(shopOrder.getAppId());
        OrderDetailDto orderDetailDto = new OrderDetailDto();
        esModel.setOrderDetail(orderDetailDto);
        // The delivery info must be on the model before syncCustomerToCustomerCenter runs, because
        // that method reads the address mobile and user name from orderDetail.deliveryInfoDto.
        orderDetailDto.setProductInfos(buildProductInfos(shopSkus));
        orderDetailDto.setPayInfo(buildPayInfo(shopOrder));
        orderDetailDto.setPriceInfo(buildPriceInfo(shopOrder));
        orderDetailDto.setDeliveryInfoDto(buildDeliveryInfo(shopOrder));
        orderDetailDto.setCouponInfo(buildCouponInfo(shopSkus));
        esModel.setExtInfo(extInfo);

        // The same address JSON is parsed again here so that its phone number can be passed as
        // rserveMobile. In this path the "reserve" and address mobiles are therefore the same
        // number.
        String addressInfoString = shopOrder.getAddressinfo();
        AddressInfo addressInfo = JSON.parseObject(addressInfoString, AddressInfo.class);

        String customerNum = null;
        try {
            // Yields the resolved customer number, or an empty string when no mobile or openId
            // matched. The model stores whatever came back.
            customerNum = syncCustomerToCustomerCenter(
                    esModel,
                    shopOrder.getBizId(),
                    shopOrder.getCorpId(),
                    addressInfo.getTelNumber(),
                    openCrm,
                    meetingCustomerInfo);
            esModel.setCustomerNum(customerNum);
        } catch (Exception e) {
            log.error("GoodsOrder 客户信息 同步到客户中心异常，orderId:{}", esModel.getOrderId(), e);
        }
        // Order and event records need a customer number. Each sits in its own try block, so a
        // failed order sync still lets the purchase event be sent.
        if (StringUtils.isNotBlank(customerNum)) {
            try {
                // Only the first SKU is reported as the order line, with the SKU count of that SKU
                // alone. The customer name and customer string come from extInfo, which must be
                // non-null here.
                syncToCustomerByAddOrder(shopOrder, customerNum, shopSkus.get(0), orderSource, extInfo.getCustomerName(), payChannelType, shouldPayAmount, extInfo.getCustomerStr());
            } catch (Exception e) {
                log.error("GoodsOrder 订单信息 同步到客户中心异常，orderId:{}", esModel.getOrderId(), e);
            }
            try {
                syncToCustomerEvent(shopOrder, customerNum, ModuleType.SHOP, shopSkus.get(0), addressInfo);
            } catch (Exception e) {
                log.error("GoodsOrder 下订单事件 同步到客户中心异常，orderId:{}", esModel.getOrderId(), e);
            }
        }


        // 异步写入
        batchWriteOrderAsync(Collections.singletonList(esModel));
        // The batchWriteOrderAsync call above joins on its futures, so the document write has
        // finished (or failed and been logged) before the model is returned. Only the CRM sync
        // inside syncCustomerToCustomerCenter keeps running after return.
        return esModel;
    }

    /**
     * Always returns a DeliveryInfoDto. Its addressInfo is whatever fastjson parses from the
     * order's address JSON, and it is null when that JSON is absent.
     */
    private DeliveryInfoDto buildDeliveryInfo(ShopOrder shopOrder) {
        DeliveryInfoDto dto = new DeliveryInfoDto();
        String addressInfoString = shopOrder.getAddressinfo();
        AddressInfo addressInfo = JSON.parseObject(addressInfoString, AddressInfo.class);
        dto.setAddressInfo(addressInfo);
        return dto;
    }


    /**
     * Collects coupon ids from every SKU in list order, skipping SKUs with null or empty lists and
     * keeping duplicates. For example, A=[c1], B=none, C=[c1,c2] gives [c1,c1,c2]. With no coupons
     * at all, the DTO holds an empty list, not null.
     */
    private CouponInfoDto buildCouponInfo(List<ShopSkuDto> shopSkus) {
        CouponInfoDto couponInfoDto = new CouponInfoDto();
        List<String> couponIds = new ArrayList<>();
        for (ShopSkuDto skus : shopSkus) {
            if (CollectionUtils.isEmpty(skus.getCouponIds())) {
                continue;
            }
            couponIds.addAll(skus.getCouponIds());
        }
        couponInfoDto.setCouponId(couponIds);
        return couponInfoDto;
    }

    /**
     * Returns null, not an empty map, for an empty id list or a failed search. Callers must handle
     * both. from and size page through the hits, so requested ids outside that page are simply
     * absent from the map.
     */
    public Map<String, OrderEsModel> queryOrderByOrderIds(List<String> orderIds, int from, int size) {
        if (CollectionUtils.isEmpty(orderIds)) {
            return null;
        }
        // A bool query with only should clauses needs at least one of them to match, so this
        // single terms clause acts as a filter on the listed order ids.
        BoolQueryBuilder queryBuilder =
                QueryBuilders.boolQuery()
                        .should(QueryBuilders.termsQuery("orderId.keyword", orderIds));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.from(from);
        searchSourceBuilder.size(size);
        SearchResponse searchResponse = queryByQueryBuilder(queryBuilder, searchSourceBuilder);
        if (searchResponse == null) {
            return null;
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        Map<String, OrderEsModel> map = new HashMap<>();
        // The map is keyed by the orderId parsed from each hit. If two hits carry the same
        // orderId, the later hit overwrites the earlier one.
        Stream.of(searchHits)
                .forEach(searchHit -> {
                    String sourceAsString = searchHit.getSourceAsString();
                    OrderEsModel orderEsModel = JSON.parseObject(sourceAsString, OrderEsModel.class);
                    map.put(orderEsModel.getOrderId(), orderEsModel);
                });
        return map;
    }


    /**
     * 统计直播订单
     *
     * @param meetingIds
     * @return 返回结果格式为
     * {
     * "meetingId": {
     * "status":number
     * }
     * }
     */
    public Map<Long, Map<Integer, Integer>> orderStatistics(List<Long> meetingIds) {
        // An empty input returns an immutable empty map, while a failed search below returns a
        // mutable one. Callers should not modify the result.
        if (CollectionUtils.isEmpty(meetingIds)) {
            return Collections.emptyMap();
        }
        BoolQueryBuilder queryBuilder =
                QueryBuilders.boolQuery()
                        .must(QueryBuilders.termsQuery("extInfo.meetingId", meetingIds));

        // The meeting-level terms aggregation returns at most 100 buckets, so with more than 100
        // meetings only the 100 with the most orders appear. The status sub-aggregation has the
        // same cap per meeting.
        TermsAggregationBuilder aggregationBuilder =
                AggregationBuilders.terms("meetingIds").field("extInfo.meetingId").size(100);

        TermsAggregationBuilder subAgg = AggregationBuilders.terms("status").field("status").size(100);
        aggregationBuilder.subAggregation(subAgg);

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.aggregation(aggregationBuilder);
        // Size 0 skips returning hits, because only the aggregation buckets are read.
        searchSourceBuilder.size(0);
        SearchResponse searchResponse = queryByQueryBuilder(queryBuilder, searchSourceBuilder);

        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getAggregations())) {
            return Maps.newHashMap();
        }

        final Terms terms = searchResponse.getAggregations().get("meetingIds");
        if (Objects.isNull(terms)) {
            return Maps.newHashMap();
        }
        final List<? extends Terms.Bucket> buckets = terms.getBuckets();
        Map<Long, Map<Integer, Integer>> statistics = Maps.newHashMap();
        // Builds meetingId to (status to count). For example, meeting 7 with three orders of
        // status 1 and two of status 2 becomes {7: {1: 3, 2: 2}}. Meetings with no matching orders
        // produce no bucket and are missing from the result.
        for (Terms.Bucket bucket : buckets) {
            if (Objects.isNull(bucket.getAggregations())) {
                continue;
            }
            Terms statusAgg = bucket.getAggregations().get("status");

            Map<Integer, Integer> statusCount = Maps.newHashMap();
            for (Terms.Bucket statusAggBucket : statusAgg.getBuckets()) {
                Number statusKey = statusAggBucket.getKeyAsNumber();
                if (Objects.isNull(statusKey)) {
                    continue;
                }
                Long docCount = statusAggBucket.getDocCount();
                // Bucket counts are longs narrowed to int. A count above Integer.MAX_VALUE would
                // wrap.
                statusCount.put(statusKey.intValue(), docCount.intValue());
            }
            // meetingId is a numeric field, so the bucket key can be read as a number and widened
            // to Long for the map key.
            statistics.put(bucket.getKeyAsNumber().longValue(), statusCount);
        }
        return statistics;
    }

    /**
     * Returns an empty list when meetingId is null or the search fails. name and skuName add
     * phrase matches that must also hold. Results are not sorted, so hits come back in relevance
     * order. Without a pageDto, Elasticsearch's default page of 10 hits applies.
     */
    public List<OrderEsModel> queryMeetingOrderList(Long meetingId, String name, String skuName, PageDto pageDto) {
        if (meetingId == null) {
            log.warn("meetingId is null");
            return Lists.newArrayList();
        }

        BoolQueryBuilder queryBuilder =
                QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("extInfo.meetingId", meetingId));
        if (StringUtils.isNotBlank(name)) {
            queryBuilder.must(QueryBuilders.matchPhraseQuery("extInfo.customerName", name));
        }
        if (StringUtils.isNotBlank(skuName)) {
            queryBuilder.must(QueryBuilders.matchPhraseQuery("orderDetail.productInfos.title", skuName));
        }

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        if (pageDto != null) {
            // This variant pages with pageDto.getOffset(), while the other queryMeetingOrderList
            // computes its offset from pageNum.
            searchSourceBuilder.from(pageDto.getOffset());
            searchSourceBuilder.size(pageDto.getPageSize());
        }

        log.info("queryMeetingOrderList queryBuilder: {}", queryBuilder);

        SearchResponse searchResponse = queryByQueryBuilder(queryBuilder, searchSourceBuilder);
        if (searchResponse == null) {
            return Lists.newArrayList();
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();

        List<OrderEsModel> orderEsModelList = Lists.newArrayList();

        for (SearchHit searchHit : searchHits) {
            String sourceAsString = searchHit.getSourceAsString();
            OrderEsModel orderEsModel = JSON.parseObject(sourceAsString, OrderEsModel.class);
            orderEsModelList.add(orderEsModel);
        }
        return orderEsModelList;
    }

    /**
     * Attaches the query to the caller's source builder, which mutates it, and runs the search
     * against the order index. An IOException is logged and turned into null, so every caller must
     * null-check the response.
     */
    private SearchResponse queryByQueryBuilder(BoolQueryBuilder queryBuilder, SearchSourceBuilder searchSourceBuilder) {
        SearchRequest searchRequest = new SearchRequest(shopOrderIndex);
        searchRequest.types(TYPE);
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
        return searchResponse;
    }

    /**
     * Copies the order's price fields unchanged. The same orderPrice is later sent as the CRM
     * lead's trade amount.
     */
    private PriceInfoDto buildPriceInfo(ShopOrder shopOrder) {
        PriceInfoDto priceInfoDto = new PriceInfoDto();
        priceInfoDto.setProductPrice(shopOrder.getProductPrice());
        priceInfoDto.setOrderPrice(shopOrder.getOrderPrice());
        priceInfoDto.setFreight(shopOrder.getFreight());
        priceInfoDto.setDiscountedPrice(shopOrder.getDiscountedPrice());
        priceInfoDto.setIsDiscounted(shopOrder.getIsDiscounted());
        priceInfoDto.setChangeDownPrice(shopOrder.getChangeDownPrice());
        return priceInfoDto;
    }

    /**
     * At order creation the transaction id and pay time are blank strings. Only the prepay time is
     * known, and it is stored formatted as a date-time string rather than as epoch millis.
     */
    private PayInfoDto buildPayInfo(ShopOrder shopOrder) {
        PayInfoDto payInfoDto = new PayInfoDto();
        payInfoDto.setPayMethod(shopOrder.getPayMethod());
        payInfoDto.setPrepayId(shopOrder.getPrepayId());
        payInfoDto.setTransactionId("");
        payInfoDto.setPrepayTime(DateUtil.dateToDateString(shopOrder.getPrepayTime(), "yyyy-MM-dd HH:mm:ss"));
        payInfoDto.setPayTime("");

        return payInfoDto;
    }

    /**
     * Builds one ProductInfo per SKU in the same order. The thumbnail comes from the SKU body JSON
     * and falls back to the SPU's first head image when blank. The product count and after-sale
     * counters start at zero. skuBody must parse to a non-null object, since its fields are read
     * directly.
     */
    private List<ProductInfo> buildProductInfos(List<ShopSkuDto> shopSkus) {
        List<ProductInfo> productInfos = new ArrayList<>();
        for (ShopSkuDto sku : shopSkus) {
            ProductInfo productInfo = new ProductInfo();
            productInfo.setProductId(sku.getProductId());
            productInfo.setSkuId(sku.getSkuId());

            String skuBody = sku.getSkuBody();
            SkuItemDto skuItemDto = JSON.parseObject(skuBody, SkuItemDto.class);
            productInfo.setThumbImg(StringUtils.isBlank(skuItemDto.getThumbImg()) ? sku.getSpuFirstHeadImg() : skuItemDto.getThumbImg());
            productInfo.setSkuCnt(sku.getAmount().longValue());
            productInfo.setProductCnt(0L);
            productInfo.setOnAfterSaleSkuCnt(0);
            productInfo.setTitle(sku.getTitle());
            productInfo.setFinishAfterSaleSkuCnt(0);
            productInfo.setSalePrice(sku.getSalePrice());
            productInfo.setSkuAttrs(skuItemDto.getSkuAttrs());
            productInfos.add(productInfo);
        }
        return productInfos;
    }



    /**
     * Sends one purchase event for the order, describing only the given SKU. The mobile comes from
     * the passed address, and the event time is the order creation time.
     */
    public void syncToCustomerEvent(ShopOrder shopOrder, String customerNum, ModuleType moduleType, ShopSkuDto shopSku, AddressInfo addressInfo) {
        CustomerEventReq req = new CustomerEventReq();
        req.setEventType(EventType.PURCHASE_ORDER.getCode());
        EventData eventData = new EventData();
        EventModule module = new EventModule();
        eventData.setModule(module);
        eventData.setOrderNo(String.valueOf(shopOrder.getOrderId()));
        eventData.setOrderType(moduleType.getCode());
        // The event amount is orderPrice divided by 100. The order and pay records elsewhere in
        // this class send orderPrice undivided.
        eventData.setOrderAmount(shopOrder.getOrderPrice() / 100);
        module.setProductId(String.valueOf(shopSku.getSkuId()));
        module.setProductName(shopSku.getTitle());
        eventData.setMobile(addressInfo.getTelNumber());
        eventData.setCreateTime(shopOrder.getCreateTime());
        req.setEventTime(shopOrder.getCreateTime());
        module.setType(moduleType.getCode());
        module.setName(moduleType.getDesc());
        req.setBizId(shopOrder.getBizId());
        req.setProductLineId("");
        req.setSource(SOURCE);
        // A fixed user id of -1 and a blank wework number mean the event is not tied to any staff
        // member. Only customerNum links it to a customer.
        req.setUserId(-1L);
        req.setWeworkUserNum("");
        req.setCustomerNum(customerNum);
        req.setEventData(eventData);
        log.info("GoodsOrder 同步订单事件 req:{}", req);
        ccCustomerEventService.add(req);
    }

    /**
     * Registers the order with the customer center, then sends payment details when the order is
     * already paid. The pay status and order status are both derived from whether the shop status
     * equals PAID. The paid amount is sent as 0 here; syncToCustomerOrderPay is what sets the paid
     * amount.
     */
    private void syncToCustomerByAddOrder(ShopOrder shopOrder, String customerNum, ShopSkuDto shopSku, OrderSource orderSource, String customerName, PayChannelType payChannelType, Long shouldPayAmount, String customerStr) {
        OrderReq customerOrderReq = new OrderReq();
        customerOrderReq.setBizId(shopOrder.getBizId());
        customerOrderReq.setProductLineId("");
        customerOrderReq.setSource(orderSource.getValue());
        customerOrderReq.setOrderNo(shopOrder.getOrderId());
        customerOrderReq.setSkuNo(String.valueOf(shopSku.getSkuId()));
        customerOrderReq.setSkuName(shopSku.getTitle());
        customerOrderReq.setOrderAmount(shopOrder.getProductPrice());
        // The ternary maps one shop status to the customer center's two pay states. Any status
        // other than PAID, including cancelled ones, becomes UNPAID.
        customerOrderReq.setPayStatus(OrderStatus.PAID.getStatus().equals(shopOrder.getStatus()) ? PayStatusEnum.PAID.getValue() : PayStatusEnum.UNPAID.getValue());
        customerOrderReq.setPaidAmount(0L);
        customerOrderReq.setShouldPayAmount(shouldPayAmount);
        customerOrderReq.setRefundNo("");
        customerOrderReq.setRefundStatus(RefundStatusEnum.NONE.getValue());
        customerOrderReq.setRefundAmount(0L);
        customerOrderReq.setCreateTime(shopOrder.getCreateTime());

        customerOrderReq.setDiscountAmount(shopOrder.getDiscountedPrice());

        String skuBody = shopSku.getSkuBody();
        SkuItemDto skuItemDto = JSON.parseObject(skuBody, SkuItemDto.class);
        customerOrderReq.setSkuImgUrl(skuItemDto.getThumbImg());
        customerOrderReq.setStatus(OrderStatus.PAID.getStatus().equals(shopOrder.getStatus()) ? OrderStatusEnum.HAD_PAY.getValue() : OrderStatusEnum.WAIT_PAY.getValue());
        AddressInfo addressInfo = JSONObject.parseObject(shopOrder.getAddressinfo(), AddressInfo.class);
        if (addressInfo != null && StringUtils.isNotBlank(addressInfo.getDetailInfo())) {
            // Slashes are stripped from the detail address before sending. For example,
            // "Road/5/Room 2" becomes "Road5Room 2".
            customerOrderReq.setDeliveryAddress(addressInfo.getDetailInfo().replaceAll("/", ""));
        }
        customerOrderReq.setIsDeleted(0);
        customerOrderReq.setCustomerNum(customerNum);
        customerOrderReq.setCustomerName(customerName);
        customerOrderReq.setSkuCount(shopSku.getAmount());
        // A promoter already stored on the customer wins. Only when none exists does the invite
        // user found from customerStr become the promoter, and it is written back so later orders
        // reuse it. The invite user is looked up even when a promoter exists, because the school
        // id below is based on it.
        Long promoterId = ccCustomerDetailService.getPromoterIdByCustomerNum(shopOrder.getBizId(), customerNum);
        Long inviteUserId = goodsOrderService.selectInviteUserId(shopOrder.getBizId(), customerStr);
        if (promoterId == null) {
            log.info("syncToCustomerByAddOrder,promoterId is null,inviteUserId:{}", inviteUserId);
            if (inviteUserId != null) {
                promoterId = inviteUserId;
                ccCustomerDetailService.setPromoterIdByCustomerNum(shopOrder.getBizId(), promoterId, customerNum);
            }
        }
        customerOrderReq.setPromoterId(promoterId);
        // The school id prefers the invite user's organization chain. Only when that gives
        // nothing, and the SKU is a net-school product with a product id, is the id taken from the
        // NetSchoolGoodsId mapping.
        Long netSchoolId = getNetSchoolIdByInviteUserId(shopOrder.getBizId(), inviteUserId);
        if (netSchoolId != null) {
            customerOrderReq.setSchoolId(netSchoolId);
        } else if (shopSku.getProductId() != null && shopSku.getSource() != null &&
                shopSku.getSource().intValue() == GoodsOrderSource.NET_SCHOOL.getSource()) {
            customerOrderReq.setSchoolId((long) NetSchoolGoodsId.getSchoolId(shopSku.getProductId()));
        }
        log.info("GoodsOrder订单插入es 同步addOrder信息给客户中心 req:{}", customerOrderReq);
        // The order is added before its pay status is set, so the pay-status update and pay record
        // refer to an order the customer center already has.
        ccCustomerOrderService.addOrder(customerOrderReq);
        if (OrderStatus.PAID.getStatus().equals(shopOrder.getStatus())) {
            syncToCustomerOrderPay(shopOrder, PayStatusEnum.PAID.getValue(), payChannelType);
        }
    }

    /**
     * Resolves the customer number from mobiles and openIds, updates the customer detail, binds
     * the meeting openId to the mobile, and starts the CRM lead sync in the background. When
     * rserveMobile is non-blank, its lookup overwrites the one from the address mobile. The openId
     * lookup runs only if both gave nothing. Returns an empty string when nothing matched.
     * meetingCustomerInfo must be non-null.
     */
    private String syncCustomerToCustomerCenter(OrderEsModel orderEsModel, Long bizId, String corpId,
                                                String rserveMobile, boolean openCrm, MeetingCustomerInfo meetingCustomerInfo) {
        String customerNum = "";
        // The channel starts as the live-commerce system channel. It is replaced only if the
        // customer center already records a channel for this customer that maps to a local channel
        // id.
        Long channelId = channelMapper.querySysChannelId(SysChannelEnum.LIVE_COMMERCE.getCode());
        OrderDetailDto orderDetail = orderEsModel.getOrderDetail();
        CustomerDetailReq detailReq = new CustomerDetailReq();
        String addressMobile = null;
        DeliveryInfoDto deliveryInfoDto = orderDetail.getDeliveryInfoDto();
        // This lead request is filled with the address user name here and completed by syncToCRM
        // on another thread. Nothing else touches it after hand-off.
        CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
        if (deliveryInfoDto != null) {
            AddressInfo addressInfo = deliveryInfoDto.getAddressInfo();
            addressMobile = addressInfo.getTelNumber();
            if (StringUtils.isNotBlank(addressMobile)) {
                log.info("syncToCustomerCenter sync addressMobile,bizId:{},orderId:{},addressMobile:{}", bizId, orderEsModel.getOrderId(), addressMobile);
                customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, addressMobile);
            }
            String userName = addressInfo.getUserName();
            if (StringUtils.isNotBlank(userName)) {
                detailReq.setName(userName);
                crmLeadsReq.setName(userName);
            }
        }
        if (StringUtils.isNotBlank(rserveMobile)) {
            log.info("syncToCustomerCenter sync rserveMobile,bizId:{},orderId:{},rserveMobile:{}", bizId, orderEsModel.getOrderId(), rserveMobile);
            customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, rserveMobile);
        }
        // The detail record is written only for a known customer. The name is set only when the
        // address had one, and the avatar always comes from the meeting customer info.
        if (StringUtils.isNotBlank(customerNum)) {
            detailReq.setBizId(bizId);
            detailReq.setAvatar(meetingCustomerInfo.getAvatar());
            detailReq.setCustomerNum(customerNum);
            log.info("syncToCustomerCenter sync customerDetail,orderId:{},customerDetailReq:{}", orderEsModel.getOrderId(), detailReq);
            ccCustomerDetailService.add(detailReq);
        }


        // Binding needs both appId and openId. A null auth mode is treated like the
        // official-account mode. The bind uses the address mobile when present and otherwise
        // rserveMobile, which is the reverse of the lookup order above.
        if (StringUtils.isNotBlank(meetingCustomerInfo.getAppId()) && StringUtils.isNotBlank(meetingCustomerInfo.getOpenId())) {
            try {
                Meeting meeting = meetingMapper.selectByPrimaryKey(meetingCustomerInfo.getMeetingId());
                if (meeting != null) {
                    Integer liveDeliveryAuthMode = meeting.getLiveDeliveryAuthMode();
                    if (liveDeliveryAuthMode == null || MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT.getValue().equals(liveDeliveryAuthMode)) {
                        bindOfficialAccountAndMobile(meetingCustomerInfo, StringUtils.isNotBlank(addressMobile) ? addressMobile : rserveMobile);
                    } else {
                        bindAppletAccountAndMobile(meetingCustomerInfo, StringUtils.isNotBlank(addressMobile) ? addressMobile : rserveMobile);
                    }
                    // When neither mobile produced a customer, the customer is looked up by
                    // openId. The id type matches the meeting's auth mode, so an official-account
                    // meeting never resolves through a mini-program openId.
                    if (StringUtils.isBlank(customerNum)) {
                        int customerType =
                                liveDeliveryAuthMode == null || MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT.getValue().equals(liveDeliveryAuthMode)
                                        ? CustomerIdType.OFFICIAL_ACCOUNT_OPENID.getValue() : CustomerIdType.MINI_PROGRAM_OPENID.getValue();
                        customerNum = ccCustomerNumService.getCustomerNumByType(meetingCustomerInfo.getBizId(), customerType,
                                meetingCustomerInfo.getAppId(), meetingCustomerInfo.getOpenId(), meetingCustomerInfo.getUnionId());
                    }
                }
            } catch (Exception e) {
                log.error("bindOpenIdAndMobile error", e);
            }
        }
        if (StringUtils.isNotBlank(customerNum)) {
            CustomerDetailResp detailResp = ccCustomerDetailService.queryCustomerDetail(bizId, customerNum);
            if (detailResp != null && detailResp.getChannelId() != null) {
                Long centerChannelId = channelMapper.getIdByNum(bizId, detailResp.getChannelId());
                if (centerChannelId != null) {
                    channelId = centerChannelId;
                }
            }
        }


        // The lambda needs effectively final copies of reassigned locals. The trace id is captured
        // on this thread and set on the worker so its logs share the order's trace.
        String traceId = TraceIdUtils.getTraceId();
        String finalCustomerNum = customerNum;
        Long finalChannelId = channelId;
        String finalAddressMobile = addressMobile;
        // The CRM sync is not awaited, so the customer number is returned before leads are
        // created. Errors there are only logged.
        TraceExecutorWrapUtil.wrapCompletableFutureRunAsync(() -> {
            TraceIdUtils.setTraceId(traceId);
            try {
                syncToCRM(
                        orderEsModel,
                        bizId,
                        corpId,
                        rserveMobile,
                        openCrm,
                        meetingCustomerInfo,
                        finalCustomerNum,
                        finalChannelId,
                        orderDetail,
                        finalAddressMobile,
                        crmLeadsReq);
            } catch (Exception e) {
                log.error("syncToCRM with error", e);
            }
        });
        return customerNum;
    }


    /**
     * Runs only when the business has CRM and a mobile is known. Here rserveMobile is preferred
     * over the address mobile. It first updates existing leads' non-empty fields for that mobile,
     * then decides the owning member, then adds a lead carrying the channel, owner and order
     * price. The bind-info query result is only logged.
     */
    private void syncToCRM(OrderEsModel orderEsModel
            , Long bizId
            , String corpId
            , String rserveMobile
            , boolean openCrm
            , MeetingCustomerInfo meetingCustomerInfo
            , String customerNum
            , Long channelId
            , OrderDetailDto orderDetail
            , String addressMobile
            , CrmLeadsReq crmLeadsReq
    ) {

        if (openCrm && (StringUtils.isNotBlank(rserveMobile) || StringUtils.isNotBlank(addressMobile))) {
            CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
            crmLeadsInfoReq.setMobile(StringUtils.isNotBlank(rserveMobile) ? rserveMobile : addressMobile);
            crmLeadsInfoReq.setCorpId(corpId);
            crmLeadsInfoReq.setBizId(bizId);
            List<CrmLeadsInfoResp> crmLeadsInfoResps = crmLeadsService.queryBindInfoByMobile(crmLeadsInfoReq);

            log.info("查询线索绑定关系  request:{},resp:{}", JSON.toJSONString(crmLeadsInfoReq),JSON.toJSONString(crmLeadsInfoResps));

            CrmLeadsReq params = new CrmLeadsReq();
            params.setCorpId(corpId);
            params.setMobile(StringUtils.isNotBlank(rserveMobile) ? rserveMobile : addressMobile);
            // Promoter resolution matches syncToCustomerByAddOrder. A stored promoter wins;
            // otherwise the invite user from the customer string is stored and used. The chosen
            // promoter becomes the market user on both the update and the new lead.
            if (StringUtils.isNotBlank(meetingCustomerInfo.getCustomerStr())) {
                Long promoterId = ccCustomerDetailService.getPromoterIdByCustomerNum(bizId, customerNum);
                if (promoterId == null) {
                    Long inviteUserId = goodsOrderService.selectInviteUserId(bizId, meetingCustomerInfo.getCustomerStr());
                    log.info("syncCustomerToCustomerCenter,promoterId is null,inviteUserId:{}", inviteUserId);
                    if (inviteUserId != null) {
                        promoterId = inviteUserId;
                        ccCustomerDetailService.setPromoterIdByCustomerNum(bizId, promoterId, customerNum);
                    }
                }
                if (promoterId != null) {
                    crmLeadsReq.setMarketUserId(promoterId);
                    params.setMarketUserId(promoterId);
                }
            }
            // The update runs before addLeads, so an existing lead for this mobile gets the market
            // user before the new lead request is sent.
            crmLeadsService.modLeadsByNotEmptyField(params);

            //根据客户visit关系，决定是哪个成员的客户
            JudgeOrderBelongUserIdDto userIdDto = goodsOrderService.judgeOrderBelongUserId(bizId, corpId
                    , crmLeadsInfoReq.getMobile()
                    , orderEsModel.getExtInfo().getCustomerStr());

            // The owner from the visit relation is used only when judgeOrderBelongUserId returns a
            // result. Otherwise the lead carries no allocated user.
            crmLeadsReq.setCorpId(corpId);
            crmLeadsReq.setMobile(StringUtils.isNotBlank(rserveMobile) ? rserveMobile : addressMobile);
            crmLeadsReq.setSourceType(SourceType.LIVE_COMMERCE.getValue());
            crmLeadsReq.setChannelId(channelId);
            if (userIdDto != null) {
                crmLeadsReq.setAllocUserId(userIdDto.getBelongUserId());
            }
            // The trade amount is the order price in the same unit the shop order stores. It is
            // left unset when the order has no price info.
            PriceInfoDto priceInfo = orderDetail.getPriceInfo();
            if (Objects.nonNull(priceInfo)) {
                crmLeadsReq.setTradeAmount(priceInfo.getOrderPrice());
            }

            log.info("syncToCustomerCenter sync crm,orderId:{},crmLeadsReq:{}", orderEsModel.getOrderId(), crmLeadsReq);
            // addLeads failures are caught separately, so a lead that fails to save does not undo
            // the update made above.
            try {
                crmLeadsService.addLeads(crmLeadsReq);
            } catch (Exception e) {
                log.error("syncToCustomerCenter,addLeads error", e);
            }
        }
    }


    /**
     * 小程序账号openId与手机号的打通
     *
     * @param meetingCustomerInfo
     * @param mobile
     */
    private void bindAppletAccountAndMobile(MeetingCustomerInfo meetingCustomerInfo, String mobile) {
        // Binds the meeting's mini-program openId to the order mobile. It does nothing when the
        // mobile is blank or unknown to the customer center, or when no customer is found for that
        // openId. The unionId is passed to both the lookup and the bind.
        log.info("bindAppletAccountAndMobile meetingCustomerInfo:{} mobile:{}", meetingCustomerInfo, mobile);
        if (StringUtils.isBlank(mobile)) {
            log.warn("bindAppletAccountAndMobile mobile is null");
            return;
        }
        boolean exist = ccCustomerNumService.mobileIsExist(meetingCustomerInfo.getBizId(), mobile);
        if (!exist) {
            return;
        }
        String unionId = meetingCustomerInfo.getUnionId();
        String customerNumByType =
                ccCustomerNumService.getCustomerNumByType(meetingCustomerInfo.getBizId(),
                        CustomerIdType.MINI_PROGRAM_OPENID.getValue(),
                        meetingCustomerInfo.getAppId(),
                        meetingCustomerInfo.getOpenId(),
                        unionId
                );
        CustomerDetailResp customerDetailResp = ccCustomerInfoService.queryCustomerDetail(meetingCustomerInfo.getBizId(), customerNumByType);
        if (customerDetailResp == null) {
            return;
        }
        log.info("bindAppletAccountAndMobile customerNumByType:{} customerDetailResp:{}", customerNumByType, customerDetailResp);
        String mobile2 = customerDetailResp.getMobile2();
        String mobile1 = customerDetailResp.getMobile1();

        // When both stored mobiles are set and neither equals the order mobile, the customer
        // already has two other numbers and is left unchanged. For example, mobile1=A, mobile2=B
        // with an order on C returns here.
        if (StringUtils.isNotBlank(mobile1)
                && StringUtils.isNotBlank(mobile2)
                && !mobile.equals(mobile1) &&
                !mobile.equals(mobile2)) {
            log.info("bindAppletAccountAndMobile " +
                    "用户已经绑定了两个手机号 且 其中的任意一个都不是当前下单的手机号 不做打通");
            return;
        }
        // Binding is considered only when a mobile slot is free. If both slots are filled and one
        // equals the order mobile (A, C with order on C), nothing happens. A free slot plus a
        // mobile not yet bound to any mini-program account leads to the bind call.
        if (StringUtils.isAnyBlank(mobile1, mobile2)) {
            boolean mobileBindAppletAccount = ccCustomerNumService.mobileBindAppletAccount(meetingCustomerInfo.getBizId(), mobile);

            if (!mobileBindAppletAccount) {
                ccCustomerNumService.bindAppletAccountAndMobile(meetingCustomerInfo.getBizId(),
                        meetingCustomerInfo.getAppId(), meetingCustomerInfo.getOpenId(),
                        mobile, unionId);
                log.info("bindAppletAccountAndMobile " +
                        "将用户openId与手机号做打通 mobile:{}", mobile);
            }
        }
    }

    /**
     * Same rules as bindAppletAccountAndMobile, but for the official-account openId type: look up
     * by openId, skip on two other stored mobiles, and bind only when a slot is free and the
     * mobile has no official-account binding yet.
     */
    private void bindOfficialAccountAndMobile(MeetingCustomerInfo meetingCustomerInfo, String mobile) {
        log.info("bindOfficialAccountAndMobile meetingCustomerInfo:{} mobile:{}", meetingCustomerInfo, mobile);
        if (StringUtils.isBlank(mobile)) {
            log.warn("bindOfficialAccountAndMobile mobile is null");
            return;
        }
        boolean exist = ccCustomerNumService.mobileIsExist(meetingCustomerInfo.getBizId(), mobile);
        if (!exist) {
            return;
        }
        String customerNumByType =
                ccCustomerNumService.getCustomerNumByType(meetingCustomerInfo.getBizId(),
                        CustomerIdType.OFFICIAL_ACCOUNT_OPENID.getValue(),
                        meetingCustomerInfo.getAppId(),
                        meetingCustomerInfo.getOpenId(),
                        meetingCustomerInfo.getUnionId()
                );
        CustomerDetailResp customerDetailResp = ccCustomerInfoService.queryCustomerDetail(meetingCustomerInfo.getBizId(), customerNumByType);
        if (customerDetailResp == null) {
            return;
        }
        log.info("bindOfficialAccountAndMobile customerNumByType:{} customerDetailResp:{}", customerNumByType, customerDetailResp);
        String mobile2 = customerDetailResp.getMobile2();
        String mobile1 = customerDetailResp.getMobile1();

        if (StringUtils.isNotBlank(mobile1)
                && StringUtils.isNotBlank(mobile2)
                && !mobile.equals(mobile1) &&
                !mobile.equals(mobile2)) {
            log.info("bindOfficialAccountAndMobile " +
                    "用户已经绑定了两个手机号 且 其中的任意一个都不是当前下单的手机号 不做打通");
            return;
        }
        if (StringUtils.isAnyBlank(mobile1, mobile2)) {
            boolean mobileBindOfficialAccount = ccCustomerNumService.mobileBindOfficialAccount(meetingCustomerInfo.getBizId(), mobile);
            if (!mobileBindOfficialAccount) {
                String unionId = meetingCustomerInfo.getUnionId();
                ccCustomerNumService.bindOfficialAccountAndMobile(meetingCustomerInfo.getBizId(),
                        meetingCustomerInfo.getAppId(), meetingCustomerInfo.getOpenId(),
                        mobile, unionId);
                log.info("bindOfficialAccountAndMobile " +
                        "将用户openId与手机号做打通 mobile:{}", mobile);
            }
        }
    }

    /**
     * True when any package listed on the business maps to the CRM system type. pkgIds is a
     * comma-separated string. Entries that fail to parse are logged and skipped, so "3,x,5"
     * queries packages [3, 5]. A blank string, or no parseable ids, gives false.
     */
    private boolean openCrm(Long bizId) {
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        log.info("isOpenCrm record: {}", businessCustomer);
        String pkgIdsStr = businessCustomer.getPkgIds();
        if (StringUtils.isBlank(pkgIdsStr)) {
            return false;
        }

        List<Long> pkgIds = Lists.newArrayList();
        if (StringUtils.isNotBlank(pkgIdsStr)) {
            for (String s : StringUtils.split(pkgIdsStr, ",")) {
                try {
                    Long parseLong = Long.parseLong(s);
                    pkgIds.add(parseLong);
                } catch (NumberFormatException e) {
                    log.error("unknown package, bizId={}, packageId:{}", businessCustomer.getId(), s);
                }
            }
        }
        if (!CollectionUtils.isEmpty(pkgIds)) {
            List<Long> systemIds = packageMapper.querySystemIds(pkgIds);
            // Returns on the first CRM match. The remaining system ids are not checked.
            for (Long id : systemIds) {
                if (id.intValue() == SystemTypeEnum.CRM.getValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits the models into batches of 100 and runs each as one bulk update on the pool. For
     * example, 250 models become bulk requests of 100, 100 and 50. The caller blocks until all
     * finish. A failed batch is logged and join rethrows it as a CompletionException. Per-document
     * failures inside a bulk response are only logged and never thrown.
     */
    public void batchUpdateOrderAsync(List<OrderEsModel> orderEsModels) {
        if (CollectionUtils.isEmpty(orderEsModels)) {
            return;
        }
        // Lists.partition returns views of the input list, so the caller must not change
        // orderEsModels until this method returns.
        final List<List<OrderEsModel>> partition = Lists.partition(orderEsModels, 100);
        ArrayList<CompletableFuture> resultFutureList = Lists.newArrayListWithExpectedSize(partition.size());
        for (List<OrderEsModel> list : partition) {
            final CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(() -> {
                try {
                    batchUpdateOrder(list);
                } catch (IOException e) {
                    // An IOException from the bulk call becomes a BusinessException, so the future
                    // completes exceptionally and the whenComplete/join below sees it.
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
                }
            }, orderSaveExecutorService);
            resultFutureList.add(completableFuture);
        }
        CompletableFuture.allOf(resultFutureList.toArray(new CompletableFuture[partition.size()]))
                .whenComplete((r, t) -> {
                    if (t != null) {
                        log.error("update order error", t);
                    }
                }).join();
    }

    /**
     * Same batching and blocking as batchUpdateOrderAsync, but each batch is a bulk index that
     * creates or fully replaces the documents. insertByShopOrder depends on the join here to have
     * its single document written before it returns.
     */
    public void batchWriteOrderAsync(List<OrderEsModel> orderEsModels) {
        if (CollectionUtils.isEmpty(orderEsModels)) {
            return;
        }
        final List<List<OrderEsModel>> partition = Lists.partition(orderEsModels, 100);
        ArrayList<CompletableFuture> resultFutureList = Lists.newArrayListWithExpectedSize(partition.size());
        for (List<OrderEsModel> list : partition) {
            final CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(() -> {
                try {
                    batchWriteOrder(list);
                } catch (IOException e) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
                }
            }, orderSaveExecutorService);
            resultFutureList.add(completableFuture);
        }
        CompletableFuture.allOf(resultFutureList.toArray(new CompletableFuture[partition.size()]))
                .whenComplete((r, t) -> {
                    if (t != null) {
                        log.error("store order error", t);
                    }
                }).join();
    }

    /**
     * Each update sends the whole serialized model as a partial document merged into the existing
     * one. No upsert is set, so an order id with no document fails for that item, and that failure
     * is only logged. A JsonProcessingException is an IOException, so one model that fails
     * serialization fails the whole batch.
     */
    private void batchUpdateOrder(List<OrderEsModel> list) throws IOException {
        final BulkRequest bulkRequest = new BulkRequest();
        for (OrderEsModel model : list) {
            UpdateRequest request = new UpdateRequest(shopOrderIndex, TYPE, String.valueOf(model.getOrderId()))
                    .doc(JacksonUtils.writeValueAsString(model), XContentType.JSON);
            bulkRequest.add(request);
        }
        final BulkResponse bulkResponse = this.restHighLevelClient.bulk(bulkRequest);
        log.info("bulk response:{}", bulkResponse.status());
        final Iterator<BulkItemResponse> responseIterator = bulkResponse.iterator();
        while (responseIterator.hasNext()) {
            BulkItemResponse response = responseIterator.next();
            // Every item is logged, successes included, where the failure message is null.
            log.info("update order id:{}, error:{}", response.getId(), response.getFailureMessage());
        }
    }

    /**
     * Each model becomes an index request keyed by its order id, so re-writing an order replaces
     * the whole stored document. Unlike updates, a model that fails to serialize is logged and
     * skipped while the rest of the batch is still sent.
     */
    private void batchWriteOrder(List<OrderEsModel> list) throws IOException {
        final BulkRequest bulkRequest = new BulkRequest();
        for (OrderEsModel model : list) {
            IndexRequest indexRequest = new IndexRequest(shopOrderIndex, TYPE, String.valueOf(model.getOrderId()));
            try {
                indexRequest.source(JacksonUtils.writeValueAsString(model), XContentType.JSON);
            } catch (JsonProcessingException e) {
                log.error("json error:{}", JSON.toJSONString(model));
                continue;
            }
            bulkRequest.add(indexRequest);
        }
        final BulkResponse bulkResponse = this.restHighLevelClient.bulk(bulkRequest);
        log.info("bulk response:{}", bulkResponse.status());
        final Iterator<BulkItemResponse> responseIterator = bulkResponse.iterator();
        while (responseIterator.hasNext()) {
            BulkItemResponse response = responseIterator.next();
            log.info("write order id:{}, error:{}", response.getId(), response.getFailureMessage());
        }
    }

    /**
     * Looks up an order by exact keyword match on orderId. Returns the first hit, or null when the
     * search fails or nothing matches.
     */
    public OrderEsModel getOneById(String id) {
        log.info("getOneById id:{}", id);
        BoolQueryBuilder queryBuilder = new BoolQueryBuilder();
        queryBuilder.must(QueryBuilders.termQuery("orderId.keyword", id));

        SearchRequest searchRequest = new SearchRequest(shopOrderIndex);
        searchRequest.types(TYPE);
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
        if (searchHits == null || searchHits.length <= 0) {
            return null;
        }
        OrderEsModel orderEsModel = JSON.parseObject(searchHits[0].getSourceAsString(), OrderEsModel.class);
        return orderEsModel;
    }

    /**
     * Sets the order's pay status in the customer center, then adds a payment record. The order
     * status is moved to paid only when payStatus is PAID. Both requests use the MEETING_ORDER
     * source and the undivided orderPrice. payChannelType is dereferenced and must not be null.
     */
    public void syncToCustomerOrderPay(ShopOrder shopOrder, Integer payStatus, PayChannelType payChannelType) {
        log.info("syncToCustomerOrderPay shopOrder:{} payStatus:{}", shopOrder, payStatus);
        SetOrderPayStatusReq req = new SetOrderPayStatusReq();
        req.setBizId(shopOrder.getBizId());
        req.setOrderNo(String.valueOf(shopOrder.getOrderId()));
        req.setProductLineId("");
        req.setSource(OrderSource.MEETING_ORDER.name());
        req.setPaidAmount(shopOrder.getOrderPrice());
        req.setPayStatus(payStatus);
        if (PayStatusEnum.PAID.getValue() == payStatus) {
            req.setOrderStatus(OrderStatusEnum.HAD_PAY.getValue());
        }
        ccCustomerOrderService.setOrderPayStatus(req);

        final OrderRecordReq recordReq = new OrderRecordReq();
        recordReq.setBizId(shopOrder.getBizId());
        recordReq.setSource(OrderSource.MEETING_ORDER.name());
        recordReq.setProductLineId("");
        recordReq.setPayAmount(shopOrder.getOrderPrice());
        recordReq.setPayTime(shopOrder.getPayTime());
        recordReq.setOrderNo(shopOrder.getOrderId().toString());
        recordReq.setPayNo(shopOrder.getOutOrderId());
        recordReq.setChannelType(payChannelType.getValue());
        log.info("syncToCustomerOrder|recordReq:{}", recordReq);
        this.ccCustomerOrderService.addOrderPayRecord(recordReq);
    }

    /**
     * Paged order list for one meeting, newest first by createTime. name and customerStrs are
     * OR-ed inside a sub-query that needs at least one match, and the whole sub-query must hold
     * together with the status and SKU title filters. Fills pageDto with the total and the page
     * hit count.
     */
    public List<OrderEsModel> queryMeetingOrderList(Long meetingId, Integer status, String name,
                                                    String skuName, String mobile, Set<String> customerStrs,
                                                    PageDto pageDto) {
        if (meetingId == null) {
            log.warn("meetingId is null");
            return Lists.newArrayList();
        }

        BoolQueryBuilder queryBuilder =
                QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("extInfo.meetingId", meetingId));
        if (StringUtils.isNotBlank(name) || CollectionUtils.isNotEmpty(customerStrs)) {
            BoolQueryBuilder tbSubQuery =
                    QueryBuilders.boolQuery();
            tbSubQuery.minimumShouldMatch(1);
            if (StringUtils.isNotBlank(name)) {
                tbSubQuery.should(QueryBuilders.matchPhraseQuery("extInfo.customerName", name));
            }
            if (CollectionUtils.isNotEmpty(customerStrs)){
                tbSubQuery.should(QueryBuilders.termsQuery("extInfo.customerStr.keyword", customerStrs));
            }
            // The mobile clause is reached only inside this block, so a mobile given without a
            // name or customer strings is ignored. When present, it is one more OR alternative
            // rather than a separate filter.
            if (StringUtils.isNotBlank(mobile)) {
                tbSubQuery.should(QueryBuilders.termsQuery("orderDetail.deliveryInfoDto.addressInfo.telNumber", mobile));
            }
            queryBuilder.must(tbSubQuery);
        }
        if (status != null) {
            queryBuilder.must(QueryBuilders.termQuery("status", status));
        }
        if (StringUtils.isNotBlank(skuName)) {
            queryBuilder.must(QueryBuilders.matchPhraseQuery("orderDetail.productInfos.title", skuName));
        }

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.sort("createTime", SortOrder.DESC);
        if (pageDto != null) {
            // pageNum starts at 1. For example, page 3 with size 20 gives from = 40. A pageNum of
            // 0 would produce a negative offset.
            Integer from = (pageDto.getPageNum() - 1) * pageDto.getPageSize();
            searchSourceBuilder.from(from);
            searchSourceBuilder.size(pageDto.getPageSize());
        }

        SearchResponse searchResponse = queryByQueryBuilder(queryBuilder, searchSourceBuilder);
        if (searchResponse == null) {
            return Lists.newArrayList();
        }
        SearchHits hits = searchResponse.getHits();
        if (pageDto != null) {
            // The total hit count is narrowed to int for the page DTO.
            pageDto.setCount((int) hits.getTotalHits());
            pageDto.setCurPageCount(hits.getHits().length);
        }
        SearchHit[] searchHits = hits.getHits();

        List<OrderEsModel> orderEsModelList = Lists.newArrayList();

        for (SearchHit searchHit : searchHits) {
            String sourceAsString = searchHit.getSourceAsString();
            OrderEsModel orderEsModel = JSON.parseObject(sourceAsString, OrderEsModel.class);
            orderEsModelList.add(orderEsModel);
        }
        return orderEsModelList;
    }

    /**
     * Sets only the status field on each listed order with one bulk request of partial updates.
     * Returns false if the request throws an IOException or any item fails, for example because no
     * document has that id. Otherwise it returns true. Items are not retried.
     */
    public boolean batchUpdateStatusByOrderIds(List<String> orderIds, Integer status) {
        boolean flag = true;
        BulkRequest bulkRequest = new BulkRequest();
        orderIds.forEach(orderId -> {
            UpdateRequest updateRequest = new UpdateRequest();
            updateRequest.type(TYPE);
            updateRequest.index(shopOrderIndex);
            updateRequest.id(orderId);
            Map<String, Object> map = new HashMap<>();
            map.put("status", status);
            updateRequest.doc(map);
            bulkRequest.add(updateRequest);
        });
        try {
            BulkResponse bulkResponse = this.restHighLevelClient.bulk(bulkRequest);
            log.info("bulk response:{}", bulkResponse.status());
            final Iterator<BulkItemResponse> responseIterator = bulkResponse.iterator();
            while (responseIterator.hasNext()) {
                BulkItemResponse response = responseIterator.next();
                if (response.isFailed()) {
                    flag = false;
                }
                log.info("batchUpdateStatusByOrderIds id:{}, error:{}", response.getId(), response.getFailureMessage());
            }
        } catch (IOException io) {
            flag = false;
            log.error("batchUpdateStatusByOrderIds error", io);
        }
        return flag;
    }

    /**
     * Finds the net school for a user by starting at the user's organization node and walking up
     * parent ids. It returns the first netSchoolId found, or null when the user is missing or no
     * ancestor has one.
     */
    private Long getNetSchoolIdByInviteUserId(Long bizId, Long userId) {
        User user = userMapper.selectByPrimaryKey(userId);
        if (user == null) {
            return null;
        }
        List<Organization> organizations = organizationMapper.findAll(bizId);
        // The map is built from all organizations of the business, so the walk needs no further
        // queries. Collectors.toMap throws if two organizations share an id.
        Map<Long, Organization> orgId2OrgMap = organizations.stream()
                .collect(Collectors.toMap(Organization::getId, Functions.identity()));
        // The user's node id picks the starting organization. A node outside this business's
        // organizations gives null at once.
        Organization organization = orgId2OrgMap.get(user.getNodeId());
        // 沿组织树向上查找第一个配置了网校的节点
        while (organization != null) {
            if (organization.getNetSchoolId() != null) {
                return organization.getNetSchoolId();
            }
            // Moving to the parent ends the loop when the pid has no organization in the map. For
            // example, user node 12 with parent 4, where only 4 has a school, returns the school
            // of 4.
            organization = orgId2OrgMap.get(organization.getPid());
        }
        return null;
    }
}
