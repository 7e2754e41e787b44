/*
 * Builds a store dashboard snapshot for the current applet, scoping every query to the app id from
 * AppletCommonService. It collects counts of orders awaiting payment or delivery and aftersales
 * awaiting the merchant, today's and yesterday's price total and order count from the order flow
 * records, the last fund flow pull time, and counts of listed and not-yet-listed products.
 */
package com.syrizo.scrm.shop.service.impl;

import com.syrizo.scrm.applet.service.AppletCommonService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderAftersaleMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderFlowMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.shop.dto.shopinfo.dto.ShopPayInfo;
import com.syrizo.scrm.shop.dto.shopinfo.dto.ShopProductInfo;
import com.syrizo.scrm.shop.dto.shopinfo.dto.ShopUnDeal;
import com.syrizo.scrm.shop.dto.shopinfo.resp.ShopStatisticResp;
import com.syrizo.scrm.shop.enums.WxShopAfterSaleStatus;
import com.syrizo.scrm.shop.enums.WxShopOrderStatus;
import com.syrizo.scrm.shop.enums.WxShopSpuStatus;
import com.syrizo.scrm.shop.service.ShopInfoService;
import com.syrizo.scrm.shop.service.datasync.FundFlowPullService;

import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShopInfoServiceImpl implements ShopInfoService {

    private static final Logger log = LoggerFactory.getLogger(ShopInfoServiceImpl.class);

    @Autowired
    private AppletInfoMapper appletInfoMapper;
    @Autowired
    private AppletCommonService appletCommonService;
    @Autowired
    private ShopOrderMapper shopOrderMapper;
    @Autowired
    private ShopOrderAftersaleMapper orderAftersaleMapper;
    @Autowired
    private ShopOrderFlowMapper shopOrderFlowMapper;
    @Autowired
    private ShopSpuMapper spuMapper;
    @Autowired
    private FundFlowPullService fundFlowPullService;


    @Override
    public ShopStatisticResp shopStatistic() {
        // Every later query filters by this app id, so all figures describe whichever applet the
        // common service reports as current.
        String appId = appletCommonService.getCurrentAppId();
        log.info("query shopStatistic, appId={}", appId);

        ShopStatisticResp resp = new ShopStatisticResp();
        // 待处理订单数据
        Integer waitPayCount = shopOrderMapper.queryCountByStatus(appId, WxShopOrderStatus.WAIT_PAY.getStatus());
        Integer waitDeliveryCount = shopOrderMapper.queryCountByStatus(appId, WxShopOrderStatus.WAIT_DELIVERY.getStatus());
        // Only aftersales in merchant-processing status are counted, not every aftersale status.
        Integer afterSaleCount = orderAftersaleMapper.queryCountByStatus(appId, WxShopAfterSaleStatus.MERCHANT_PROCESSING.getStatus());
        resp.setUnDeal(new ShopUnDeal(waitPayCount, waitDeliveryCount, afterSaleCount));

        // 今日收款,昨日同期, 今日订单,昨日订单
        Date todayStart = DateUtil.getTodayStartTime();
        Date todayEnd = DateUtil.getTodayEndTime();
        // Yesterday's bounds are today's bounds shifted back one day, so both windows cover the
        // same span of the clock and the two days compare like for like.
        Date yesterdayStart = DateUtil.getDateAddDay(todayStart, -1);
        Date yesterdayEnd = DateUtil.getDateAddDay(todayEnd, -1);
        // Totals and counts come from the order flow mapper, and the returned values go into the
        // response as they are, with no zero substitution.
        Long todayPayAmount = shopOrderFlowMapper.queryPriceByDate(appId, todayStart, todayEnd);
        Long yesterdayPayAmount = shopOrderFlowMapper.queryPriceByDate(appId, yesterdayStart, yesterdayEnd);
        Integer todayOrderCount = shopOrderFlowMapper.queryCountByDate(appId, todayStart, todayEnd);
        Integer yesterdayOrderCount = shopOrderFlowMapper.queryCountByDate(appId, yesterdayStart, yesterdayEnd);

        // 数据更新时间
        Long updateTimeStamp = fundFlowPullService.getLastPullTime(appId);
        // Stays null when no pull time is recorded, so the response carries null rather than a
        // zero-epoch date.
        Date updateTime = null;
        if (Objects.nonNull(updateTimeStamp)) {
            // The stored value is used as epoch milliseconds, which is what the Date constructor
            // expects.
            updateTime = new Date(updateTimeStamp);
        }
        resp.setPayInfo(new ShopPayInfo(todayPayAmount, yesterdayPayAmount, todayOrderCount, yesterdayOrderCount, updateTime));

        Integer onSaleCount = spuMapper.queryCountByStatus(appId, WxShopSpuStatus.LISTING.getStatus());
        // Products in INIT status are reported as waiting to be listed, beside the LISTING count
        // above.
        Integer waitOnListCount = spuMapper.queryCountByStatus(appId, WxShopSpuStatus.INIT.getStatus());
        resp.setProductInfo(new ShopProductInfo(onSaleCount, waitOnListCount));
        return resp;
    }
}
