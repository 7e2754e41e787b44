/*
 * Refreshes stored order fund flows from the remote shop fund API, one applet at a time. doRun
 * reads every authorized shop appId and hands each one to the shared mixed-task pool. There, run
 * pages through the stored flows from the last 90 days whose status is in the pending-settled set.
 * For each flow, collectNeedUpdate fetches the remote record and buildOrderFlow maps it onto a new
 * entity that keeps the stored row id. isEquals then decides whether that entity joins the page's
 * batch update.
 */
package com.syrizo.scrm.shop.service.datasync.updateService;

import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopFundAPI;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.fund.OrderFlowDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.FundGetOrderFlowReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.FundGetOrderFlowResp;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.common.utils.ThreadTools;
import com.syrizo.scrm.dal.shop.entity.ShopOrderFlow;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderFlowMapper;
import com.syrizo.scrm.shop.enums.OrderFlowStatus;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FundFlowUpdateService {
    private static final Logger log = LoggerFactory.getLogger(FundFlowUpdateService.class);

    @Autowired
    private ShopOrderFlowMapper shopOrderFlowMapper;
    @Autowired
    private AppletAccessTokenService accessTokenService;
    @Autowired
    private WxShopFundAPI fundAPI;
    @Autowired
    private AppletInfoMapper appletInfoMapper;

    /**
     * Holds only the pending-settled status, so flows in any other status are never queried again
     * by this job.
     */
    private Set<Integer> needUpdateStatusList = Sets.newHashSet(OrderFlowStatus.ORDER_FLOW_STATUS_TRANSACTION_PENDING_SETTLED.getStatus());

    /**
     * Returns the field itself rather than a copy, so a caller that changes the set changes what
     * later runs query.
     */
    public Set<Integer> getNeedUpdateStatus() {
        return needUpdateStatusList;
    }

    /**
     * Submits one task per appId and returns without waiting for them. An exception in one app's
     * run is caught and logged inside its own task, so the other apps still proceed.
     */
    public void doRun() {
        List<String> appIds = appletInfoMapper.queryAllAuthShopAppId();
        if (CollectionUtils.isNotEmpty(appIds)) {
            for (String appId : appIds) {
                ThreadTools.getMixTaskThreadPool().submit(() -> {
                    try {
                        this.run(appId);
                    } catch (Exception e) {
                        log.info("run with error", e);
                    }
                });
            }
        }
    }

    /**
     * Pages by offset, 40 rows at a time, and stops at the first page shorter than 40. For 95
     * matching rows it reads 40, 40 and 15, then stops; for exactly 80 it makes a third query that
     * returns nothing.
     */
    public void run(String appId) {
        Date fromDate = DateUtils.addDays(new Date(), -90);
        AtomicInteger count = new AtomicInteger(0);
        AtomicInteger updateCount = new AtomicInteger(0);
        int start = 0;
        int pageSize = 40;
        boolean ifContinue = false;

        do {

            List<ShopOrderFlow> orderFlows = shopOrderFlowMapper.queryNotFinishedWithStatus(appId, fromDate, getNeedUpdateStatus(), start, pageSize);
            if (CollectionUtils.isNotEmpty(orderFlows)) {
                count.getAndAdd(orderFlows.size());
                // The token is fetched once per non-empty page and shared by every API call on
                // that page.
                String accessToken = accessTokenService.getAccessToken(appId);
                List<ShopOrderFlow> needUpdateOrderFlows = Lists.newArrayList();
                for (ShopOrderFlow orderFlow : orderFlows) {
                    collectNeedUpdate(appId, accessToken, needUpdateOrderFlows, orderFlow);
                }

                if (CollectionUtils.isNotEmpty(needUpdateOrderFlows)) {
                    updateCount.getAndAdd(needUpdateOrderFlows.size());
                    shopOrderFlowMapper.batchUpdate(needUpdateOrderFlows);
                }
            }


            if (CollectionUtils.isNotEmpty(orderFlows) && orderFlows.size() == pageSize) {
                ifContinue = true;
                start = start + pageSize;
            } else {
                ifContinue = false;
            }
        } while (ifContinue);

        log.info("finish renew orderFlow with appId={}, total check size={}, update size={}", appId, count.get(), updateCount.get());
    }

    /**
     * Tries the fetch up to three times. Any exception, including one thrown while mapping the
     * response, is logged and triggers another attempt. A successful pass breaks out whether or
     * not the flow changed. After three failures the flow is left out of the batch.
     */
    private void collectNeedUpdate(String appId, String accessToken, List<ShopOrderFlow> needUpdateOrderFlows, ShopOrderFlow orderFlow) {
        FundGetOrderFlowReq req = new FundGetOrderFlowReq();
        // The stored order id is a string; a non-numeric value throws NumberFormatException here,
        // outside the retry loop, and ends this app's run.
        req.setOrderId(Long.valueOf(orderFlow.getOrderId()));

        for (int i = 0; i < 3; i++) {
            try {
                FundGetOrderFlowResp orderFlowResp = fundAPI.getOrderFlow(accessToken, req);
                OrderFlowDto dto = orderFlowResp.getOrderFlow();
                ShopOrderFlow shopOrderFlow = buildOrderFlow(appId, dto, orderFlow);
                if (!isEquals(orderFlow, shopOrderFlow)) {
                    needUpdateOrderFlows.add(shopOrderFlow);
                }
                break;
            } catch (Exception e) {
                log.error("getOrderFlow error, req={}", req, e);
            }
        }
    }

    /**
     * Remote times are in seconds and are multiplied by 1000 for Date, so 60 becomes 60,000 ms. A
     * settled time of zero or less maps to null, while the order time is converted
     * unconditionally. The id comes from the stored row, so the batch update targets that row.
     */
    private ShopOrderFlow buildOrderFlow(String appId, OrderFlowDto dto, ShopOrderFlow oldFlow) {
        ShopOrderFlow newOrderFlow = new ShopOrderFlow();
        newOrderFlow.setStatus(OrderFlowStatus.getByName(dto.getStatus()).getStatus());
        newOrderFlow.setSettledTime(dto.getSettledTime() > 0 ? new Date(dto.getSettledTime() * 1000) : null);
        newOrderFlow.setRefundingType(dto.getRefundingType());
        newOrderFlow.setServiceFee(dto.getServiceFee());
        newOrderFlow.setOrderTime(new Date(dto.getOrderTime() * 1000));
        newOrderFlow.setOrderPrice(dto.getOrderPrice());
        newOrderFlow.setPrice(dto.getPrice());
        newOrderFlow.setOrderId(String.valueOf(dto.getOrderId()));
        newOrderFlow.setRefundFee(dto.getRefundFee());
        newOrderFlow.setHandlingFee(dto.getHandlingFee());
        newOrderFlow.setDiscountFee(dto.getDiscountFee());
        newOrderFlow.setAppId(appId);
        newOrderFlow.setId(oldFlow.getId());
        return newOrderFlow;
    }

    /**
     * Compares ten fields and returns false at the first difference; Objects.equals treats two
     * nulls as equal. Id, appId and orderId are not compared.
     */
    private boolean isEquals(ShopOrderFlow oldItem, ShopOrderFlow newItem) {
        if (!Objects.equals(oldItem.getDiscountFee(), newItem.getDiscountFee())) {
            return false;
        }
        if (!Objects.equals(oldItem.getHandlingFee(), newItem.getHandlingFee())) {
            return false;
        }
        if (!Objects.equals(oldItem.getRefundFee(), newItem.getRefundFee())) {
            return false;
        }
        if (!Objects.equals(oldItem.getPrice(), newItem.getPrice())) {
            return false;
        }
        if (!Objects.equals(oldItem.getOrderPrice(), newItem.getOrderPrice())) {
            return false;
        }
        if (!Objects.equals(oldItem.getOrderTime(), newItem.getOrderTime())) {
            return false;
        }
        if (!Objects.equals(oldItem.getServiceFee(), newItem.getServiceFee())) {
            return false;
        }
        if (!Objects.equals(oldItem.getRefundingType(), newItem.getRefundingType())) {
            return false;
        }
        if (!Objects.equals(oldItem.getSettledTime(), newItem.getSettledTime())) {
            return false;
        }
        if (!Objects.equals(oldItem.getStatus(), newItem.getStatus())) {
            return false;
        }
        return true;
    }
}
