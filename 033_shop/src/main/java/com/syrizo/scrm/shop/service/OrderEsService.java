/*
 * Keeps shop orders in an Elasticsearch index and answers queries over them. Each newly inserted
 * order's buyer, order and purchase event is also pushed to the customer center, and tenants whose
 * packages include the CRM system also get a CRM lead. Incoming OrderItem lists become
 * OrderEsModel documents through orderItemToOrderEsModel. Inserts run the customer-center syncs
 * per order and then batchWriteOrderAsync, while updates skip the syncs and go to
 * batchUpdateOrderAsync; both split the list into bulk batches of 100, run them on the shared
 * orderSaveExecutorService and block until every batch ends. Documents are stored under the order
 * id as their Elasticsearch id, which the multi-get and the update requests depend on.
 */
package com.syrizo.scrm.shop.service;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.enums.OrderSource;
import cn.mirevo.customer.center.enums.PayStatusEnum;
import cn.mirevo.customer.center.enums.RefundStatusEnum;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import com.syrizo.scrm.shop.dto.spu.dto.CouponCodeInfo;
import com.syrizo.scrm.order.dto.DeliveryInfoDto;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.OrderDetailDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.OrderItem;
import com.syrizo.scrm.order.dto.PayInfoDto;
import com.syrizo.scrm.order.dto.PriceInfoDto;
import com.syrizo.scrm.order.dto.ProductInfo;
import com.syrizo.scrm.order.dto.AddressInfo;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.SysChannelEnum;
import com.syrizo.scrm.common.enums.SystemTypeEnum;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.shop.dto.SaleStatisticDto;
import com.syrizo.scrm.shop.dto.order.OrderLisQueryParam;
import com.syrizo.scrm.shop.enums.WxShopOrderStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetRequestBuilder;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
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
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.IncludeExclude;
import org.elasticsearch.search.aggregations.metrics.cardinality.ParsedCardinality;
import org.elasticsearch.search.aggregations.metrics.sum.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.valuecount.ValueCount;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring singleton, so one thread pool and one set of clients are shared by every caller of every
 * method here.
 */
@Service
public class OrderEsService {

    /**
     * Log messages carry order ids and phone numbers; the bulk writers log one line per item,
     * failed or not.
     */
    private static final Logger log = LoggerFactory.getLogger(OrderEsService.class);

    /**
     * Index name read from configuration; every read and write in this class targets only this one
     * index.
     */
    @Value("${scrm.elasticsearch.shopOrderIndex}")
    private String shopOrderIndex;

    /**
     * High-level REST client used for searches, updates and bulk writes; the transport Client
     * below is used only for the multi-get in existsOrderIds.
     */
    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Autowired
    private Client client;

    @Resource
    private AppletInfoMapper appletInfoMapper;

    @Resource
    private CcCustomerNumService ccCustomerNumService;

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    @Resource
    private PackageMapper packageMapper;

    @Resource
    private CrmLeadsService crmLeadsService;

    @Resource
    private CcCustomerDetailService ccCustomerDetailService;

    @Resource
    private CcCustomerOrderService ccCustomerOrderService;

    @Resource
    private CcCustomerEventService ccCustomerEventService;

    @Autowired
    private ChannelMapper channelMapper;

    /**
     * Mapping type name passed with every request, as the index client API here still takes a type
     * next to the index.
     */
    private static final String TYPE = "doc";

    /**
     * Source tag written into every customer-center event request built by syncToCustomerEvent.
     */
    private static final String SOURCE = "scrm";

    /**
     * Two core threads, up to four, idle extras dropped after 10 seconds, and a queue of 1000
     * tasks. Threads beyond the two core ones start only once the queue is full, and when all four
     * are busy with a full queue, CallerRunsPolicy makes the submitting thread run the batch
     * itself instead of rejecting it.
     */
    private final ExecutorService orderSaveExecutorService = new ThreadPoolExecutor(
            2, 4, 10, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>(1000), new NamedThreadFactory("orderSaveExecutorService"),
            new ThreadPoolExecutor.CallerRunsPolicy()
    );

    /**
     * Runs once after injection, so the pool is under monitoring before any batch is submitted to
     * it.
     */
    @PostConstruct
    public void init() {
        ThreadPoolMonitorUtils.addToMonitor(orderSaveExecutorService);
    }

    /**
     * 根据订单id修改商家备注
     *
     * @param orderId 订单id
     * @param merchantNotes 商家备注
     */
    public void updateMerchantNoteByOrderId(String orderId, String merchantNotes) {
        // Loads the whole current document, changes only the merchant note inside its ext info,
        // and sends the full model back as the partial document for the update.
        OrderEsModel orderEsModel = queryOrderByOrderId(orderId);
        ExtInfo extInfo = orderEsModel.getExtInfo();
        extInfo.setMerchantNotes(merchantNotes);
        // The document id is the order id, matching how batchWriteOrder indexes new orders, so the
        // update lands on the document just read.
        UpdateRequest request = new UpdateRequest(shopOrderIndex, TYPE, String.valueOf(orderEsModel.getOrderId()))
                .doc(JSON.toJSONString(orderEsModel), XContentType.JSON);
        try {
            restHighLevelClient.update(request, new Header[0]);
        } catch (IOException e) {
            log.error("es修改商家备注异常,orderId:{},merchantNotes:{}", orderId, merchantNotes, e);
            // An I/O failure is logged with the note and turned into a BusinessException, so
            // callers see the update failing rather than a silent loss.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }
    }

    /**
     * 通过订单号列表查询订单
     * @param orderIds 订单号列表
     * @param from 分页起始位置
     * @param size 页面大小
     * @return 订单列表
     */
    public Map<String, OrderEsModel> queryOrderByOrderIds(List<String> orderIds, int from, int size) {
        // Returns null, not an empty map, for an empty id list and for a failed search; an empty
        // map means the search ran but found nothing.
        if (CollectionUtils.isEmpty(orderIds)) {
            return null;
        }
        // A bool query with only should clauses needs at least one to match, so this single terms
        // clause works as a filter on the exact keyword ids.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().should(QueryBuilders.termsQuery("orderId.keyword", orderIds));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // The caller's from and size page the hits; ids beyond the page are left out of the map
        // even when they exist.
        searchSourceBuilder.from(from);
        searchSourceBuilder.size(size);
        SearchResponse searchResponse = queryByQueryBuilder(queryBuilder, searchSourceBuilder);
        if (searchResponse == null) {
            return null;
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        Map<String, OrderEsModel> map = new HashMap<>();
        Stream.of(searchHits).forEach(searchHit -> {
            String sourceAsString = searchHit.getSourceAsString();
            OrderEsModel orderEsModel = JSON.parseObject(sourceAsString, OrderEsModel.class);
            // Keyed by the order id from the parsed source; a second hit with the same id replaces
            // the first.
            map.put(orderEsModel.getOrderId(), orderEsModel);
        });
        return map;
    }

    /**
     * Shared search helper: it sets the query onto the caller's SearchSourceBuilder, so any paging
     * the caller set on that builder is kept. An IOException is logged and reported as a null
     * response, never thrown.
     */
    private SearchResponse queryByQueryBuilder(BoolQueryBuilder queryBuilder, SearchSourceBuilder searchSourceBuilder) {
        SearchRequest searchRequest = new SearchRequest(shopOrderIndex);
        searchRequest.types(TYPE);
        searchSourceBuilder.query(queryBuilder);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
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
     * 通过订单id查询订单
     * @param orderId 订单id
     * @return OrderEsModel
     */
    public OrderEsModel queryOrderByOrderId(String orderId) {
        // A blank id returns null without querying, the same result as an order that isn't
        // indexed.
        if (StringUtils.isBlank(orderId)) {
            return null;
        }
        // Exact match on the keyword form of the id; only the first hit is parsed, so if several
        // documents carry the same orderId the rest are ignored.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("orderId.keyword", orderId));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        SearchResponse searchResponse = queryByQueryBuilder(queryBuilder, searchSourceBuilder);
        if (searchResponse == null) {
            return null;
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        if (searchHits.length > 0) {
            SearchHit searchHit = searchHits[0];
            String sourceAsString = searchHit.getSourceAsString();
            return JSON.parseObject(sourceAsString, OrderEsModel.class);
        }
        return null;
    }

    /**
     * Looks up the given orders by document id in one multi-get and returns the stored models of
     * those already in the index. Missing ids are skipped, a source that fails to parse is logged
     * and skipped, and a failed request is logged and returns whatever was collected so far, which
     * is empty if the request itself failed.
     */
    public Set<OrderEsModel> existsOrderIds(List<OrderItem> orderList) {
        Set<OrderEsModel> result = new HashSet<>();
        if (CollectionUtils.isEmpty(orderList)) {
            return result;
        }
        MultiGetRequestBuilder multiGetRequestBuilder = client.prepareMultiGet();
        for (OrderItem item : orderList) {
            // Item ids are the order ids as text, matching the ids used when documents are
            // indexed.
            multiGetRequestBuilder.add(new MultiGetRequest.Item(shopOrderIndex, TYPE, String.valueOf(item.getOrderId())));
        }
        try {
            MultiGetResponse multiGetResponse = multiGetRequestBuilder.get();
            for (MultiGetItemResponse response : multiGetResponse) {
                GetResponse itemResponse = response.getResponse();
                // getResponse is null for items that failed inside the multi-get, so those are
                // skipped along with ids that don't exist.
                if (Objects.nonNull(itemResponse) && itemResponse.isExists()) {
                    String sourceAsString = itemResponse.getSourceAsString();
                    try {
                        OrderEsModel orderEsModel = JSON.parseObject(sourceAsString, OrderEsModel.class);
                        result.add(orderEsModel);
                    } catch (Exception e) {
                        log.error("解析json失败, value={}", sourceAsString, e);
                    }
                }
            }
        } catch (Exception e) {
            log.error("existsOrderIds with error", e);
        }
        return result;
    }

    /**
     * 批量插入 订单数据到es
     * @param orderList 订单数据
     * @param appId appId
     */
    public void batchInsertOrders(List<OrderItem> orderList, String appId) {
        if (CollectionUtils.isEmpty(orderList)) {
            return;
        }
        // 通过appId获取租户信息
        AppletInfo appletInfo = appletInfoMapper.getByAppId(appId);
        // Without the applet record there is no tenant id, so the whole batch is dropped after
        // logging and nothing is written.
        if (appletInfo == null) {
            log.error("同步小商店订单异常，通过appId获取appletInfo为空，appId:{}", appId);
            return;
        }
        // The CRM check is done once per batch, since every order in the call belongs to the same
        // applet and so to the same tenant.
        boolean openCrm = openCrm(appletInfo.getBizId());
        List<OrderEsModel> orderEsModels = new ArrayList<>();
        for (OrderItem orderItem : orderList) {
            log.info("batchInsertOrders current orderItem:{}",orderItem);
            //orderToEs
            OrderEsModel orderEsModel = orderItemToOrderEsModel(orderItem, appId);
            //根据收货地址和预约地址通过ccCustomerNumService批量获取CustomerNum， 判断租户是否开通crm，没开通则不调用crmLeadsService.addLeads
            String customerNum = null;
            // A failure while resolving the customer is logged, and the order is still indexed,
            // just without a customer number.
            try {
                customerNum = syncCustomerToCustomerCenter(orderEsModel, appletInfo, openCrm);
                orderEsModel.setCustomerNum(customerNum);
            } catch (Exception e) {
                log.error("小商店订单 客户信息 同步到客户中心异常，orderId:{}", orderEsModel.getOrderId(), e);
            }
            // customerNum stays null only when the sync above threw; in that case the order and
            // event syncs are skipped for this order. Each of the two syncs has its own try, so
            // one failing doesn't stop the other or the loop.
            if (customerNum != null) {
                //添加客户订单
                try {
                    syncToCustomerByAddOrder(orderItem, customerNum, appletInfo.getBizId());
                } catch (Exception e) {
                    log.error("小商店订单 订单信息 同步到客户中心异常，orderId:{}", orderEsModel.getOrderId(), e);
                }
                // 将下单事件 推送到客户中心
                try {
                    syncToCustomerEvent(orderItem, customerNum, appletInfo.getBizId(), ModuleType.SHOP);
                } catch (Exception e) {
                    log.error("小商店订单 下订单事件 同步到客户中心异常，orderId:{}", orderEsModel.getOrderId(), e);
                }
            }
            // Every converted order is added here whatever happened in the syncs; a failure in
            // orderItemToOrderEsModel, which sits outside any try, ends the whole call before any
            // order is written.
            orderEsModels.add(orderEsModel);
        }
        // 异步批量保存订单
        batchWriteOrderAsync(orderEsModels);
    }

    /**
     * 将下单事件 推送到客户中心
     * @param orderItem 订单
     * @param customerNum 客户编号
     * @param bizId 企业id
     */
    public void syncToCustomerEvent(OrderItem orderItem, String customerNum, Long bizId, ModuleType moduleType) {
        // Starts as a purchase event and is switched to a pay event further down when the order
        // carries a pay time.
        CustomerEventReq req = new CustomerEventReq();
        req.setEventType(EventType.PURCHASE_ORDER.getCode());
        EventData eventData = new EventData();
        EventModule module = new EventModule();
        //设置商品id名称
        eventData.setModule(module);
        eventData.setOrderNo(String.valueOf(orderItem.getOrderId()));
        eventData.setOrderType(moduleType.getCode());
        OrderDetailDto orderDetail = orderItem.getOrderDetail();
        if (orderDetail != null) {
            PriceInfoDto priceInfo = orderDetail.getPriceInfo();
            if (priceInfo != null) {
                // The product price is multiplied by 100 before it is sent, the same scaling used
                // for the amounts in syncToCustomerByAddOrder; for example a price of 12 is sent
                // as 1200.
                eventData.setOrderAmount(priceInfo.getProductPrice() * 100L);
            }
            List<ProductInfo> productInfos = orderDetail.getProductInfos();
            if (CollectionUtils.isNotEmpty(productInfos)) {
                // Only the first product's sku id and title go into the event module, even for
                // orders with several products.
                ProductInfo productInfo = productInfos.get(0);
                if (productInfo != null) {
                    module.setProductId(String.valueOf(productInfo.getSkuId()));
                    module.setProductName(productInfo.getTitle());
                }
            }
            PayInfoDto payInfo = orderDetail.getPayInfo();
            //已支付的订单记为支付事件
            if (payInfo != null && StringUtils.isNotBlank(payInfo.getPayTime())) {
                req.setEventType(EventType.PAY_ORDER.getCode());
            }
            // Phone choice: when coupon info is present its phone is used even if blank, and the
            // delivery address phone is used only when there is no coupon info. With no order
            // detail at all the mobile is never set.
            String mobile = "";
            CouponCodeInfo couponCodeInfo = orderDetail.getCouponCodeInfo();
            if (couponCodeInfo != null) {
                mobile = couponCodeInfo.getPhoneNumber();
            } else {
                DeliveryInfoDto deliveryInfoDto = orderDetail.getDeliveryInfoDto();
                if (deliveryInfoDto != null) {
                    AddressInfo addressInfo = deliveryInfoDto.getAddressInfo();
                    if (addressInfo != null) {
                        mobile = addressInfo.getTelNumber();
                    }
                }
            }
            eventData.setMobile(mobile);
        }

        // Both times default to now and are replaced by the order's own creation time when it
        // parses with the given pattern; a parse failure is logged and the defaults stay.
        Date now = new Date();
        eventData.setCreateTime(now);
        req.setEventTime(now);
        String createTime = orderItem.getCreateTime();
        if (StringUtils.isNotBlank(createTime)) {
            try {
                DateTime orderCreateTime = DateUtil.parse(createTime, "yyyy-MM-dd HH:mm:ss");
                //使用订单创建时间
                eventData.setCreateTime(orderCreateTime);
                req.setEventTime(orderCreateTime);
            } catch (Exception e) {
                log.error("小商店 订单创建时间 格式转换异常", e);
            }
        }
        // The module type and name come from the caller's moduleType; batchInsertOrders passes
        // ModuleType.SHOP.
        module.setType(moduleType.getCode());
        module.setName(moduleType.getDesc());
        req.setBizId(bizId);
        req.setProductLineId("");
        req.setSource(SOURCE);
        // The event is sent with fixed placeholder values for user id, product line and wework
        // user, along with the tenant and customer number.
        req.setUserId(-1L);
        req.setWeworkUserNum("");
        req.setCustomerNum(customerNum);
        req.setEventData(eventData);
        log.info("小商店订单 同步订单事件 req:{}", req);
        ccCustomerEventService.add(req);
    }

    /**
     * 添加客户订单
     * @param orderItem 订单
     * @param customerNum 客户编号
     * @param bizId 企业id
     */
    private void syncToCustomerByAddOrder(OrderItem orderItem, String customerNum, Long bizId) {
        // Builds the customer-center order record from the first product and the price and pay
        // info, then adds it; refund fields are fixed to no refund and zero since this runs only
        // for new orders.
        OrderReq customerOrderReq = new OrderReq();
        customerOrderReq.setBizId(bizId);
        customerOrderReq.setProductLineId("");
        customerOrderReq.setSource(OrderSource.SHOP_ORDER.getValue());
        customerOrderReq.setOrderNo(String.valueOf(orderItem.getOrderId()));
        OrderDetailDto orderDetail = orderItem.getOrderDetail();
        if (orderDetail != null) {
            List<ProductInfo> productInfos = orderDetail.getProductInfos();
            if (CollectionUtils.isNotEmpty(productInfos)) {
                ProductInfo productInfo = productInfos.get(0);
                if (productInfo != null) {
                    customerOrderReq.setSkuNo(String.valueOf(productInfo.getSkuId()));
                    customerOrderReq.setSkuName(productInfo.getTitle());
                    customerOrderReq.setSkuImgUrl(productInfo.getThumbImg());
                }
            }
            PriceInfoDto priceInfo = orderDetail.getPriceInfo();
            if (priceInfo != null) {
                // Both amounts are scaled by 100: a product price of 12 gives an order amount of
                // 1200, and an order price of 15 gives a paid amount of 1500.
                customerOrderReq.setOrderAmount(priceInfo.getProductPrice() * 100L);
            }
            PayInfoDto payInfo = orderDetail.getPayInfo();
            // Pay status is set only when pay info exists; paid when a pay time is present, unpaid
            // otherwise.
            if (payInfo != null) {
                customerOrderReq.setPayStatus(StringUtils.isNotBlank(payInfo.getPayTime()) ?PayStatusEnum.PAID.getValue() :
                        PayStatusEnum.UNPAID.getValue());
            }
            // Paid amount defaults to 0 and is replaced only when an order price is present.
            customerOrderReq.setPaidAmount(0L);
            if (priceInfo != null && priceInfo.getOrderPrice() != null) {
                customerOrderReq.setPaidAmount(priceInfo.getOrderPrice() * 100L);
            }
        }
        customerOrderReq.setRefundNo("");
        customerOrderReq.setRefundStatus(RefundStatusEnum.NONE.getValue());
        customerOrderReq.setRefundAmount(0L);
        // Creation time defaults to now and is replaced by the parsed order creation time; a bad
        // format is logged and now stays.
        customerOrderReq.setCreateTime(new Date());
        String createTime = orderItem.getCreateTime();
        if (StringUtils.isNotBlank(createTime)) {
            try {
                DateTime orderCreateTime = DateUtil.parse(createTime, "yyyy-MM-dd HH:mm:ss");
                customerOrderReq.setCreateTime(orderCreateTime);
            } catch (Exception e) {
                log.error("小商店 订单创建时间 格式转换异常", e);
            }
        }
        customerOrderReq.setIsDeleted(0);
        customerOrderReq.setCustomerNum(customerNum);
        customerOrderReq.setCustomerNum(customerNum);
        log.info("小商店订单插入es 同步addOrder信息给客户中心 req:{}", customerOrderReq);
        ccCustomerOrderService.addOrder(customerOrderReq);
    }

    /**
     * 批量更新 订单数据到es
     * @param orderList 订单数据
     * @param appId appId
     */
    public void batchUpdateByOrderId(List<OrderItem> orderList, String appId) {
        // Updates skip the customer-center syncs and the tenant lookup; each order is converted
        // and sent as a partial update by order id.
        if (CollectionUtils.isEmpty(orderList)) {
            return;
        }
        List<OrderEsModel> orderEsModels = new ArrayList<>();
        for (OrderItem orderItem : orderList) {
            OrderEsModel orderEsModel = orderItemToOrderEsModel(orderItem, appId);
            //更新到es
            orderEsModels.add(orderEsModel);
        }
        batchUpdateOrderAsync(orderEsModels);
    }

    /**
     * Maps a shop OrderItem to the index model: the id becomes a string, the creation and update
     * times are parsed with yyyy-MM-dd HH:mm:ss and stored as epoch milliseconds, and the detail,
     * after-sale and ext objects are carried over as they are. The appId comes from the caller,
     * not the item.
     */
    public OrderEsModel orderItemToOrderEsModel(OrderItem orderItem, String appId) {
        OrderEsModel orderEsModel = new OrderEsModel();
        orderEsModel.setOrderId(orderItem.getOrderId().toString());
        orderEsModel.setStatus(orderItem.getStatus());

        // Both time strings must match the pattern; the parse isn't caught here, so a bad value
        // ends the caller's call.
        DateTime createTime = DateUtil.parse(orderItem.getCreateTime(), "yyyy-MM-dd HH:mm:ss");
        orderEsModel.setCreateTime(createTime.getTime());

        DateTime updateTime = DateUtil.parse(orderItem.getUpdateTime(), "yyyy-MM-dd HH:mm:ss");
        orderEsModel.setUpdateTime(updateTime.getTime());

        orderEsModel.setOpenId(orderItem.getOpenId());
        orderEsModel.setAppId(appId);
        orderEsModel.setOrderDetail(orderItem.getOrderDetail());
        orderEsModel.setAfterSaleDetail(orderItem.getAfterSaleDetail());
        orderEsModel.setExtInfo(orderItem.getExtInfo());
        log.info("orderItemToOrderEsModel orderEsModel:{}",orderEsModel);
        return orderEsModel;
    }

    /**
     * Resolves the buyer's customer number from the order's phones, registers the customer detail,
     * and for CRM tenants adds a lead when none exists yet for that phone. The order detail is
     * dereferenced without a check, so it must be present.
     */
    private String syncCustomerToCustomerCenter(OrderEsModel orderEsModel, AppletInfo appletInfo, boolean openCrm) {

        Long bizId = appletInfo.getBizId();
        //同步客户到客户中心(用户得到customer_num)
        String customerNum = "";
        OrderDetailDto orderDetail = orderEsModel.getOrderDetail();
        String addressMobile = null;
        DeliveryInfoDto deliveryInfoDto = orderDetail.getDeliveryInfoDto();
        // The delivery address phone is looked up first; the coupon phone below is looked up after
        // it and, when not blank, its result replaces this one, so the coupon phone wins when both
        // exist.
        if (deliveryInfoDto != null) {
            AddressInfo addressInfo = deliveryInfoDto.getAddressInfo();
            addressMobile = addressInfo != null ? addressInfo.getTelNumber() : null;
            if (StringUtils.isNotBlank(addressMobile)) {
                log.info("syncToCustomerCenter sync addressMobile,bizId:{},orderId:{},addressMobile:{}", bizId, orderEsModel.getOrderId(), addressMobile);
                customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, addressMobile);
            }
        }

        String rserveMobile = null;
        CouponCodeInfo couponCodeInfo = orderDetail.getCouponCodeInfo();
        if (couponCodeInfo != null) {
            rserveMobile = couponCodeInfo.getPhoneNumber();
            if (StringUtils.isNotBlank(rserveMobile)) {
                log.info("syncToCustomerCenter sync rserveMobile,bizId:{},orderId:{},rserveMobile:{}", bizId, orderEsModel.getOrderId(), rserveMobile);
                customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, rserveMobile);
            }
        }

        //sync appId and openId
        log.info("syncToCustomerCenter sync appId and openId,bizId:{},orderId:{},appId:{},openId:{}", bizId, orderEsModel.getOrderId(), orderEsModel.getAppId(), orderEsModel.getOpenId());
        // Lookup by type 3 with the order's appId and openId; its result goes only to the log line
        // below.
        String customerNumByType = ccCustomerNumService.getCustomerNumByType(bizId, 3,orderEsModel.getAppId(), orderEsModel.getOpenId(),null);
        log.info("syncToCustomerCenter sync appId and openId res:{}", customerNumByType);

        //添加客户
        CustomerDetailReq customerDetailReq = new CustomerDetailReq();
        customerDetailReq.setBizId(appletInfo.getBizId());
        customerDetailReq.setCustomerNum(customerNum);
        log.info("syncToCustomerCenter sync customerDetail,orderId:{},customerDetailReq:{}", orderEsModel.getOrderId(), customerDetailReq);
        ccCustomerDetailService.add(customerDetailReq);

        //根据收货地址和预约地址通过ccCustomerNumService批量获取CustomerNum， 判断租户是否开通crm，没开通则不调用crmLeadsService.addLeads
        if (openCrm) {
            // A lead needs at least one phone; the coupon phone is preferred over the address
            // phone, the same order used for the customer number.
            if (StringUtils.isNotBlank(rserveMobile) || StringUtils.isNotBlank(addressMobile)) {
                CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
                crmLeadsInfoReq.setMobile(StringUtils.isNotBlank(rserveMobile)?rserveMobile:addressMobile);
                crmLeadsInfoReq.setCorpId(appletInfo.getCorpId());
                // If a lead with this phone already exists for the corp, the method returns here
                // and no second lead is added.
                boolean exists = crmLeadsService.exists(crmLeadsInfoReq);
                if (exists) {
                    return customerNum;
                }
                //add crm leads
                CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
                crmLeadsReq.setCorpId(appletInfo.getCorpId());
                crmLeadsReq.setMobile(StringUtils.isNotBlank(rserveMobile)?rserveMobile:addressMobile);
                crmLeadsReq.setSourceType(SourceType.SCRM_SYNC.getValue());

                // Leads are tagged with the tenant's order-center channel id, looked up per order.
                Long channelId = channelMapper.getIdByNum(bizId, SysChannelEnum.ORDER_CENTER.getCode());
                crmLeadsReq.setChannelId(channelId);
                log.info("syncToCustomerCenter sync crm,orderId:{},crmLeadsReq:{}", orderEsModel.getOrderId(), crmLeadsReq);
                crmLeadsService.addLeads(crmLeadsReq);
            }
        }
        return customerNum;
    }

    /**
     * True when any package in the tenant's comma-separated package list maps to the CRM system.
     * For example a list of 3,x,7 is parsed to 3 and 7, the x is logged and skipped, and the two
     * ids are mapped to system ids and checked one by one. A blank list returns false without a
     * database call.
     */
    private boolean openCrm(Long bizId) {
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        log.info("isOpenCrm businessCustomer: {}", businessCustomer);
        String pkgIdsStr = businessCustomer.getPkgIds();
        if (StringUtils.isBlank(pkgIdsStr)) {
            return false;
        }

        List<Long> pkgIds = Lists.newArrayList();
        // The list is known not blank here; the split runs on commas, so surrounding spaces would
        // make a part fail parsing and be skipped.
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

        // 查询套餐对应的systemId
        if (!CollectionUtils.isEmpty(pkgIds)) {
            List<Long> systemIds = packageMapper.querySystemIds(pkgIds);
            for (Long id : systemIds) {
                if (id.intValue() == SystemTypeEnum.CRM.getValue()) {
                    // 有获客线索系统
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits into batches of 100, for example 250 models give batches of 100, 100 and 50, runs
     * each bulk update on the pool and waits for all of them. An IOException in a batch becomes a
     * BusinessException; after every batch ends, join rethrows it wrapped in a
     * CompletionException, once the failure has been logged.
     */
    private void batchUpdateOrderAsync(List<OrderEsModel> orderEsModels) {
        if (CollectionUtils.isEmpty(orderEsModels)) {
            return;
        }
        List<List<OrderEsModel>> partition = Lists.partition(orderEsModels, 100);
        ArrayList<CompletableFuture<Void>> resultFutureList = Lists.newArrayListWithExpectedSize(partition.size());
        for (List<OrderEsModel> list : partition) {
            CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(() -> {
                try {
                    batchUpdateOrder(list);
                } catch (IOException e) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
                }
            }, orderSaveExecutorService);
            resultFutureList.add(completableFuture);
        }
        // whenComplete only logs; the join that follows still throws on failure and blocks the
        // calling thread until every batch has finished.
        CompletableFuture.allOf(resultFutureList.toArray(new CompletableFuture[0]))
                .whenComplete((r, t) -> {
                    if (t != null) {
                        log.error("update order error", t);
                    }
                }).join();
    }

    /**
     * Same batching and waiting as batchUpdateOrderAsync but with index requests, so a new
     * document is created or a stored one replaced as a whole. A failed batch is logged and then
     * rethrown from join to the caller.
     */
    public void batchWriteOrderAsync(List<OrderEsModel> orderEsModels) {
        if (CollectionUtils.isEmpty(orderEsModels)) {
            return;
        }
        List<List<OrderEsModel>> partition = Lists.partition(orderEsModels, 100);
        ArrayList<CompletableFuture<Void>> resultFutureList = Lists.newArrayListWithExpectedSize(partition.size());
        for (List<OrderEsModel> list : partition) {
            CompletableFuture<Void> completableFuture = CompletableFuture.runAsync(() -> {
                try {
                    batchWriteOrder(list);
                } catch (IOException e) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
                }
            }, orderSaveExecutorService);

            resultFutureList.add(completableFuture);
        }
        // Waiting here means batchInsertOrders returns only after every bulk write has ended, or
        // throws when any batch failed with an I/O error.
        CompletableFuture.allOf(resultFutureList.toArray(new CompletableFuture[0]))
                .whenComplete((r, t) -> {
                    if (t != null) {
                        log.error("store order error", t);
                    }
                }).join();
    }

    /**
     * One bulk request per batch of up to 100 partial updates keyed by order id. Per-item
     * failures, such as an id with no document, don't throw; they show up only in the per-item log
     * line, which is written for every item.
     */
    private void batchUpdateOrder(List<OrderEsModel> list) throws IOException {
        BulkRequest bulkRequest = new BulkRequest();
        for (OrderEsModel model : list) {
            UpdateRequest request = new UpdateRequest(shopOrderIndex, TYPE, String.valueOf(model.getOrderId()))
                    .doc(JSON.toJSONString(model), XContentType.JSON);
            bulkRequest.add(request);
        }
        // Only an I/O failure of the whole bulk call throws here; item-level errors sit inside the
        // response.
        BulkResponse bulkResponse = restHighLevelClient.bulk(bulkRequest, new Header[0]);
        log.info("bulk response:{}", bulkResponse.status());
        for (BulkItemResponse response : bulkResponse) {
            log.info("update order id:{}, error:{}", response.getId(), response.getFailureMessage());
        }
    }

    /**
     * One bulk request per batch of up to 100 full index requests keyed by order id, so writing
     * the same order again replaces its document instead of adding a copy.
     */
    private void batchWriteOrder(List<OrderEsModel> list) throws IOException {
        BulkRequest bulkRequest = new BulkRequest();
        for (OrderEsModel model : list) {
            IndexRequest indexRequest = new IndexRequest(shopOrderIndex, TYPE, String.valueOf(model.getOrderId()));
            try {
                // fastjson, as the updates: Jackson would write ProductInfo's snake_case names, which the
                // mapping and the product queries don't use.
                indexRequest.source(JSON.toJSONString(model), XContentType.JSON);
            } catch (RuntimeException e) {
                // A model that fails to serialize is logged and left out of the bulk request, and
                // the rest of the batch is still written.
                log.error("json error, orderId:{}", model.getOrderId(), e);
                continue;
            }
            bulkRequest.add(indexRequest);
        }
        // If every model in the batch failed to serialize, the bulk request is sent with no items.
        BulkResponse bulkResponse = restHighLevelClient.bulk(bulkRequest, new Header[0]);
        log.info("bulk response:{}", bulkResponse.status());
        for (BulkItemResponse response : bulkResponse) {
            // Logged for each item; getFailureMessage is null for items that succeeded.
            log.info("write order id:{}, error:{}", response.getId(), response.getFailureMessage());
        }
    }

    /**
     * 按商品统计订单数、售卖数量和下单人数
     * @param productIds 商品列表
     * @return 订单统计列表
     */
    public Map<String, SaleStatisticDto> countStockNumByProductIds(List<String> productIds) {
        // Counts, per requested product id, the matching orders in the listed statuses, the summed
        // sku counts and the distinct buyers. Products with no matching orders get no entry in the
        // returned map, and an empty map is returned on a search failure or a missing aggregation.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("orderDetail.productInfos.productId", productIds));
        // Status filter: waiting for group, paid states, delivery and receipt states, finished,
        // and both cancelled states are counted; any other status is left out.
        queryBuilder.must(QueryBuilders.termsQuery("status", Lists.newArrayList(WxShopOrderStatus.WAIT_GROUP.getStatus(),
                WxShopOrderStatus.PAID_WAIT_MERCHANT_TAKE_ORDER.getStatus(),
                WxShopOrderStatus.PAID_WAIT_WRITE_OFF.getStatus(),
                WxShopOrderStatus.WAIT_DELIVERY.getStatus(),
                WxShopOrderStatus.PARTIAL_DELIVERY.getStatus(),
                WxShopOrderStatus.WAIT_RECEIPT.getStatus(),
                WxShopOrderStatus.FINISHED.getStatus(),
                WxShopOrderStatus.AFTER_SALE_CANCEL.getStatus(),
                WxShopOrderStatus.USER_CANCEL_OR_PAY_TIMEOUT.getStatus()
        )));

        // Buckets are limited to the requested product ids, with room for one bucket per id.
        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("c1").
                field("orderDetail.productInfos.productId")
                .includeExclude(new IncludeExclude(productIds.toArray(new String[0]), null))
                .size(Math.max(productIds.size(), 1));
        // Sums every skuCnt value in each order document in the bucket; the double sum is cut to a
        // long later, for example 7.0 becomes 7.
        aggregationBuilder.subAggregation(AggregationBuilders.sum("s1").
                field("orderDetail.productInfos.skuCnt"));
        // Cardinality on the keyword openId gives the distinct buyer count, which Elasticsearch
        // computes as an approximate value.
        aggregationBuilder.subAggregation(AggregationBuilders.cardinality("uv").field("openId.keyword"));
        SearchRequest searchRequest = new SearchRequest(shopOrderIndex);
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchSourceBuilder.aggregation(aggregationBuilder);
        // Size 0 returns no hits, only the aggregations, since only the bucket values are read.
        searchSourceBuilder.size(0);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (IOException e) {
            log.error("es search error:", e);
        }
        Map<String, SaleStatisticDto> productIdSaleCount = Maps.newHashMap();
        if (Objects.isNull(searchResponse) || Objects.isNull(searchResponse.getAggregations())) {
            return productIdSaleCount;
        }
        Terms terms = searchResponse.getAggregations().get("c1");
        if (Objects.isNull(terms)) {
            return productIdSaleCount;
        }
        List<? extends Terms.Bucket> buckets = terms.getBuckets();
        if (CollectionUtils.isNotEmpty(buckets)) {
            for (Terms.Bucket bucket : buckets) {
                String productId = bucket.getKeyAsString();
                SaleStatisticDto dto = new SaleStatisticDto();
                dto.setOrderCount(bucket.getDocCount());
                // The bucket key is the product id; doc count is the number of orders containing
                // it, not the number of units, which is the sum aggregation.
                dto.setTotalSaleCount(new Double(((ParsedSum) bucket.getAggregations().get("s1")).getValue()).longValue());
                dto.setDistinctOpenIdCount(((ParsedCardinality) bucket.getAggregations().get("uv")).getValue());
                productIdSaleCount.put(productId, dto);
            }
        }
        return productIdSaleCount;
    }

    /**
     * 根据状态查询订单数量
     * @param status 状态
     * @param appId appId
     * @return 订单数量
     */
    public Long getOrderCountByStatus(Integer status, String appId) {
        // Counts orders of one status for one appId. The count is a value_count aggregation on
        // orderId, so it counts orderId values among the matching documents.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("status", status))
                .must(QueryBuilders.matchQuery("appId.keyword", appId));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        AggregationBuilder aggregationBuilder = AggregationBuilders.count("count").field("orderId");
        searchSourceBuilder.aggregation(aggregationBuilder);
        searchSourceBuilder.query(queryBuilder);
        SearchRequest searchRequest = new SearchRequest(shopOrderIndex);
        searchRequest.types(TYPE);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (Exception e) {
            log.error("Search ES failed index:{},searchRequest:{}", shopOrderIndex, searchRequest, e);
            // Any exception in the search gives 0, the same result as no matching orders.
            return 0L;
        }
        ValueCount valueCount = searchResponse.getAggregations().get("count");
        return valueCount.getValue();
    }

    /**
     * 根据条件查询订单列表
     * @param param 查询条件
     * @param direction 正序倒序
     * @param isExport 是否导出
     * @param appId 查询权限	appId
     * @return 订单列表 和 订单总数
     */
    public Pair<List<OrderEsModel>, Long> queryOrderList(OrderLisQueryParam param, boolean direction, boolean isExport, String appId) {
        // Builds one bool query: appId is always required, then status, product name, phone, order
        // id and creation time filters are added only when set. Results are sorted by
        // createTime.keyword, ascending when direction is true, and paged. Returns the page and
        // the total hit count.
        log.info("queryOrderList param:{},direction:{}",param,direction);
        param.validate();
        BoolQueryBuilder queryBuilder = new BoolQueryBuilder();
        queryBuilder.must(QueryBuilders.matchQuery("appId.keyword", appId));
        //订单状态筛选
        if (param.getStatus() != null && param.getStatus() != 0) {
            //请求“待收货”,返回：待收货、待使用
            if (WxShopOrderStatus.WAIT_RECEIPT.getStatus().equals(param.getStatus())) {
                // Asking for the waiting-for-receipt status also returns orders paid and waiting
                // for write-off; with minimumShouldMatch 1 either status matches.
                BoolQueryBuilder statusQueryBuilder = new BoolQueryBuilder();
                statusQueryBuilder.should(QueryBuilders.matchQuery("status", WxShopOrderStatus.WAIT_RECEIPT.getStatus()));
                statusQueryBuilder.should(QueryBuilders.matchQuery("status", WxShopOrderStatus.PAID_WAIT_WRITE_OFF.getStatus()));
                statusQueryBuilder.minimumShouldMatch(1);
                queryBuilder.must(statusQueryBuilder);
                //请求“已取消”,返回：已取消、售后关闭
            } else if (WxShopOrderStatus.USER_CANCEL_OR_PAY_TIMEOUT.getStatus().equals(param.getStatus())) {
                // Asking for the cancelled status also returns after-sale-cancelled orders, with
                // either one matching.
                BoolQueryBuilder statusQueryBuilder = new BoolQueryBuilder();
                statusQueryBuilder.should(QueryBuilders.matchQuery("status", WxShopOrderStatus.USER_CANCEL_OR_PAY_TIMEOUT.getStatus()));
                statusQueryBuilder.should(QueryBuilders.matchQuery("status", WxShopOrderStatus.AFTER_SALE_CANCEL.getStatus()));
                statusQueryBuilder.minimumShouldMatch(1);
                queryBuilder.must(statusQueryBuilder);
            } else {
                queryBuilder.must(QueryBuilders.matchQuery("status", param.getStatus()));
            }
        }
        if (StringUtils.isNotBlank(param.getProductName())) {
            // Product name is wrapped in stars, so a title containing the text anywhere matches;
            // the match runs on the keyword field, so case and spacing must agree.
            queryBuilder.must(QueryBuilders.wildcardQuery("orderDetail.productInfos.title.keyword", "*" + param.getProductName() + "*"));
        }
        if (StringUtils.isNotBlank(param.getMobile())) {
            BoolQueryBuilder mobileQueryBuilder = new BoolQueryBuilder();
            // The phone is used as the wildcard pattern as given and matched against both the
            // delivery phone and the coupon phone; one match is enough.
            mobileQueryBuilder.should(QueryBuilders.wildcardQuery("orderDetail.deliveryInfoDto.addressInfo.telNumber", param.getMobile()));
            mobileQueryBuilder.should(QueryBuilders.wildcardQuery("orderDetail.couponCodeInfo.phoneNumber", param.getMobile()));
            mobileQueryBuilder.minimumShouldMatch(1);
            queryBuilder.must(mobileQueryBuilder);
        }
        if (StringUtils.isNotBlank(param.getOrderId())) {
            queryBuilder.must(QueryBuilders.matchQuery("orderId", param.getOrderId()));
        }

        // Export is always limited to at most about 12 months of creation time, whatever the
        // request asks for.
        if (isExport) {
            Date now = new Date();
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders
                    .rangeQuery("createTime");
            if (StringUtils.isNotBlank(param.getOrderStartTime()) && StringUtils.isNotBlank(param.getOrderEndTime())) {
                DateTime startTime = DateUtil.parse(param.getOrderStartTime(), "yyyy-MM-dd HH:mm:ss");
                DateTime endTime = DateUtil.parse(param.getOrderEndTime(), "yyyy-MM-dd HH:mm:ss");
                //超过一年的只查询结束时间前12个月
                long betweenDay = DateUtil.between(startTime, endTime, DateUnit.DAY);
                // A span over 365 days is cut to the 12 months before the end time; for example a
                // 500-day request keeps its end and moves its start to end minus 12 months, while
                // a 200-day request is kept as given.
                if (betweenDay > 365) {
                    DateTime newStartTime = DateUtil.offsetMonth(endTime, -12);
                    rangeQueryBuilder.gte(newStartTime.getTime());
                } else {
                    rangeQueryBuilder.gte(startTime.getTime());
                }
                rangeQueryBuilder.lte(endTime.getTime());
            } else if (StringUtils.isNotBlank(param.getOrderStartTime()) && StringUtils.isBlank(param.getOrderEndTime())) {
                // With only a start, the window runs from the start to 12 months after it.
                DateTime dateTime = DateUtil.parse(param.getOrderStartTime(), "yyyy-MM-dd HH:mm:ss");
                rangeQueryBuilder.gte(dateTime.getTime());
                DateTime endTime = DateUtil.offsetMonth(dateTime, 12);
                rangeQueryBuilder.lte(endTime.getTime());
            } else if (StringUtils.isBlank(param.getOrderStartTime()) && StringUtils.isNotBlank(param.getOrderEndTime())) {
                DateTime dateTime = DateUtil.parse(param.getOrderEndTime(), "yyyy-MM-dd HH:mm:ss");
                // With only an end, the start is 12 months before now, not before the given end,
                // and the end is kept as given.
                DateTime startTime = DateUtil.offsetMonth(now, -12);
                rangeQueryBuilder.gte(startTime.getTime());
                rangeQueryBuilder.lte(dateTime.getTime());
            } else {
                // With neither bound, the last 12 months up to now are exported.
                DateTime startTime = DateUtil.offsetMonth(now, -12);
                rangeQueryBuilder.gte(startTime.getTime());
                rangeQueryBuilder.lte(now.getTime());
            }
            queryBuilder.must(rangeQueryBuilder);

        } else {
            // For normal listing there is no default window; each bound is applied only when
            // given, so an open end means no limit on that side.
            if (StringUtils.isNotBlank(param.getOrderStartTime()) || StringUtils.isNotBlank(param.getOrderEndTime())) {
                RangeQueryBuilder rangeQueryBuilder = QueryBuilders
                        .rangeQuery("createTime");
                if (StringUtils.isNotBlank(param.getOrderStartTime())) {
                    DateTime dateTime = DateUtil.parse(param.getOrderStartTime(), "yyyy-MM-dd HH:mm:ss");
                    rangeQueryBuilder.gte(dateTime.getTime());
                }
                if (StringUtils.isNotBlank(param.getOrderEndTime())) {
                    DateTime dateTime = DateUtil.parse(param.getOrderEndTime(), "yyyy-MM-dd HH:mm:ss");
                    rangeQueryBuilder.lte(dateTime.getTime());
                }
                queryBuilder.must(rangeQueryBuilder);
            }
        }
        SearchRequest searchRequest = new SearchRequest(shopOrderIndex);
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        if (direction) {
            searchSourceBuilder.sort("createTime.keyword", SortOrder.ASC);
        } else {
            // 排序
            searchSourceBuilder.sort("createTime.keyword", SortOrder.DESC);
        }
        //设置分页
        if (Objects.isNull(param.getPageDto())) {
            // Without page info the first 20 hits are returned.
            searchSourceBuilder.size(20);
            searchSourceBuilder.from(0);

        } else {
            searchSourceBuilder.size(param.getPageDto().getPageSize());
            searchSourceBuilder.from(param.getPageDto().getOffset());
        }

        // A value_count aggregation is added, but the total returned comes from the hit count in
        // executeQueryAndDealResult.
        AggregationBuilder aggregationBuilder = AggregationBuilders.count("count").field("orderId.keyword");
        searchSourceBuilder.aggregation(aggregationBuilder);
        return executeQueryAndDealResult(searchRequest, searchSourceBuilder);
    }

    /**
     * Runs the search and returns the parsed hits with the total hit count, so callers can page
     * while knowing how many match. An I/O failure is logged and gives an empty list with a total
     * of 0, the same shape as no results.
     */
    private Pair<List<OrderEsModel>, Long> executeQueryAndDealResult(SearchRequest searchRequest, SearchSourceBuilder searchSourceBuilder) {
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = null;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (IOException e) {
            log.error("Search es failed, searchRequest={}", searchRequest, e);
        }
        List<OrderEsModel> orderList = new ArrayList<>();
        if (Objects.isNull(searchResponse)) {
            return new ImmutablePair<>(orderList, 0L);
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        //获取总数
        long totalHits = hits.getTotalHits();
        Stream.of(searchHits).forEach(searchHit -> {
            String sourceAsString = searchHit.getSourceAsString();
            OrderEsModel orderEsModel = JSON.parseObject(sourceAsString, OrderEsModel.class);
            orderList.add(orderEsModel);
        });
        return new ImmutablePair<>(orderList, totalHits);
    }

    /**
     * 根据id查询订单
     * @param orderId 订单id
     * @return 订单
     */
    public OrderEsModel getOneById(String orderId) {
        // Same lookup as queryOrderByOrderId but without the blank check: a blank id still runs a
        // search. Returns the first hit or null on no hit or a failed search.
        log.info("getOneById orderId:{}",orderId);
        BoolQueryBuilder queryBuilder = new BoolQueryBuilder();
        queryBuilder.must(QueryBuilders.termQuery("orderId.keyword", orderId));
        SearchRequest searchRequest = new SearchRequest(shopOrderIndex);
        searchRequest.types(TYPE);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse;
        try {
            searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
        } catch (IOException e) {
            log.error("Search es failed, searchRequest={}", searchRequest, e);
            searchResponse = null;
        }
        if (Objects.isNull(searchResponse)) {
            return null;
        }
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        if (searchHits != null && searchHits.length > 0) {
            return JSON.parseObject(searchHits[0].getSourceAsString(), OrderEsModel.class);
        }
        return null;
    }

}
