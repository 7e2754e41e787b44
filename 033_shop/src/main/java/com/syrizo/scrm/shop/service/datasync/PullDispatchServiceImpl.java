/*
 * Builds a fixed list of pull jobs at startup and, on each sync, queues every job for every
 * authorized shop app on a shared thread pool. init takes the puller beans from the Spring context
 * and gives each its own parameter map: one product puller per SPU status with needEditSpu 0, an
 * order-create and an order-update puller per chosen order status, one coupon puller per coupon
 * status except DELETED, and one fund-flow puller. sync reads the authorized app IDs and calls
 * runAppSync for each, which submits one task per job.
 */
package com.syrizo.scrm.shop.service.datasync;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.scrm.applet.service.shopdatasync.AbstractPullService;
import com.syrizo.scrm.applet.service.shopdatasync.PullDispatchService;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.common.utils.ThreadTools;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.shop.enums.WxShopCouponStatus;
import com.syrizo.scrm.shop.enums.WxShopOrderStatus;
import com.syrizo.scrm.shop.enums.WxShopSpuStatus;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class PullDispatchServiceImpl extends PullDispatchService implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(PullDispatchServiceImpl.class);

    @Autowired
    private AppletInfoMapper appletInfoMapper;

    /**
     * Filled once in init and then only read by runAppSync; the same instances serve every app, so
     * tasks for different apps run on shared puller objects.
     */
    private List<AbstractPullService> allPullServiceList = Lists.newArrayList();

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    @PostConstruct
    public void init() {
        // Registers the shared pool with the monitor before any task is submitted to it.
        ThreadPoolMonitorUtils.addToMonitor(ThreadTools.getMixTaskThreadPool());

        // 创建服务
        List<Integer> productStatusList = Lists.newArrayList(WxShopSpuStatus.getAllStatus());
        for (Integer status : productStatusList) {
            // A separate getBean call per status returns a new prototype instance, so each status
            // keeps its own paramMap.
            ProductCreatePullService productCreatePullService = context.getBean(ProductCreatePullService
                    .class);
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("status", status);
            paramMap.put("needEditSpu", 0);
            productCreatePullService.setExtParamMap(paramMap);

            allPullServiceList.add(productCreatePullService);
        }

        // A set, so a repeated status value would still create only one pair of order pullers.
        Set<Integer> syncStatus = new HashSet<>();
        syncStatus.add(WxShopOrderStatus.WAIT_PAY.getStatus());
        syncStatus.add(WxShopOrderStatus.PAID_WAIT_WRITE_OFF.getStatus());
        syncStatus.add(WxShopOrderStatus.WAIT_DELIVERY.getStatus());
        syncStatus.add(WxShopOrderStatus.FINISHED.getStatus());
        syncStatus.add(WxShopOrderStatus.AFTER_SALE_CANCEL.getStatus());
        syncStatus.add(WxShopOrderStatus.USER_CANCEL_OR_PAY_TIMEOUT.getStatus());

        for (Integer status : syncStatus) {
            // The create and update pullers for a status share this one map.
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("status", status);
            OrderCreatePullService orderCreatePullService = context.getBean(OrderCreatePullService.class);
            orderCreatePullService.setExtParamMap(paramMap);
            allPullServiceList.add(orderCreatePullService);

            OrderUpdatePullService orderUpdatePullService = context.getBean(OrderUpdatePullService.class);
            orderUpdatePullService.setExtParamMap(paramMap);
            allPullServiceList.add(orderUpdatePullService);
        }

        for (WxShopCouponStatus status : WxShopCouponStatus.values()) {
            if (WxShopCouponStatus.DELETED.equals(status)) {
                continue;
            }
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("status", status.getStatus());
            CouponCreatePullService couponCreatePullService = context.getBean(CouponCreatePullService.class);
            couponCreatePullService.setExtParamMap(paramMap);
            allPullServiceList.add(couponCreatePullService);
        }

        // Added with no parameter map, so it runs once per app without a status filter.
        FundFlowPullService fundFlowPullService = context.getBean(FundFlowPullService.class);
        allPullServiceList.add(fundFlowPullService);
    }

    @Override
    public void sync() {
        log.info("shop pull sync start");
        // A null or empty list queues nothing; otherwise apps are handled one after another.
        List<String> appIds = appletInfoMapper.queryAllAuthShopAppId();
        if (CollectionUtils.isNotEmpty(appIds)) {
            for (String appId : appIds) {
                runAppSync(appId);
            }
        }
        log.info("shop pull sync end");
    }

    @Override
    public void runAppSync(String appId) {
        // Only submits tasks and returns at once, so sync finishes before the pulls themselves do.
        for (AbstractPullService abstractPullService : allPullServiceList) {
            ThreadTools.getMixTaskThreadPool().submit(() -> {
                abstractPullService.running(appId);
            });
        }
    }

}
