/*
 * Checks the fund-flow sync. FundFlowPullService stores new flows posted to the WeChat shop
 * endpoint and keeps their count in Redis. FundFlowUpdateService later settles stored pending
 * flows in the background, so that test polls. The second test sizes its batch from the endpoint's
 * current total so that the last page comes out full.
 */
package com.syrizo.scrm.shop.service.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopFundAPI;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.FundGetOrderFlowListReq;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.shop.entity.ShopOrderFlow;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderFlowMapper;
import com.syrizo.scrm.shop.service.datasync.updateService.FundFlowUpdateService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class FundFlowPullServiceTest extends ShopSyncTestSupport {
    @Autowired ShopOrderFlowMapper flowMapper;
    @Autowired FundFlowUpdateService updateService;
    @Autowired WxShopFundAPI fundAPI;

    /**
     * Posts a flow dated one day ago in epoch seconds, with price 99 out of an order price of 100.
     * settled is also in seconds, and 0 for an unsettled flow.
     */
    void flow(long orderId, String status, long settled) {
        long orderTime = System.currentTimeMillis() / 1000 - 86400;
        put("fund_flow", "{\"order_id\":" + orderId + ",\"order_price\":100,\"order_time\":" + orderTime + ",\"service_fee\":1,"
                + "\"discount_fee\":0,\"handling_fee\":0,\"price\":99,\"refund_fee\":0,\"refunding_type\":0,\"settled_time\":"
                + settled + ",\"status\":\"" + status + "\"}");
    }

    ShopOrderFlow local(long orderId) {
        ShopOrderFlow probe = new ShopOrderFlow();
        probe.setAppId(appId);
        probe.setOrderId(String.valueOf(orderId));
        return flowMapper.selectOne(probe);
    }

    /** The pull stores the shop's new fund flows once with their status; the renewal settles a pending one. */
    @Test
    void pullThenRenewPending() throws InterruptedException {
        long f = id();
        flow(f, "ORDER_FLOW_STATUS_TRANSACTION_PENDING_SETTLED", 0);
        FundFlowPullService pull = context.getBean(FundFlowPullService.class);

        pull.running(appId);
        // Run twice, so the second pass over the same flow must not add a row; selectOne below
        // expects a single match.
        pull.running(appId);

        ShopOrderFlow row = local(f);
        // A pending flow is expected stored as 1, and a settled one as 2 further down.
        assertEquals(Integer.valueOf(1), row.getStatus());
        assertEquals(99L, row.getPrice());
        assertNotNull(redis.opsForHash().get(appId, "orderFlowCreateTotalNum"));
        assertNotNull(pull.getLastPullTime(appId));

        long settled = System.currentTimeMillis() / 1000;
        flow(f, "ORDER_FLOW_STATUS_TRANSACTION_SETTLED", settled);
        // doRun hands the work off, so the test polls until status 2 before reading the row.
        updateService.doRun();
        await(() -> local(f).getStatus() == 2);
        ShopOrderFlow renewed = local(f);
        assertEquals(Integer.valueOf(2), renewed.getStatus());
        // The entity holds milliseconds, so the expected value is the settled seconds times 1000.
        assertEquals(settled * 1000, renewed.getSettledTime().getTime());
    }

    /** Flows that fill the last page exactly (50) are followed by an empty page: the pull stores them and keeps the total. */
    @Test
    void pullEndingOnFullPage() {
        FundGetOrderFlowListReq count = new FundGetOrderFlowListReq();
        count.setPageNum(1);
        count.setPageSize(1);
        // Page size 1 only asks for the total of flows the endpoint already holds, which other
        // tests and runs share.
        long before = fundAPI.getOrderFlowList("t", count).getTotalNum();
        long f = id();
        // Tops the total up to the next multiple of 50. With before 123 it posts ids f+23 to f+49,
        // 27 flows, for a total of 150. With before 100 it posts all 50. Either way f+49 is among
        // them.
        for (long i = before % 50; i < 50; i++) {
            flow(f + i, "ORDER_FLOW_STATUS_TRANSACTION_SETTLED", 0);
        }

        context.getBean(FundFlowPullService.class).running(appId);

        // In the example: 123 + 50 - 23 = 150.
        assertEquals(String.valueOf(before + 50 - before % 50), redis.opsForHash().get(appId, "orderFlowCreateTotalNum"));
        assertEquals(Integer.valueOf(2), local(f + 49).getStatus());
    }
}
