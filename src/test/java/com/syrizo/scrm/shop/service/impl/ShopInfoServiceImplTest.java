/*
 * Integration tests of the shop statistics service, which gathers pending order and after-sale
 * counts, today's and yesterday's payment sums and order counts, and product listing counts. The
 * first test inserts orders, one after-sale, fund flows and products under the current app and
 * writes the last pull time into a Redis hash named by the app id, then checks each counter; the
 * second checks a shop with none of this data.
 */
package com.syrizo.scrm.shop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.entity.ShopOrderAftersale;
import com.syrizo.scrm.dal.shop.entity.ShopOrderFlow;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderAftersaleMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderFlowMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.shop.dto.shopinfo.resp.ShopStatisticResp;
import com.syrizo.scrm.shop.service.ShopInfoService;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = Main.class)
class ShopInfoServiceImplTest extends ShopTestSupport {
    @Autowired ShopInfoService shopInfoService;
    @Autowired ShopOrderMapper orderMapper;
    @Autowired ShopOrderAftersaleMapper afterSaleMapper;
    @Autowired ShopOrderFlowMapper flowMapper;
    @Autowired ShopSpuMapper spuMapper;
    @Autowired StringRedisTemplate stringRedisTemplate;

    /** Pending counts, today's versus yesterday's payments and listing counts, all of the current shop only. */
    @Test
    void shopStatistic() {
        // Order statuses 10, 10, 20 and 100 give 2 waiting for payment and 1 waiting for delivery;
        // the order in status 100 counts in neither.
        for (int status : new int[] {10, 10, 20, 100}) {
            ShopOrder o = new ShopOrder();
            o.setBizId(user.getBizId());
            o.setAppId(appId);
            o.setOrderId(String.valueOf(id()));
            o.setStatus(status);
            o.setIsDeleted(0);
            orderMapper.insertSelective(o);
        }
        ShopOrderAftersale a = new ShopOrderAftersale();
        a.setAppId(appId);
        a.setAftersaleOrderId(String.valueOf(id()));
        a.setStatus(2);
        a.setIsDeleted(0);
        afterSaleMapper.insertSelective(a);
        // Two flows now (300 + 200 = 500 over 2 orders) and one 86,400,000 ms, that is 24 hours,
        // earlier (50 over 1 order) give the expected "500 50 2 1".
        long now = System.currentTimeMillis();
        flow(now, 300L);
        flow(now, 200L);
        flow(now - 86_400_000L, 50L);
        // The four statuses must give 2 on sale and 1 waiting to be listed, so one of them counts
        // in neither.
        for (int status : new int[] {5, 5, 0, 11}) {
            ShopSpu s = new ShopSpu();
            s.setAppId(appId);
            s.setProductId(String.valueOf(id()));
            s.setStatus(status);
            s.setIsDeleted(0);
            spuMapper.insertSelective(s);
        }
        // The payment update time is read from this hash field; the new-shop test writes none, so
        // its update time is null.
        stringRedisTemplate.opsForHash().put(appId, "orderFlowLastTimeKey", String.valueOf(now));

        ShopStatisticResp r = shopInfoService.shopStatistic();
        assertEquals("2 1 1", r.getUnDeal().getWaitPayCount() + " " + r.getUnDeal().getWaitDeliveryCount() + " " + r.getUnDeal().getAfterSaleCount());
        assertEquals("500 50 2 1", r.getPayInfo().getTodayPayAmount() + " " + r.getPayInfo().getYesterdayPayAmount() + " "
                + r.getPayInfo().getTodayOrderCount() + " " + r.getPayInfo().getYesterdayOrderCount());
        assertEquals(new Date(now), r.getPayInfo().getUpdateTime());
        assertEquals("2 1", r.getProductInfo().getOnSaleCount() + " " + r.getProductInfo().getWaitListCount());
    }

    /** A new shop whose fund flows were never pulled: zero payments and no update time. */
    @Test
    void shopStatisticOfANewShop() {
        ShopStatisticResp r = shopInfoService.shopStatistic();
        assertEquals("0 0", r.getPayInfo().getTodayOrderCount() + " " + r.getPayInfo().getYesterdayOrderCount());
        assertNull(r.getPayInfo().getUpdateTime());
    }

    /**
     * Inserts one fund flow of the current app with the given time and price under a fresh order
     * id.
     */
    private void flow(long time, long price) {
        ShopOrderFlow f = new ShopOrderFlow();
        f.setAppId(appId);
        f.setOrderId(String.valueOf(id()));
        f.setOrderPrice(price);
        f.setOrderTime(new Date(time));
        f.setIsDeleted(0);
        flowMapper.insertSelective(f);
    }
}
