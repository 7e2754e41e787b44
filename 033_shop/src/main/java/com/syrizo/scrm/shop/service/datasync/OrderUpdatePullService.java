/*
 * Pulls shop orders changed within an update-time window from the WeChat shop order API and
 * refreshes the copies already stored in the database and the search index, then fetches and
 * upserts the after-sale records those orders reference. The pull loop inherited from
 * AbstractPullService drives the calls: it reads the start time, calls doPull page by page with
 * getPageSize, hands each PullResult to save, and records progress through saveUpdateTime. An
 * optional integer "status" in paramMap narrows the API query and also splits the Redis progress
 * field and the pull key, so each status keeps its own watermark.
 */
package com.syrizo.scrm.shop.service.datasync;

import cn.hutool.core.date.DateUtil;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopAfterSaleAPI;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopOrderAPI;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.AfterSaleDetail;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.AfterSaleOrderListItem;
import com.syrizo.scrm.order.dto.DeliveryInfoDto;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.OrderDetailDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.OrderItem;
import com.syrizo.scrm.order.dto.PayInfoDto;
import com.syrizo.scrm.order.dto.PriceInfoDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.aftersale.AfterSaleOrder;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.aftersale.AfterSaleProductInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.aftersale.DetailDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.aftersale.MerchantUploadInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.aftersale.RefundInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.AfterSaleBatchGetReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.OrderGetListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.AfterSaleBatchGetResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.OrderGetListResp;

import com.alibaba.fastjson.JSON;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.PullResult;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.shopdatasync.AbstractPullService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.entity.ShopOrderAftersale;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderAftersaleMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.shop.enums.WxShopAfterSaleReason;
import com.syrizo.scrm.shop.enums.WxShopAfterSaleStatus;
import com.syrizo.scrm.shop.enums.WxShopAfterSaleType;
import com.syrizo.scrm.shop.service.OrderEsService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each pull its own instance, so the paramMap-driven status filter of one
 * pull does not affect another running at the same time.
 */
@Component
@Scope("prototype")
public class OrderUpdatePullService extends AbstractPullService {

    private static final Logger log = LoggerFactory.getLogger(OrderUpdatePullService.class);

    @Resource
    private StringRedisTemplate stringRedisTemplate;
    @Autowired
    private AppletAccessTokenService appletAccessTokenService;
    @Resource
    private WxShopOrderAPI wxShopOrderAPI;
    @Resource
    private AppletInfoMapper appletInfoMapper;
    @Resource
    private ShopOrderMapper shopOrderMapper;
    @Resource
    private IdGen idGen;
    /**
     * 订单同步redis上次更新时间标记key
     */
    private static final String ORDER_LAST_UPDATE_TIME_KEY = "orderLastUpdateTime";
    @Resource
    private OrderEsService orderEsService;
    @Resource
    private WxShopAfterSaleAPI wxShopAfterSaleAPI;
    @Resource
    private ShopOrderAftersaleMapper shopOrderAftersaleMapper;

    /**
     * Builds the pull key from the status filter, for example "orderUpdate" with no status and
     * "orderUpdate:3" when status is 3, so pulls filtered by different statuses get separate keys.
     */
    @Override
    public String getKey() {
        String key = "orderUpdate";
        Integer status = (Integer)paramMap.get("status");
        if (Objects.nonNull(status)) {
            key += ":" + status;
        }
        return key;
    }

    /**
     * Reads the saved watermark from the Redis hash for this appId; when it is blank or absent the
     * pull starts at "1970-01-02 00:00:00", which in effect covers every order.
     */
    @Override
    public String getStartTime(String appId) {
        String value = (String) stringRedisTemplate.opsForHash().get(appId, getHashKey());
        return StringUtils.isNotBlank(value) ? value : "1970-01-02 00:00:00";
    }

    /**
     * Stored totals play no part in this pull: zero is always returned and saveTotalNum discards
     * its value, so only the update-time watermark tracks progress.
     */
    @Override
    public int getTotalNum(String appId) {
        return 0;
    }

    @Override
    public void saveTotalNum(String appId, int newTotalNum) {

    }

    /**
     * Writes to the same hash and field that getStartTime reads, so the next pull for this appId
     * and status resumes from updateTime.
     */
    @Override
    public void saveUpdateTime(String appId, String updateTime) {
        stringRedisTemplate.opsForHash().put(appId, getHashKey(), updateTime);
    }

    /**
     * Derives the Redis field name, for example "orderLastUpdateTime" or "orderLastUpdateTime:2"
     * for status 2; it must stay in step with both getStartTime and saveUpdateTime or progress is
     * lost.
     */
    private String getHashKey() {
        String hashKey = ORDER_LAST_UPDATE_TIME_KEY;
        if (MapUtils.isNotEmpty(paramMap)) {
            Integer status = (Integer)paramMap.get("status");
            if (Objects.nonNull(status)) {
                hashKey += ":" + status;
            }
        }
        return hashKey;
    }

    /**
     * Orders requested per page in each doPull call.
     */
    @Override
    public int getPageSize() {
        return 30;
    }

    /**
     * Fetches one page of orders whose update time lies between startTime and endTime, with a
     * fresh access token for the applet. The list goes into the result unchanged as OrderItem
     * objects, which save casts back; the API's total count becomes the result total.
     */
    @Override
    public PullResult doPull(String appId, String startTime, String endTime, int page, int pageSize) {
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        OrderGetListReq req = buildReq(page, pageSize, startTime, endTime);
        OrderGetListResp orderList = getOrderList(accessToken, req);
        log.info("根据updateTime同步小商店订单，req:{}，resp:{}", req, orderList.toString());
        // 组装同步结果
        PullResult pullResult = new PullResult();
        pullResult.setResultList(orderList.getOrders());
        pullResult.setTotalNum(orderList.getTotalNum().intValue());
        return pullResult;
    }

    /**
     * The status filter is set only when paramMap holds a non-null status, so without it the API
     * returns orders of every status in the window.
     */
    private OrderGetListReq buildReq(int page, int pageSize, String startTime, String endTime) {
        OrderGetListReq req = new OrderGetListReq();
        req.setPage(page);
        req.setPageSize(pageSize);
        if (MapUtils.isNotEmpty(paramMap)) {
            Integer status = (Integer)paramMap.get("status");
            if (Objects.nonNull(status)) {
                req.setStatus(status);
            }
        }
        req.setStartUpdateTime(startTime);
        req.setEndUpdateTime(endTime);
        return req;
    }

    /**
     * Makes up to three attempts; each failure lowers the count and is logged with the attempts
     * left. After the third failure a BusinessException is thrown, which ends this page's pull
     * rather than returning an empty page.
     */
    private OrderGetListResp getOrderList(String token, OrderGetListReq req) {
        int retry = 3;
        while (retry != 0) {
            try {
                return wxShopOrderAPI.orderGetList(token, req);
            } catch (Exception e) {
                retry--;
                log.error("同步订单数据，请求微信异常，剩余重试次数:{}", retry, e);
            }
        }
        log.error("同步订单数据，请求微信异常");
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
    }

    /**
     * The parent save runs first, then every order on the page is split into its order id and the
     * ids of any after-sale orders it lists. Orders without after-sale detail add only their order
     * id.
     */
    @Override
    protected void save(String appId, PullResult result) {
        super.save(appId, result);
        List<OrderItem> orderList = new ArrayList<>();
        List<Long> orderIds = new ArrayList<>();
        List<Long> afterSaleOrderIds = new ArrayList<>();
        for (Object item : result.getResultList()) {
            OrderItem orderItem = (OrderItem) item;
            orderList.add(orderItem);
            orderIds.add(orderItem.getOrderId());
            AfterSaleDetail afterSaleDetail = orderItem.getAfterSaleDetail();
            if (afterSaleDetail == null) {
                continue;
            }
            List<AfterSaleOrderListItem> afterSaleOrderList = afterSaleDetail.getAfterSaleOrderList();
            if (CollectionUtils.isNotEmpty(afterSaleOrderList)) {
                List<Long> collect = afterSaleOrderList.stream().map(AfterSaleOrderListItem::getAfterSaleOrderId).collect(Collectors.toList());
                afterSaleOrderIds.addAll(collect);
            }
        }
        // 检查db是否存在并更新
        checkExistInDbAndUpdate(orderList, orderIds, appId);
        // 检查es是否存在并更新
        checkExistInEsAndUpdate(orderList, appId);

        // 查询并更新小商店售后
        if (CollectionUtils.isNotEmpty(afterSaleOrderIds)) {
            // Skipped when no order on the page lists an after-sale order, so the batch after-sale
            // API is not called with an empty id list.
            handleAfterSale(afterSaleOrderIds, appId);
        }
    }

    /**
     * Fetches all collected after-sale orders in a single batch request with up to three attempts,
     * getting a new token each time. Once an attempt succeeds the loop breaks; if all three fail,
     * or the response is null, a BusinessException is thrown.
     */
    private void handleAfterSale(List<Long> afterSaleOrderIds, String appId) {
        AfterSaleBatchGetReq req = new AfterSaleBatchGetReq();
        req.setAfterSaleOrderIdList(afterSaleOrderIds);
        AfterSaleBatchGetResp afterSaleBatchGetResp = null;
        int retry = 3;
        while (retry != 0) {
            try {
                afterSaleBatchGetResp = wxShopAfterSaleAPI.batchGetAfterSaleOrder(appletAccessTokenService.getAccessToken(appId), req);
                break;
            } catch (Exception e) {
                retry--;
                log.error("同步订单售后数据，请求微信异常，剩余重试次数:{}", retry, e);
            }
        }
        if (afterSaleBatchGetResp != null) {
            handleAfterSaleResp(afterSaleBatchGetResp.getAfterSaleOrderList(), appId);
        } else {
            log.error("同步订单售后数据，请求微信异常");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }
    }

    /**
     * Upserts after-sale orders keyed by the string form of their after-sale order id. When the
     * applet has no record an exception is thrown, because corpId and bizId are needed for new
     * rows. The map is built first so existing rows can find their API record; when the same id
     * appears twice, the later entry wins in the map.
     */
    private void handleAfterSaleResp(List<AfterSaleOrder> afterSaleOrderList, String appId) {
        AppletInfo appletInfo = appletInfoMapper.getByAppId(appId);
        if (appletInfo == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "小商店不存在");
        }
        Map<String, AfterSaleOrder> afterSaleOrderMap = new HashMap<>();
        List<String> allAfterSaleOrderIds = new ArrayList<>();
        for (AfterSaleOrder afterSaleOrder : afterSaleOrderList) {
            allAfterSaleOrderIds.add(String.valueOf(afterSaleOrder.getOrderId()));
            afterSaleOrderMap.put(String.valueOf(afterSaleOrder.getOrderId()), afterSaleOrder);
        }
        List<ShopOrderAftersale> existsAfterSales = shopOrderAftersaleMapper.selectListByAfterSaleOrderIds(allAfterSaleOrderIds, appId);
        // No rows exist yet for this appId, so every fetched after-sale order is built and
        // inserted in one batch.
        if (CollectionUtils.isEmpty(existsAfterSales)) {
            // 无数据插入
            List<ShopOrderAftersale> list = build(afterSaleOrderList, appId, appletInfo.getCorpId(), appletInfo.getBizId());
            shopOrderAftersaleMapper.batchInsert(list);
        } else {
            // 有数据一部分插入另一部分更新
            List<String> existAfterSaleOrderIds = existsAfterSales.stream().map(ShopOrderAftersale::getAftersaleOrderId).collect(Collectors.toList());
            // Keeps only the API records whose id is not among the stored rows; those get
            // inserted, and the stored ones go on to updateAfterSale.
            List<AfterSaleOrder> insertList = afterSaleOrderList.stream().filter(a -> !existAfterSaleOrderIds.contains(String.valueOf(a.getOrderId()))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(insertList)) {
                List<ShopOrderAftersale> list = build(insertList, appId, appletInfo.getCorpId(), appletInfo.getBizId());
                shopOrderAftersaleMapper.batchInsert(list);
            }
            updateAfterSale(existsAfterSales, afterSaleOrderMap);
        }
    }

    /**
     * Rewrites a stored row only when its update time differs from the API's. The API gives
     * seconds and the row holds a Date, so seconds are multiplied by 1000: API 1700000000 matches
     * a stored 1700000000000 ms and that row is skipped. The update object carries the row's id
     * plus the mapped fields; num, bizId, corpId and appId are not set on it.
     */
    private void updateAfterSale(List<ShopOrderAftersale> existsAfterSale, Map<String, AfterSaleOrder> afterSaleOrderMap) {
        List<ShopOrderAftersale> updateList = new ArrayList<>();
        for (ShopOrderAftersale shopOrderAftersale : existsAfterSale) {
            AfterSaleOrder afterSaleOrder = afterSaleOrderMap.get(shopOrderAftersale.getAftersaleOrderId());
            if (afterSaleOrder != null) {
                if (shopOrderAftersale.getUpdateTime().getTime() != (afterSaleOrder.getUpdateTime() * 1000)) {
                    ShopOrderAftersale update = afterSaleOrderToShopOrderAfterSale(afterSaleOrder);
                    update.setId(shopOrderAftersale.getId());
                    updateList.add(update);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            shopOrderAftersaleMapper.batchUpdateById(updateList);
        }
    }


    /**
     * Maps the API after-sale order to a row. Status, reason and type text are turned into codes
     * through the enums, with -1 when no enum value matches. API timestamps are seconds and are
     * multiplied by 1000 for Date. Proof images and refund certificates are stored as JSON
     * strings, and the creator and updater are recorded as -1.
     */
    private ShopOrderAftersale afterSaleOrderToShopOrderAfterSale(AfterSaleOrder afterSaleOrder) {
        ShopOrderAftersale shopOrderAftersale = new ShopOrderAftersale();
        WxShopAfterSaleStatus statusByEnDesc = WxShopAfterSaleStatus.getByEnDesc(afterSaleOrder.getStatus());
        shopOrderAftersale.setStatus(statusByEnDesc != null ? statusByEnDesc.getStatus() : -1);
        AfterSaleProductInfo productInfo = afterSaleOrder.getProductInfo();
        shopOrderAftersale.setProductId(String.valueOf(productInfo.getProductId()));
        shopOrderAftersale.setSkuId(String.valueOf(productInfo.getSkuId()));
        shopOrderAftersale.setSkuCount(productInfo.getCount().intValue());
        DetailDto details = afterSaleOrder.getDetails();
        shopOrderAftersale.setProductNum(details.getNum().intValue());
        shopOrderAftersale.setDesc(details.getDesc());
        // A cancel time of 0 means not cancelled, so the field stays null instead of becoming the
        // 1970 epoch.
        if (details.getCancelTime() != 0) {
            shopOrderAftersale.setCancelTime(new Date(details.getCancelTime() * 1000));
        }
        shopOrderAftersale.setProveImgs(JSON.toJSONString(details.getProveImgs()));
        shopOrderAftersale.setTelNumber(details.getTelNumber());
        RefundInfo refundInfo = afterSaleOrder.getRefundInfo();
        shopOrderAftersale.setRefundAmount(refundInfo.getAmount());
        MerchantUploadInfo merchantUploadInfo = afterSaleOrder.getMerchantUploadInfo();
        shopOrderAftersale.setRejectReason(merchantUploadInfo.getRejectReason());
        shopOrderAftersale.setRefundCertificates(JSON.toJSONString(merchantUploadInfo.getRefundCertifycates()));
        WxShopAfterSaleReason wxShopAfterSaleReason = WxShopAfterSaleReason.getByEnReason(afterSaleOrder.getReason());
        shopOrderAftersale.setReason(wxShopAfterSaleReason != null ? wxShopAfterSaleReason.getType() : -1);
        WxShopAfterSaleType wxShopAfterSaleType = WxShopAfterSaleType.getByEnDesc(afterSaleOrder.getType());
        shopOrderAftersale.setType(wxShopAfterSaleType != null ? wxShopAfterSaleType.getType() : -1);
        shopOrderAftersale.setCreateTime(new Date(afterSaleOrder.getCreateTime() * 1000));
        shopOrderAftersale.setUpdateTime(new Date(afterSaleOrder.getUpdateTime() * 1000));
        shopOrderAftersale.setCreateBy(-1L);
        shopOrderAftersale.setUpdateBy(-1L);
        return shopOrderAftersale;
    }


    /**
     * Builds insert rows: adds to the mapped fields a fresh number from idGen, the applet's bizId
     * and corpId, the appId, both order ids as strings, and isDeleted 0.
     */
    private List<ShopOrderAftersale> build(List<AfterSaleOrder> afterSaleOrderList, String appId, String corpId, Long bizId) {
        List<ShopOrderAftersale> list = new ArrayList<>();
        for (AfterSaleOrder afterSaleOrder : afterSaleOrderList) {
            ShopOrderAftersale shopOrderAftersale = afterSaleOrderToShopOrderAfterSale(afterSaleOrder);
            shopOrderAftersale.setNum(idGen.getNum());
            shopOrderAftersale.setBizId(bizId);
            shopOrderAftersale.setCorpId(corpId);
            shopOrderAftersale.setAppId(appId);
            shopOrderAftersale.setOriginalOrderId(String.valueOf(afterSaleOrder.getOriginalOrderId()));
            shopOrderAftersale.setAftersaleOrderId(String.valueOf(afterSaleOrder.getOrderId()));
            shopOrderAftersale.setIsDeleted(0);
            list.add(shopOrderAftersale);
        }
        return list;
    }


    /**
     * Asks the index which of the page's orders it already holds and sends an update only for
     * those; the filter turns each numeric order id into a string to compare with the index ids.
     * Orders missing from the index are left alone.
     */
    private void checkExistInEsAndUpdate(List<OrderItem> orderList, String appId) {
        Set<OrderEsModel> orderEsModels = orderEsService.existsOrderIds(orderList);
        Set<String> existOrderIds = orderEsModels.stream().map(OrderEsModel::getOrderId).collect(Collectors.toSet());
        // 已存在的更新
        List<OrderItem> insertOrderItemList = orderList.stream().filter(o -> existOrderIds.contains(String.valueOf(o.getOrderId()))).collect(Collectors.toList());
        // Returns early so no batch update is sent when none of the page's orders are in the
        // index.
        if (CollectionUtils.isEmpty(insertOrderItemList)) {
            return;
        }
        orderEsService.batchUpdateByOrderId(insertOrderItemList, appId);
    }

    /**
     * Looks up the applet to get its bizId, then finds which of the page's order ids already exist
     * under that bizId. Ids are compared as Long here, unlike the string comparisons used for the
     * index and the after-sale rows.
     */
    private void checkExistInDbAndUpdate(List<OrderItem> orderList, List<Long> orderIds, String appId) {
        AppletInfo appletInfo = appletInfoMapper.getByAppId(appId);
        if (appletInfo == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "小商店不存在");
        }
        Set<Long> existOrderIds = shopOrderMapper.existsOrderIds(appletInfo.getBizId(), orderIds);
        // 已存在的更新
        List<OrderItem> updateOrderItemList = orderList.stream().filter(o -> existOrderIds.contains(o.getOrderId())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(updateOrderItemList)) {
            return;
        }
        handleSyncOrder(updateOrderItemList);
    }

    /**
     * Turns each existing order into a ShopOrder holding its status, payment, price, buyer, note,
     * delivery and coupon fields, then writes them all in one batch update matched by order id.
     * All time strings are parsed with the pattern "yyyy-MM-dd HH:mm:ss".
     */
    private void handleSyncOrder(List<OrderItem> insertOrderItemList) {
        List<ShopOrder> shopOrderList = new ArrayList<>();
        for (OrderItem orderItem : insertOrderItemList) {
            ShopOrder shopOrder = new ShopOrder();
            shopOrder.setOrderId(String.valueOf(orderItem.getOrderId()));
            shopOrder.setStatus(orderItem.getStatus());
            OrderDetailDto orderDetail = orderItem.getOrderDetail();
            PayInfoDto payInfo = orderDetail.getPayInfo();
            // 支付方式、预支付单号、预支付时间、微信订单号、实际支付时间
            shopOrder.setPayMethod(payInfo.getPayMethod());
            shopOrder.setPrepayId(payInfo.getPrepayId());
            // Prepay time and pay time are parsed only when present, since an order may not yet be
            // paid.
            if (payInfo.getPrepayTime() != null) {
                shopOrder.setPrepayTime(DateUtil.parse(payInfo.getPrepayTime(), "yyyy-MM-dd HH:mm:ss"));
            }
            shopOrder.setTransactionId(payInfo.getTransactionId());
            if (payInfo.getPayTime() != null) {
                shopOrder.setPayTime(DateUtil.parse(payInfo.getPayTime(), "yyyy-MM-dd HH:mm:ss"));
            }
            PriceInfoDto priceInfo = orderDetail.getPriceInfo();
            // 价格信息
            shopOrder.setProductPrice(priceInfo.getProductPrice());
            shopOrder.setOrderPrice(priceInfo.getOrderPrice());
            shopOrder.setFreight(priceInfo.getFreight());
            shopOrder.setIsDiscounted(priceInfo.getIsDiscounted());
            shopOrder.setDiscountedPrice(priceInfo.getDiscountedPrice());
            shopOrder.setChangeDownPrice(priceInfo.getChangeDownPrice());
            shopOrder.setOpenId(orderItem.getOpenId());
            ExtInfo extInfo = orderItem.getExtInfo();
            // Notes come from the optional ext info; without it both note fields stay null.
            if (extInfo != null) {
                shopOrder.setCustomerNotes(extInfo.getCustomerNotes());
                shopOrder.setMerchantNotes(extInfo.getMerchantNotes());
            }
            DeliveryInfoDto deliveryInfoDto = orderDetail.getDeliveryInfoDto();
            // The address is pulled out only when delivery info exists; the delivery info itself
            // is serialized on the next line either way.
            if (deliveryInfoDto != null) {
                shopOrder.setAddressinfo(JSON.toJSONString(deliveryInfoDto.getAddressInfo()));
            }
            shopOrder.setDeliveryInfo(JSON.toJSONString(deliveryInfoDto));
            shopOrder.setCouponCodeInfo(JSON.toJSONString(orderDetail.getCouponCodeInfo()));
            shopOrder.setCreateTime(DateUtil.parse(orderItem.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
            shopOrder.setUpdateTime(DateUtil.parse(orderItem.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
            // Updates from the sync are recorded with updater -1, the same marker used for
            // after-sale rows.
            shopOrder.setUpdateBy(-1L);
            shopOrder.setIsDeleted(0);
            shopOrderList.add(shopOrder);
        }
        shopOrderMapper.batchUpdate(shopOrderList);
    }
}
