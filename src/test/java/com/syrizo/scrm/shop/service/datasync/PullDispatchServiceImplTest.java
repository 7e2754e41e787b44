/*
 * Checks two entry points. runAppSync starts one app's pulls in the background, so the test polls
 * MariaDB until an order and a fund flow appear. CategoryPullService caches a category tree for
 * lookups by id. The order JSON comes from OrderPullServiceTest's builder.
 */
package com.syrizo.scrm.shop.service.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.entity.ShopOrderFlow;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderFlowMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.shop.dto.spu.dto.CacheCategoryItem;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class PullDispatchServiceImplTest extends ShopSyncTestSupport {
    @Autowired PullDispatchServiceImpl dispatch;
    @Autowired CategoryPullService categoryPull;
    @Autowired ShopOrderMapper orderMapper;
    @Autowired ShopOrderFlowMapper flowMapper;

    /** One app's sync queues every pull task: a waiting order and a fund flow of the shop arrive in MariaDB. */
    @Test
    void runAppSyncQueuesAllPulls() throws InterruptedException {
        long oid = id();
        long f = id();
        // An order with status 10 and no after-sale, and a settled fund flow, both with ids new to
        // this test.
        put("order", OrderPullServiceTest.order(oid, 10, 90, "2026-12-01 10:00:05", ""));
        put("fund_flow", "{\"order_id\":" + f + ",\"order_price\":1,\"order_time\":1765000000,\"service_fee\":0,\"discount_fee\":0,"
                + "\"handling_fee\":0,\"price\":1,\"refund_fee\":0,\"refunding_type\":0,\"settled_time\":0,"
                + "\"status\":\"ORDER_FLOW_STATUS_TRANSACTION_SETTLED\"}");
        // The order is counted by business id and order id, and the flow by app id and order id.
        ShopOrder order = new ShopOrder();
        order.setBizId(bizId);
        order.setOrderId(String.valueOf(oid));
        ShopOrderFlow flow = new ShopOrderFlow();
        flow.setAppId(appId);
        flow.setOrderId(String.valueOf(f));

        dispatch.runAppSync(appId);
        // await returns quietly on timeout, so the asserts below are what report a missing row.
        await(() -> orderMapper.selectCount(order) == 1 && flowMapper.selectCount(flow) == 1);

        assertEquals(1, orderMapper.selectCount(order));
        assertEquals(1, flowMapper.selectCount(flow));
    }

    /** The category sync walks the tree from the roots and caches each category with its depth. */
    @Test
    void categorySyncCachesTreeWithLevels() throws InterruptedException {
        long root = id();
        long child = id();
        long leaf = id();
        // Three levels: root under 0, child under root, and leaf under child.
        put("category", "{\"cat_id\":" + root + ",\"f_cat_id\":0,\"name\":\"Food\"}");
        put("category", "{\"cat_id\":" + child + ",\"f_cat_id\":" + root + ",\"name\":\"Tea\"}");
        put("category", "{\"cat_id\":" + leaf + ",\"f_cat_id\":" + child + ",\"name\":\"Green\"}");

        categoryPull.sync();
        await(() -> categoryPull.getCategoryByCatId(appId, leaf) != null);

        CacheCategoryItem cached = categoryPull.getCategoryByCatId(appId, leaf);
        assertNotNull(cached);
        // Depth counts from 1 at the root, so leaf is 3.
        assertEquals(Integer.valueOf(3), cached.getLevel());
        assertEquals(Long.valueOf(child), cached.getFCatId());
        assertEquals(Integer.valueOf(1), categoryPull.getCategoryByCatId(appId, root).getLevel());
        // A fresh random id has no cached entry and gives null. A negative id passed to category
        // is rejected with IllegalArgumentException.
        assertNull(categoryPull.getCategoryByCatId(appId, id()));
        assertThrows(IllegalArgumentException.class, () -> categoryPull.category(appId, -1L));
    }
}
