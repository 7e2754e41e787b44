/*
 * Pulls orders created within a time window from the WeChat shop order API, page by page, and
 * stores the new ones in the database and the order search index. An optional integer "status" in
 * paramMap narrows the request and also gives this filter its own task key and its own Redis
 * cursor. doPull fetches one page with up to three attempts. save calls super.save first, then
 * writes the latest creation time minus one second as the next start time. It then inserts the
 * orders that are not yet stored and queues each order's coupon ids in a Redis hash.
 */
package com.syrizo.scrm.shop.service.datasync;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopOrderAPI;
import com.syrizo.scrm.order.dto.CouponInfoDto;
import com.syrizo.scrm.order.dto.DeliveryInfoDto;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.OrderDetailDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.OrderItem;
import com.syrizo.scrm.order.dto.PayInfoDto;
import com.syrizo.scrm.order.dto.PriceInfoDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.OrderGetListReq;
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
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.shop.service.OrderEsService;

import java.util.ArrayList;
import java.util.List;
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
 * 同步创建的订单
 */
@Component
@Scope("prototype")
public class OrderCreatePullService extends AbstractPullService {
    private static final Logger log = LoggerFactory.getLogger(OrderCreatePullService.class);
    /**
     * Used for the per-app cursor hash and the coupon queue hash.
     */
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
    private static final String ORDER_CREATE_LAST_CREATE_TIME_KEY = "orderCreateLastCreateTime";

    @Resource
    private OrderEsService orderEsService;

    @Override
    public String getKey() {
        String key = "orderCreate";
        // The "status" entry must be an Integer or the cast throws; for status 20 the key is
        // "orderCreate:20".
        Integer status = (Integer)paramMap.get("status");
        if (Objects.nonNull(status)) {
            key = key + ":" + status;
        }
        return key;
    }

    @Override
    public String getStartTime(String appId) {
        // The cursor lives in a Redis hash named by the appId. A missing or blank field falls back
        // to 1970-01-02 00:00:00, so the first pull spans all history.
        String value = (String)stringRedisTemplate.opsForHash().get(appId, getHashKey());
        return StringUtils.isNotBlank(value) ? value : "1970-01-02 00:00:00";
    }

    @Override
    public int getTotalNum(String appId) {
        // No total is kept here: this returns 0 and saveTotalNum stores nothing.
        return 0;
    }

    @Override
    public void saveTotalNum(String appId, int newTotalNum) {
    }

    /**
     * For status 20 the field is "orderCreateLastCreateTime:20", so pulls filtered by different
     * statuses advance separate cursors.
     */
    private String getHashKey() {
        String hashKey = ORDER_CREATE_LAST_CREATE_TIME_KEY;
        if (MapUtils.isNotEmpty(paramMap)) {
            Integer status = (Integer)paramMap.get("status");
            if (Objects.nonNull(status)) {
                hashKey = hashKey + ":" + status;
            }
        }
        return hashKey;
    }

    @Override
    public int getPageSize() {
        return 30;
    }

    @Override
    public PullResult doPull(String appId, String startTime, String endTime, int page, int pageSize) {
        // 查询小商店访问令牌
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        OrderGetListReq req = buildReq(page, pageSize, startTime, endTime);
        // getOrderList either returns a response or throws after three failed calls, so orderList
        // is taken as non-null below.
        OrderGetListResp orderList = getOrderList(accessToken, req);
        log.info("根据createTime同步小商店订单，startTime:{}，endTime:{}，req:{}，resp:{}", startTime, endTime, req, orderList.toString());
        PullResult pullResult = new PullResult();
        pullResult.setResultList(orderList.getOrders());
        // The response total is cut to int for PullResult.
        pullResult.setTotalNum(orderList.getTotalNum().intValue());
        return pullResult;
    }

    /**
     * The window is applied to creation time, and status is only sent when paramMap supplies one.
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
        req.setStartCreateTime(startTime);
        req.setEndCreateTime(endTime);
        return req;
    }

    /**
     * Only a thrown exception counts as failure; a response returned normally ends the loop at
     * once. There is no delay between attempts.
     */
    private OrderGetListResp getOrderList(String token, OrderGetListReq req) {
        OrderGetListResp orderGetListResp = null;
        int retry = 3;
        while (true) {
            if (retry == 0) {
                break;
            }
            try {
                orderGetListResp = wxShopOrderAPI.orderGetList(token, req);
                break;
            } catch (Exception e) {
                retry--;
                log.error("同步订单数据，请求微信异常，剩余重试次数:{}", retry, e);
            }
        }
        // A success leaves retry at 1 or more. Three failures take it from 3 to 0, breaking the
        // loop and landing here.
        if (retry == 0) {
            log.error("同步订单数据，请求微信异常");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }
        return orderGetListResp;
    }

    @Override
    protected void save(String appId, PullResult result) {
        super.save(appId, result);
        List<OrderItem> orderList = new ArrayList<>();
        List<Long> orderIds = new ArrayList<>();
        DateTime lastCreateTime = null;
        // Gathers the page's orders and ids and keeps the latest creation time seen.
        for (Object item : result.getResultList()) {
            OrderItem orderItem = (OrderItem)item;
            orderList.add(orderItem);
            orderIds.add(orderItem.getOrderId());
            DateTime createTime = DateUtil.parse(orderItem.getCreateTime(), "yyyy-MM-dd HH:mm:ss");
            // Keeps only a strictly later time. For 10:00:05, 10:00:03, 10:00:07 the result is
            // 10:00:07, and the stored cursor becomes 10:00:06.
            if (null != lastCreateTime && createTime.getTime() <= lastCreateTime.getTime()) {
                continue;
            }
            lastCreateTime = createTime;
        }
        // 下一次从最后一条记录的前一秒开始
        lastCreateTime = DateUtil.offsetSecond(lastCreateTime, -1);
        // The one-second overlap makes the next window re-read boundary orders; the existence
        // checks below skip those already stored. The cursor is written before the inserts run, so
        // it has already moved if they throw.
        stringRedisTemplate.opsForHash().put(appId, getHashKey(), DateUtil.format(lastCreateTime, "yyyy-MM-dd HH:mm:ss"));
        // 检查是否已经存在，若不存在则插入
        checkExistInDbAndInsert(orderList, orderIds, appId);
        // 推送到ES
        checkExistInEsAndInsert(orderList, appId);
    }

    /**
     * 检查ES中是否已经存在，若不存在则插入
     * @param orderList
     * @param appId
     */
    private void checkExistInEsAndInsert(List<OrderItem> orderList, String appId) {
        // Asks the index which of these orders it already holds.
        Set<OrderEsModel> orderEsModels = orderEsService.existsOrderIds(orderList);
        List<OrderItem> insertOrderItemList;
        if (CollectionUtils.isNotEmpty(orderEsModels)) {
            Set<String> existOrderIds = orderEsModels.stream().map(OrderEsModel::getOrderId).collect(Collectors.toSet());
            // Index order ids are strings, so each numeric order id goes through String.valueOf
            // before the lookup.
            insertOrderItemList = orderList.stream().filter(o -> !existOrderIds.contains(String.valueOf(o.getOrderId()))).collect(Collectors.toList());
        } else {
            // A null or empty result from the index means every order on the page is sent.
            insertOrderItemList = orderList;
        }
        // Called even when the filtered list is empty.
        orderEsService.batchInsertOrders(insertOrderItemList, appId);
    }

    /**
     * 检查数据库是否已经存在，若不存在则插入
     * @param orderList
     * @param orderIds
     * @param appId
     */
    private void checkExistInDbAndInsert(List<OrderItem> orderList, List<Long> orderIds, String appId) {
        // The applet record supplies the bizId that scopes the duplicate check and the corpId
        // copied onto each order.
        AppletInfo appletInfo = appletInfoMapper.getByAppId(appId);
        if (appletInfo == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "小商店不存在");
        }
        // Existing ids are looked up within this bizId only, and compared as Long against each
        // item's order id.
        Set<Long> existOrderIds = shopOrderMapper.existsOrderIds(appletInfo.getBizId(), orderIds);
        List<OrderItem> insertOrderItemList = orderList.stream().filter(o -> !existOrderIds.contains(o.getOrderId())).collect(Collectors.toList());
        // Nothing is written when every order on the page is already stored.
        if (CollectionUtils.isEmpty(insertOrderItemList)) {
            return;
        }
        handleSyncOrder(insertOrderItemList, appletInfo.getBizId(), appletInfo.getCorpId(), appId);
    }

    /**
     * Builds one ShopOrder per new item and inserts them all in one batch at the end. While
     * looping, it queues each order's coupon ids.
     */
    private void handleSyncOrder(List<OrderItem> insertOrderItemList, Long bizId,
        String corpId, String appId) {
        List<ShopOrder> shopOrderList = new ArrayList<>();
        for (OrderItem orderItem : insertOrderItemList) {
            ShopOrder shopOrder = new ShopOrder();
            // The internal number comes from idGen, separate from the shop's own orderId.
            shopOrder.setNum(idGen.getNum());
            shopOrder.setBizId(bizId);
            shopOrder.setCorpId(corpId);
            shopOrder.setAppId(appId);
            shopOrder.setOrderId(String.valueOf(orderItem.getOrderId()));
            // outOrderId is always set to "0" for synced orders.
            shopOrder.setOutOrderId("0");
            shopOrder.setStatus(orderItem.getStatus());
            OrderDetailDto orderDetail = orderItem.getOrderDetail();
            // 订单支付信息
            PayInfoDto payInfo = orderDetail.getPayInfo();
            shopOrder.setPayMethod(payInfo.getPayMethod());
            shopOrder.setPrepayId(payInfo.getPrepayId());
            shopOrder.setTransactionId(payInfo.getTransactionId());
            // payTime may be absent and is only parsed when present; prepayTime below is parsed
            // unconditionally.
            if (payInfo.getPayTime() != null) {
                shopOrder.setPayTime(DateUtil.parse(payInfo.getPayTime(), "yyyy-MM-dd HH:mm:ss"));
            }
            shopOrder.setPrepayTime(DateUtil.parse(payInfo.getPrepayTime(), "yyyy-MM-dd HH:mm:ss"));

            // 订单金额信息
            PriceInfoDto priceInfo = orderDetail.getPriceInfo();
            shopOrder.setProductPrice(priceInfo.getProductPrice());
            shopOrder.setOrderPrice(priceInfo.getOrderPrice());
            shopOrder.setFreight(priceInfo.getFreight());
            shopOrder.setIsDiscounted(priceInfo.getIsDiscounted());
            shopOrder.setDiscountedPrice(priceInfo.getDiscountedPrice());
            shopOrder.setChangeDownPrice(priceInfo.getChangeDownPrice());

            shopOrder.setOpenId(orderItem.getOpenId());

            ExtInfo extInfo = orderItem.getExtInfo();
            if (extInfo != null) {
                shopOrder.setCustomerNotes(extInfo.getCustomerNotes());
                shopOrder.setMerchantNotes(extInfo.getMerchantNotes());
            }

            DeliveryInfoDto deliveryInfoDto = orderDetail.getDeliveryInfoDto();
            // The address is only extracted when delivery info exists, while the whole delivery
            // object is serialized either way.
            if (deliveryInfoDto != null) {
                shopOrder.setAddressinfo(JSON.toJSONString(deliveryInfoDto.getAddressInfo()));
            }
            shopOrder.setDeliveryInfo(JSON.toJSONString(deliveryInfoDto));

            shopOrder.setCouponCodeInfo(JSON.toJSONString(orderDetail.getCouponCodeInfo()));

            // Synced rows carry -1 as creator and updater instead of a user id.
            shopOrder.setCreateBy(-1L);
            shopOrder.setUpdateBy(-1L);
            // Row timestamps come from the order itself, not from the time of syncing.
            shopOrder.setCreateTime(DateUtil.parse(orderItem.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
            shopOrder.setUpdateTime(DateUtil.parse(orderItem.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
            shopOrder.setIsDeleted(0);

            shopOrderList.add(shopOrder);


            // 放入同步优惠券队列
            CouponInfoDto couponInfo = orderDetail.getCouponInfo();
            if (couponInfo != null) {
                for (String couponId : couponInfo.getCouponId()) {
                    // Field and value are both the coupon id, so a coupon used by several orders
                    // appears once in the app's waiting hash.
                    stringRedisTemplate.opsForHash().put("shop:waitSyncCouponIds:" + appId, String.valueOf(couponId), String.valueOf(couponId));
                }
            }
        }
        // A single batch insert covers every new order on the page.
        shopOrderMapper.batchInsert(shopOrderList);
    }
}
