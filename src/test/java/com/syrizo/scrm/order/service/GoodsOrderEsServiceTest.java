/*
 * Follows one unpaid live-commerce order through GoodsOrderEsService. The order is indexed with a
 * SKU and a meeting ext built by OrderTestSupport, then read back from the index and from the
 * customer centre. It is then searched and counted under its meeting. Finally it is marked paid in
 * the index and given a pay record in the centre. The index is refreshed after each write, so the
 * reads that follow see the change.
 */
package com.syrizo.scrm.order.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.QueryOrderListReq;
import cn.mirevo.customer.center.dto.resp.OrderListResp;
import cn.mirevo.customer.center.enums.PayChannelType;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.order.enums.OrderStatus;
import com.syrizo.scrm.order.model.OrderEsModel;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** GoodsOrderEsService: a live-commerce order in the order index and in the customer centre. */
@SpringBootTest(classes = Main.class)
class GoodsOrderEsServiceTest extends OrderTestSupport {
    @Autowired CcCustomerOrderService centreOrders;
    @Autowired CcCustomerNumService customerNums;

    /**
     * Looks the order up in the centre by business and order number, and fails the test unless
     * exactly one order matches.
     */
    OrderListResp centreOrder(String orderNo) {
        QueryOrderListReq q = new QueryOrderListReq();
        q.setBizId(me.getBizId());
        q.setOrderNo(orderNo);
        List<OrderListResp> list = centreOrders.pureQueryOrderList(q);
        assertEquals(1, list.size());
        return list.get(0);
    }

    @Test
    void orderIsIndexedSyncedToTheCentreAndPaid() throws Exception {
        login();
        // Nanosecond clock values serve as meeting and product ids that are unlikely to match
        // documents left in the index by earlier runs.
        long meetingId = System.nanoTime();
        String productId = String.valueOf(System.nanoTime());
        ShopOrder o = order("13800001111");
        OrderEsModel m = index(o, sku(productId, "Math course"), ext(meetingId, null));

        // The customer of the address mobile; the centre holds the unpaid order.
        assertEquals(customerNums.getCustomerNumByMobile(me.getBizId(), "13800001111"), m.getCustomerNum());
        OrderEsModel stored = esService.getOneById(o.getOrderId());
        assertEquals(m.getCustomerNum(), stored.getCustomerNum());
        assertEquals("Math course", stored.getOrderDetail().getProductInfos().get(0).getTitle());
        // 19990 is the order price set by order(), not the SKU's sale price of 20000.
        assertEquals(19990L, stored.getOrderDetail().getPriceInfo().getOrderPrice());
        assertEquals("13800001111", stored.getOrderDetail().getDeliveryInfoDto().getAddressInfo().getTelNumber());
        OrderListResp centre = centreOrder(o.getOrderId());
        assertEquals(m.getCustomerNum(), centre.getCustomerNum());
        // The centre's delivery address is the address detail with the slash removed, "12 Road".
        assertEquals("1/2 Road".replace("/", ""), centre.getDeliveryAddress());

        // Listed under its meeting (by customer name, SKU title, status), counted per status.
        PageDto page = new PageDto();
        page.setPageNum(1);
        page.setPageSize(10);
        // Filters by meeting, unpaid status, part of the buyer name and part of the SKU title. The
        // total count is written into the page DTO.
        List<OrderEsModel> found = esService.queryMeetingOrderList(meetingId, OrderStatus.WAIT_PAY.getStatus(), "Meimei", "Math",
                null, null, page);
        assertEquals(1, found.size());
        assertEquals(1, page.getCount());
        // While the order is unpaid, the same meeting under the paid status finds nothing.
        assertEquals(0, esService.queryMeetingOrderList(meetingId, OrderStatus.PAID.getStatus(), null, null, null, null, null).size());
        assertEquals(1, esService.queryMeetingOrderList(meetingId, "Han", "Math course", new PageDto()).size());
        // The statistics map meeting id to status to count; here there is one unpaid order.
        assertEquals(Collections.singletonMap(meetingId, Collections.singletonMap(OrderStatus.WAIT_PAY.getStatus(), 1)),
                esService.orderStatistics(Collections.singletonList(meetingId)));
        // The unpaid order does not count towards the product's count; after payment the count is
        // 1.
        assertEquals(0L, esService.selectCountByProductId(Long.valueOf(productId)));

        // Paid: the status in the index, the product's paid count, and the centre's pay status and record.
        assertTrue(esService.batchUpdateStatusByOrderIds(Collections.singletonList(o.getOrderId()), OrderStatus.PAID.getStatus()));
        // Refreshes the index so that the status update is visible to the reads below.
        refresh();
        assertEquals(OrderStatus.PAID.getStatus(), esService.getOneById(o.getOrderId()).getStatus());
        assertEquals(1L, esService.selectCountByProductId(Long.valueOf(productId)));
        o.setPayTime(new java.util.Date());
        // The pay time must be set on the order before the sync. The centre's pay record then
        // holds the order price 19990 and the Alipay channel value.
        esService.syncToCustomerOrderPay(o, 1, PayChannelType.ALIPAY);
        centre = centreOrder(o.getOrderId());
        assertEquals(19990L, centre.getPayRecordList().get(0).getPayAmount());
        assertEquals(PayChannelType.ALIPAY.getValue(), centre.getPayRecordList().get(0).getChannelType());
        assertNotNull(esService.queryOrderByOrderIds(Collections.singletonList(o.getOrderId()), 0, 10).get(o.getOrderId()));
    }
}
