/*
 * Pages through the WeChat shop fund order-flow list for an app and inserts the flow records that
 * are not stored yet. As a subclass of AbstractPullService it supplies the pull key, a page size
 * of 50, and a running total count. That count is kept in a Redis hash named by the app id. doPull
 * fetches one page and stamps the pull time in the same hash. save hands the page to the base
 * class, then inserts only the orders whose ids are not yet in the DB for that app.
 */
package com.syrizo.scrm.shop.service.datasync;

import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopFundAPI;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.fund.OrderFlowDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.FundGetOrderFlowListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.FundGetOrderFlowListResp;

import com.google.common.collect.Lists;
import com.syrizo.scrm.applet.dto.PullResult;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.shopdatasync.AbstractPullService;
import com.syrizo.scrm.dal.shop.entity.ShopOrderFlow;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderFlowMapper;
import com.syrizo.scrm.shop.enums.OrderFlowStatus;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class FundFlowPullService extends AbstractPullService {

    private static final Logger log = LoggerFactory.getLogger(FundFlowPullService.class);

    /**
     * Both constants are field names inside the per-app Redis hash, whose key is the bare app id.
     */
    private static final String ORDER_FLOW_TOTAL_NUM_KEY = "orderFlowCreateTotalNum";

    private static final String ORDER_FLOW_LAST_TIME_KEY = "orderFlowLastTimeKey";

    @Autowired
    WxShopFundAPI wxShopFundAPI;

    @Autowired
    AppletAccessTokenService appletAccessTokenService;

    @Resource
    StringRedisTemplate stringRedisTemplate;

    @Autowired
    private ShopOrderFlowMapper orderFlowMapper;

    @Override
    public String getKey() {
        return "orderFlowCreate";
    }

    @Override
    public String getStartTime(String appId) {
        // Returns no start time; the time arguments are not used when the request is built.
        return null;
    }

    @Override
    public int getTotalNum(String appId) {
        String value = (String)stringRedisTemplate.opsForHash().get(appId, ORDER_FLOW_TOTAL_NUM_KEY);
        // A missing or blank field reads as 0; a non-numeric value throws NumberFormatException.
        return StringUtils.isNotBlank(value) ? Integer.valueOf(value) : 0;
    }

    @Override
    public void saveTotalNum(String appId, int newTotalNum) {
        stringRedisTemplate.opsForHash().put(appId, ORDER_FLOW_TOTAL_NUM_KEY, String.valueOf(newTotalNum));
    }

    @Override
    public int getPageSize() {
        return 50;
    }

    @Override
    public PullResult doPull(String appId, String startTime, String endTime, int page, int pageSize) {
        String accessToken = appletAccessTokenService.getAccessToken(appId);
        FundGetOrderFlowListReq req = buildReq(page,pageSize);
        // The request carries only the page number and page size; the startTime and endTime
        // arguments are ignored.
        FundGetOrderFlowListResp fundGetOrderFlowListResp = wxShopFundAPI.getOrderFlowList(accessToken, req);
        PullResult pullResult = new PullResult();
        pullResult.setResultList(fundGetOrderFlowListResp.getOrderFlow());
        // The total reported by the remote side is narrowed to int for the result.
        pullResult.setTotalNum(fundGetOrderFlowListResp.getTotalNum().intValue());
        // The pull time is stored only after the API call returns, in epoch milliseconds, so a
        // call that throws leaves the previous value in place.
        saveLastPullTime(appId);
        return pullResult;
    }

    private void saveLastPullTime(String appId) {
        stringRedisTemplate.opsForHash().put(appId,ORDER_FLOW_LAST_TIME_KEY,String.valueOf(System.currentTimeMillis()));
    }

    public Long getLastPullTime(String appId){
        String lastPullTime = (String) stringRedisTemplate.opsForHash().get(appId, ORDER_FLOW_LAST_TIME_KEY);
        // Returns null when the app has never been pulled.
        return lastPullTime == null ? null : Long.valueOf(lastPullTime);
    }

    private FundGetOrderFlowListReq buildReq(int page, int pageSize) {
        FundGetOrderFlowListReq req = new FundGetOrderFlowListReq();
        req.setPageNum(page);
        req.setPageSize(pageSize);
        return req;
    }

    @Override
    protected void save(String appId, PullResult result) {
        // The base class save runs first, and only then are the page's new orders inserted.
        super.save(appId,result);
        List<Long> orderIds = Lists.newArrayList();
        List<OrderFlowDto> orderFlowDtos = Lists.newArrayList();
        // Each result item is cast to OrderFlowDto, so an item of any other type throws
        // ClassCastException.
        for(Object item : result.getResultList()) {
          OrderFlowDto dto = (OrderFlowDto) item;
          orderIds.add(dto.getOrderId());
          orderFlowDtos.add(dto);
        }
        checkExistInDbAndInsert(appId,orderIds,orderFlowDtos);
    }

    private List<OrderFlowDto> checkExistInDbAndInsert(String appId, List<Long> orderIds, List<OrderFlowDto> orderFlowDtos) {
        //判断订单是否存在
        Set<Long> existsOrderIds = orderFlowMapper.existsOrderIds(appId,orderIds);
        //过滤, 不存在的订单
        List<OrderFlowDto> newOrderFlowList = orderFlowDtos.stream().filter(a -> !existsOrderIds.contains(a.getOrderId())).collect(Collectors.toList());
        //有新订单则插入
        if(CollectionUtils.isNotEmpty(newOrderFlowList)){
            List<ShopOrderFlow> list = convertToShopOrderFlow(appId,newOrderFlowList);
            orderFlowMapper.batchInsert(list);
        }
        return newOrderFlowList;
    }

    private List<ShopOrderFlow> convertToShopOrderFlow(String appId, List<OrderFlowDto> spuItemDtos) {
        List<ShopOrderFlow> list = Lists.newArrayList();
        for(OrderFlowDto dto : spuItemDtos){
            ShopOrderFlow item = new ShopOrderFlow();
            item.setCreateBy(-1L);
            item.setCreateTime(new Date());
            item.setOrderId(String.valueOf(dto.getOrderId()));
            item.setAppId(appId);
            item.setUpdateBy(-1L);
            item.setIsDeleted(0);
            item.setOrderPrice(dto.getOrderPrice());
            // The remote order time is in seconds and is multiplied by 1000L to get milliseconds
            // in a long, so 1500 becomes 1,500,000 ms.
            item.setOrderTime(new Date(dto.getOrderTime()*1000L));
            item.setServiceFee(dto.getServiceFee());
            item.setDiscountFee(dto.getDiscountFee());
            item.setHandlingFee(dto.getHandlingFee());
            item.setPrice(dto.getPrice());
            item.setRefundFee(dto.getRefundFee());
            item.setRefundingType(dto.getRefundingType());
            // A settled time of zero or less is stored as null; a positive value is converted from
            // seconds to milliseconds like the order time.
            item.setSettledTime(dto.getSettledTime() <= 0L ? null : new Date(dto.getSettledTime()*1000L));
            // The remote status is converted through OrderFlowStatus to the status code that is
            // stored.
            item.setStatus(OrderFlowStatus.valueOf(dto.getStatus()).getStatus());
            item.setUpdateBy(-1L);
            list.add(item);
        }
        return list;
    }
}
