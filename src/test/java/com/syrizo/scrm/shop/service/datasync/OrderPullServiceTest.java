/*
 * Checks the order sync. OrderCreatePullService stores new orders in MariaDB, ES and the customer
 * center, moves its create cursor and queues each order's coupon ids. OrderUpdatePullService only
 * refreshes orders already stored and writes their after-sale records. Static builders make the
 * order and after-sale JSON and are reused by the dispatch test. A random status filter keeps each
 * test's cursors apart. The first test also runs a second update pass from the time the previous
 * pass saved.
 */
package com.syrizo.scrm.shop.service.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.OrderItem;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.entity.ShopOrderAftersale;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderAftersaleMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.shop.service.OrderEsService;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class OrderPullServiceTest extends ShopSyncTestSupport {
    @Autowired ShopOrderMapper shopOrderMapper;
    @Autowired ShopOrderAftersaleMapper aftersaleMapper;
    @Autowired OrderEsService orderEsService;
    @Autowired CcCustomerOrderService customerOrders;

    /**
     * Builds after-sale JSON for id on orderId; only status and update_time vary. Reason NO_STOCK,
     * type REFUND, a cancel_time of 0 and a refund amount of 80 stay fixed.
     */
    static String afterSale(long id, long orderId, String status, long updated) {
        return "{\"order_id\":" + id + ",\"original_order_id\":" + orderId + ",\"status\":\"" + status + "\","
                + "\"reason\":\"NO_STOCK\",\"type\":\"REFUND\",\"product_info\":{\"product_id\":11,\"sku_id\":12,\"count\":1},"
                + "\"details\":{\"num\":1,\"desc\":\"d\",\"cancel_time\":0,\"prove_imgs\":[]},\"refund_info\":{\"amount\":80},"
                + "\"merchant_upload_info\":{\"refund_certifycates\":[]},\"create_time\":1764554405,\"update_time\":" + updated + "}";
    }

    /**
     * afterSale is appended raw before the closing brace, so it must be empty or start with a
     * comma. The phone is 139 plus the last eight digits of orderId, zero-padded: orderId
     * 1234567890123 gives 13967890123.
     */
    static String order(long orderId, int status, long price, String updateTime, String afterSale) {
        return "{\"order_id\":" + orderId + ",\"status\":" + status + ",\"create_time\":\"2026-12-01 10:00:05\","
                + "\"update_time\":\"" + updateTime + "\",\"open_id\":\"op1\",\"ext_info\":{\"customer_notes\":\"fast\"},"
                + "\"order_detail\":{\"product_infos\":[{\"product_id\":\"11\",\"sku_id\":\"12\",\"title\":\"Tea\"}],"
                + "\"pay_info\":{\"pay_method\":\"wx\",\"prepay_id\":\"pp\",\"prepay_time\":\"2026-12-01 10:00:05\"},"
                + "\"price_info\":{\"product_price\":100,\"order_price\":" + price + ",\"freight\":0},"
                + "\"delivery_info\":{\"address_info\":{\"user_name\":\"Li\",\"tel_number\":\"139" + String.format("%08d", orderId % 100000000) + "\"}},\"coupon_info\":{\"coupon_id\":[\"cp" + orderId + "\"]}}"
                + afterSale + "}";
    }

    /**
     * Wraps an order id for existsOrderIds; no other field is set.
     */
    static OrderItem item(long orderId) {
        OrderItem item = new OrderItem();
        item.setOrderId(orderId);
        return item;
    }

    /** Create pull stores new orders in MariaDB and ES once, moves its cursor and queues the coupons; update pull refreshes stored ones only. */
    @Test
    void createThenUpdatePull() {
        int status = ThreadLocalRandom.current().nextInt(900000, 999999);
        long oid = id();
        long late = id();
        long afterSaleId = id();
        put("order", order(oid, status, 90, "2026-12-01 10:00:05", ""));

        pull(OrderCreatePullService.class, status).running(appId);
        // A second create pull over the same order must not add a second row, which the count by
        // order id below checks.
        pull(OrderCreatePullService.class, status).running(appId);

        ShopOrder row = shopOrderMapper.queryByOrderId(String.valueOf(oid));
        assertEquals(bizId, row.getBizId());
        assertEquals(appId, row.getAppId());
        assertEquals(90L, row.getOrderPrice());
        ShopOrder probe = new ShopOrder();
        probe.setOrderId(String.valueOf(oid));
        assertEquals(1, shopOrderMapper.selectCount(probe));
        // The cursor is one second before the create time: 10:00:05 becomes 10:00:04.
        assertEquals("2026-12-01 10:00:04", redis.opsForHash().get(appId, "orderCreateLastCreateTime:" + status));
        // The order's coupon id cp<oid> is queued with itself as the value, for the coupon sync to
        // pick up.
        assertEquals("cp" + oid, redis.opsForHash().get("shop:waitSyncCouponIds:" + appId, "cp" + oid));
        Set<OrderEsModel> es = orderEsService.existsOrderIds(Arrays.asList(item(oid)));
        assertEquals(1, es.size());
        assertEquals(appId, es.iterator().next().getAppId());
        // The ES entry must carry a non-blank customer number, and the customer center must know
        // the order.
        assertTrue(org.apache.commons.lang3.StringUtils.isNotBlank(es.iterator().next().getCustomerNum()));
        assertTrue(customerOrders.checkOrderExist(String.valueOf(oid)));

        put("order", order(oid, status, 80, "2026-12-02 09:00:00",
                ",\"after_sale_detail\":{\"after_sale_order_list\":[{\"after_sale_order_id\":" + afterSaleId + "}]}"));
        // late was never stored locally, so the update pull must skip it even though its update
        // time is as new as that of oid.
        put("order", order(late, status, 70, "2026-12-02 09:00:00", ""));
        put("aftersale", afterSale(afterSaleId, oid, "MERCHANT_PROCESSING", 1764554405));

        pull(OrderUpdatePullService.class, status).running(appId);

        assertEquals(80L, shopOrderMapper.queryByOrderId(String.valueOf(oid)).getOrderPrice());
        assertNull(shopOrderMapper.queryByOrderId(String.valueOf(late)));
        assertNotNull(redis.opsForHash().get(appId, "orderLastUpdateTime:" + status));
        es = orderEsService.existsOrderIds(Arrays.asList(item(oid), item(late)));
        assertEquals(1, es.size());
        assertEquals(80L, es.iterator().next().getOrderDetail().getPriceInfo().getOrderPrice());
        ShopOrderAftersale as = new ShopOrderAftersale();
        as.setAftersaleOrderId(String.valueOf(afterSaleId));
        ShopOrderAftersale saved = aftersaleMapper.selectOne(as);
        assertEquals(appId, saved.getAppId());
        // MERCHANT_PROCESSING is expected stored as 2, NO_STOCK as 3, REFUND as 1, and a
        // cancel_time of 0 as null.
        assertEquals(2, saved.getStatus());
        assertEquals(3, saved.getReason());
        assertEquals(1, saved.getType());
        assertTrue(saved.getCancelTime() == null);

        // the next pull starts at the saved time: an order updated since then is seen again, and its changed after-sale is rewritten
        String since = cn.hutool.core.date.DateUtil.now();
        put("order", order(oid, status, 60, since,
                ",\"after_sale_detail\":{\"after_sale_order_list\":[{\"after_sale_order_id\":" + afterSaleId + "}]}"));
        put("aftersale", afterSale(afterSaleId, oid, "USER_CANCELD", 1764554999));
        pull(OrderUpdatePullService.class, status).running(appId);
        assertEquals(60L, shopOrderMapper.queryByOrderId(String.valueOf(oid)).getOrderPrice());
        // USER_CANCELD is expected stored as 1, which shows the after-sale row was rewritten.
        assertEquals(1, aftersaleMapper.selectOne(as).getStatus());
    }

    /** Orders that fill the last update page exactly (30) are followed by an empty page: the pull still moves its cursor. */
    @Test
    void updatePullEndingOnFullPage() {
        int status = ThreadLocalRandom.current().nextInt(900000, 999999);
        long first = id();
        // Ids first to first+29, all with the same update time and the test's status.
        for (int i = 0; i < 30; i++) {
            put("order", order(first + i, status, 90, "2026-12-01 10:00:05", ""));
        }

        pull(OrderUpdatePullService.class, status).running(appId);

        assertNotNull(redis.opsForHash().get(appId, "orderLastUpdateTime:" + status));
    }
}
