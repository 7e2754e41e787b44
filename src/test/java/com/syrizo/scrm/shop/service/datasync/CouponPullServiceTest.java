/*
 * Checks the coupon sync against coupons posted to the WeChat shop endpoint. The create pull runs
 * with a random status filter and writes each coupon row with its product links. The queued pull
 * refreshes coupons whose ids sit in the shop:waitSyncCouponIds hash for the app. The helpers post
 * a coupon, read it back by app id and coupon id, and list its product ids sorted, so assertions
 * can compare them as strings. Each test gets a new shop from the base class.
 */
package com.syrizo.scrm.shop.service.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import com.syrizo.scrm.dal.shop.entity.ShopCouponProduct;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponProductMapper;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class CouponPullServiceTest extends ShopSyncTestSupport {
    @Autowired ShopCouponMapper couponMapper;
    @Autowired ShopCouponProductMapper couponProductMapper;
    @Autowired CouponPullByCacheService cachePull;

    /**
     * Posts one coupon whose JSON fixes every field except id, status, name, update time and
     * products. productIds is pasted raw into a JSON array, so pass comma-separated numbers such
     * as "101,102".
     */
    void coupon(long couponId, int status, String name, String updateTime, String productIds) {
        put("coupon", "{\"coupon_id\":" + couponId + ",\"type\":2,\"status\":" + status + ",\"create_time\":\"2026-12-01 08:00:10\","
                + "\"update_time\":\"" + updateTime + "\",\"stock_info\":{\"receive_num\":3,\"used_num\":1},\"coupon_info\":{\"name\":\""
                + name + "\",\"promote_info\":{\"promote_type\":\"PROMOTE_TYPE_SHOP\"},\"discount_info\":{\"discount_fee\":100,"
                + "\"discount_condition\":{\"product_cnt\":1,\"product_price\":1000,\"product_ids\":[" + productIds + "]}},"
                + "\"receive_info\":{\"start_time\":\"2026-12-01 00:00:00\",\"end_time\":\"2026-12-31 00:00:00\",\"total_num\":50,"
                + "\"limit_num_one_person\":1},\"valid_info\":{\"valid_type\":\"COUPON_VALID_TYPE_DAY\",\"valid_day_num\":7},"
                + "\"ext_info\":{\"jump_product_id\":5,\"notes\":\"n\"}}}");
    }

    ShopCoupon local(long couponId) {
        ShopCoupon probe = new ShopCoupon();
        probe.setAppId(appId);
        probe.setCouponId(String.valueOf(couponId));
        return couponMapper.selectOne(probe);
    }

    /**
     * Sorted so the list prints in a fixed order, e.g. "[101, 102]", whatever order the mapper
     * returns rows in.
     */
    List<String> products(long couponId) {
        ShopCouponProduct probe = new ShopCouponProduct();
        probe.setBizId(bizId);
        probe.setCouponId(String.valueOf(couponId));
        return couponProductMapper.select(probe).stream().map(ShopCouponProduct::getProductId).sorted().collect(Collectors.toList());
    }

    /** The create pull stores new coupons with their products, and an updated coupon on a later pull; the queued-coupon pull refreshes one and empties the queue. */
    @Test
    void createPullAndQueuedRefresh() {
        // A random status from 900000 to 999998 (the upper bound is excluded). It is both the
        // coupon's status and the pull's filter, so the cursor key
        // couponCreateLastCreateTime:<status> belongs to this test alone.
        int status = ThreadLocalRandom.current().nextInt(900000, 999999);
        long c = id();
        coupon(c, status, "first", "2026-12-01 08:00:10", "101,102");

        pull(CouponCreatePullService.class, status).running(appId);

        ShopCoupon row = local(c);
        assertEquals("first", row.getName());
        assertEquals(bizId, row.getBizId());
        // PROMOTE_TYPE_SHOP is expected stored as 1, COUPON_VALID_TYPE_DAY as 2, and receive_num 3
        // is copied as is.
        assertEquals(Integer.valueOf(1), row.getPromoteType());
        assertEquals(Integer.valueOf(2), row.getValidType());
        assertEquals(3, row.getReceiveNum());
        // The saved cursor is one second before the coupon's create time: 08:00:10 becomes
        // 08:00:09.
        assertEquals("2026-12-01 08:00:09", redis.opsForHash().get(appId, "couponCreateLastCreateTime:" + status));
        assertEquals("[101, 102]", products(c).toString());

        // Same id with a later update time and products 101,103. The second create pull overwrites
        // the row and swaps 102 for 103 in the links.
        coupon(c, status, "second", "2026-12-02 08:00:00", "101,103");
        pull(CouponCreatePullService.class, status).running(appId);
        assertEquals("second", local(c).getName());
        assertEquals("[101, 103]", products(c).toString());

        coupon(c, status, "third", "2026-12-03 08:00:00", "104");
        // Queues the coupon id as both field and value. The sync is expected to refresh the coupon
        // and remove the field, which leaves the hash empty.
        redis.opsForHash().put("shop:waitSyncCouponIds:" + appId, String.valueOf(c), String.valueOf(c));
        cachePull.sync();
        assertEquals("third", local(c).getName());
        assertEquals("[104]", products(c).toString());
        assertTrue(redis.opsForHash().keys("shop:waitSyncCouponIds:" + appId).isEmpty());
    }

    /** A product taken off one coupon stays on the other coupons that have it. */
    @Test
    void aProductTakenOffOneCouponStaysOnTheOthers() {
        int status = ThreadLocalRandom.current().nextInt(900000, 999999);
        long c = id(), other = id();
        coupon(c, status, "c", "2026-12-01 08:00:10", "201,202");
        // Both coupons start with 201 and 202, so 202 is shared when it is taken off c below.
        coupon(other, status, "other", "2026-12-01 08:00:10", "201,202");
        pull(CouponCreatePullService.class, status).running(appId);

        coupon(c, status, "c", "2026-12-02 08:00:00", "201");
        pull(CouponCreatePullService.class, status).running(appId);
        assertEquals("[201]", products(c).toString());
        assertEquals("[201, 202]", products(other).toString());

        // The queued path is checked too: replacing c's products with 203 must leave the links of
        // other unchanged.
        coupon(c, status, "c", "2026-12-03 08:00:00", "203");
        redis.opsForHash().put("shop:waitSyncCouponIds:" + appId, String.valueOf(c), String.valueOf(c));
        cachePull.sync();
        assertEquals("[203]", products(c).toString());
        assertEquals("[201, 202]", products(other).toString());
    }
}
