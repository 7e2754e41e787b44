/*
 * Integration tests for the order service, which keeps each order both as a table row and as a
 * search-index document and reaches WeChat through stub. row inserts a table order in status 10
 * with merchant notes "old"; indexed builds a document for any app with pay method "wx"; listed
 * adds one product, an order price and an address; index writes documents and refreshes the index.
 * The tests cover payment messages, status counts, merchant notes, list, detail, export and WeChat
 * order status events, checking the table, the index and WeChat after each call.
 */
package com.syrizo.scrm.shop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.ProductOrderStatusEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.ProductOrderStatusUpdateInfo;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.entity.ShopOrderAftersale;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderAftersaleMapper;
import com.syrizo.scrm.order.dto.AddressInfo;
import com.syrizo.scrm.order.dto.DeliveryInfoDto;
import com.syrizo.scrm.order.dto.PriceInfoDto;
import com.syrizo.scrm.order.dto.ProductInfo;
import com.syrizo.scrm.shop.dto.order.OrderDetailReqDto;
import com.syrizo.scrm.shop.dto.order.OrderDetailRespDto;
import com.syrizo.scrm.shop.dto.order.OrderLisQueryParam;
import com.syrizo.scrm.shop.dto.order.OrderListRespDto;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.OrderDetailDto;
import com.syrizo.scrm.order.dto.PayInfoDto;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.shop.dto.order.ChangeMerchantNotesReqDto;
import com.syrizo.scrm.shop.dto.order.StatisticsCountByStatusRespDto;
import com.syrizo.scrm.shop.service.OrderEsService;
import com.syrizo.scrm.shop.service.ShopOrderService;
import com.alibaba.excel.EasyExcel;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = Main.class)
class ShopOrderServiceImplTest extends ShopTestSupport {
    @Autowired ShopOrderService shopOrderService;
    @Autowired OrderEsService orderEsService;
    @Autowired ShopOrderMapper orderMapper;
    @Autowired ShopOrderAftersaleMapper afterSaleMapper;
    /**
     * Used to read the coupon ids that the status event handler queues in Redis.
     */
    @Autowired StringRedisTemplate stringRedisTemplate;
    @Value("${scrm.elasticsearch.shopOrderIndex}") String index;

    /**
     * Status 10 and notes "old" are the starting values that the payment and merchant-note tests
     * expect to change or keep.
     */
    private ShopOrder row(String orderId, String outOrderId) {
        ShopOrder o = new ShopOrder();
        o.setBizId(user.getBizId());
        o.setAppId(appId);
        o.setOrderId(orderId);
        o.setOutOrderId(outOrderId);
        o.setStatus(10);
        o.setMerchantNotes("old");
        o.setIsDeleted(0);
        orderMapper.insertSelective(o);
        return o;
    }

    /**
     * The app parameter lets a test index an order of another shop; openId and pay method are set
     * so a later update can be shown to keep them.
     */
    private OrderEsModel indexed(String orderId, int status, String app) {
        OrderEsModel m = new OrderEsModel();
        m.setOrderId(orderId);
        m.setStatus(status);
        m.setAppId(app);
        m.setOpenId("open" + uid);
        m.setCreateTime(System.currentTimeMillis());
        m.setUpdateTime(System.currentTimeMillis());
        OrderDetailDto d = new OrderDetailDto();
        PayInfoDto pay = new PayInfoDto();
        pay.setPayMethod("wx");
        d.setPayInfo(pay);
        m.setOrderDetail(d);
        m.setExtInfo(new ExtInfo());
        return m;
    }

    /**
     * Refreshes right after the write, so the documents are searchable when the service queries;
     * without it a query could miss them.
     */
    private void index(OrderEsModel... models) throws Exception {
        List<OrderEsModel> list = new ArrayList<>();
        for (OrderEsModel m : models) {
            list.add(m);
        }
        orderEsService.batchWriteOrderAsync(list);
        refresh(index);
    }

    /** A paid message for the order's out-order number marks it paid (10000) in the table and in the index, the rest of the document kept. */
    @Test
    void updateOrderStatus() throws Exception {
        String orderId = String.valueOf(id());
        ShopOrder o = row(orderId, "out" + uid);
        index(indexed(orderId, 10, appId));
        PayMessageDto msg = new PayMessageDto();
        // Message type 1 carries the out-order number rather than the order id, so the service has
        // to find the row by outOrderId.
        msg.setMsgType(1);
        msg.setOrderNum("out" + uid);
        shopOrderService.updateOrderStatus(msg);

        ShopOrder paid = orderMapper.selectByPrimaryKey(o.getId());
        assertEquals(10000, paid.getStatus());
        assertNotNull(paid.getPayTime());
        // A second refresh, since the service wrote to the index after the first one.
        refresh(index);
        OrderEsModel doc = orderEsService.getOneById(orderId);
        assertEquals(10000, doc.getStatus());
        // openId and pay method come from the original document, so the update must keep its other
        // fields.
        assertEquals("open" + uid, doc.getOpenId());
        assertEquals("wx", doc.getOrderDetail().getPayInfo().getPayMethod());
        assertNotNull(doc.getOrderDetail().getPayInfo().getPayTime());
    }

    /** Counts come from the index, of the current shop only, by status: to pay 10, to deliver 20, grouping 15. */
    @Test
    void statisticsCountByStatus() throws Exception {
        // Statuses 10, 10, 20 and 15 in this app, plus one 10 under appId + "x" that must be
        // excluded, so waiting for payment is 2, not 3.
        index(indexed(String.valueOf(id()), 10, appId), indexed(String.valueOf(id()), 10, appId), indexed(String.valueOf(id()), 20, appId),
                indexed(String.valueOf(id()), 15, appId), indexed(String.valueOf(id()), 10, appId + "x"));
        StatisticsCountByStatusRespDto r = shopOrderService.statisticsCountByStatus();
        assertEquals("2 1 1", r.getWaitPayCount() + " " + r.getWaitDeliveryCount() + " " + r.getWaitOrderCount());
    }

    /** The note goes to WeChat first, then the table and the index; an order WeChat refuses or of another merchant changes nothing. */
    @Test
    void changeMerchantNotes() throws Exception {
        String orderId = String.valueOf(id());
        ShopOrder o = row(orderId, "out" + uid);
        index(indexed(orderId, 20, appId));
        // Registers the order at WeChat; an order without this record is refused, as the second
        // case shows.
        stub("/stub/wechat/shop/order", "{\"order_id\":" + orderId + ",\"status\":20}");
        ChangeMerchantNotesReqDto req = new ChangeMerchantNotesReqDto();
        req.setOrderId(orderId);
        req.setMerchantNotes("call first");
        shopOrderService.changeMerchantNotes(req);

        assertEquals("call first", orderMapper.selectByPrimaryKey(o.getId()).getMerchantNotes());
        refresh(index);
        assertEquals("call first", orderEsService.queryOrderByOrderId(orderId).getExtInfo().getMerchantNotes());
        assertEquals("call first", stub("/product/order/get?access_token=t", "{\"order_id\":" + orderId + "}")
                .path("order").path("ext_info").path("merchant_notes").asText());

        // unknown has a table row but no WeChat record: the service throws BusinessException and
        // the note stays "old".
        String unknown = String.valueOf(id());
        ShopOrder other = row(unknown, "out2" + uid);
        req.setOrderId(unknown);
        assertThrows(BusinessException.class, () -> shopOrderService.changeMerchantNotes(req));
        assertEquals("old", orderMapper.selectByPrimaryKey(other.getId()).getMerchantNotes());
        // A fresh id with neither a row nor a WeChat record gives IllegalArgumentException
        // instead.
        req.setOrderId(String.valueOf(id()));
        assertThrows(IllegalArgumentException.class, () -> shopOrderService.changeMerchantNotes(req));
    }

    /**
     * Sale price 9 and order price 7 are the raw values; detail() expects them multiplied by 100
     * for a source-2 order.
     */
    private OrderEsModel listed(int status, String title) {
        OrderEsModel m = indexed(String.valueOf(id()), status, appId);
        ProductInfo p = new ProductInfo();
        p.setTitle(title);
        // The sku id "s" plus order id is what an after-sale row sets, so list and detail can
        // match the after-sale to this product.
        p.setSkuId("s" + m.getOrderId());
        p.setSkuAttrs(new ArrayList<>());
        p.setSalePrice(9L);
        m.getOrderDetail().setProductInfos(Collections.singletonList(p));
        m.getOrderDetail().setPriceInfo(new PriceInfoDto());
        m.getOrderDetail().getPriceInfo().setOrderPrice(7L);
        AddressInfo address = new AddressInfo();
        address.setUserName("Wang");
        address.setTelNumber("13900000000");
        DeliveryInfoDto delivery = new DeliveryInfoDto();
        delivery.setAddressInfo(address);
        m.getOrderDetail().setDeliveryInfoDto(delivery);
        return m;
    }

    /** The shop's indexed orders: "to receive" (30) also lists those to be used (17); a product name narrows them; each product shows its after-sale. */
    @Test
    void list() throws Exception {
        // Statuses 30, 17 and 20: filtering by 30 returns the orders in 30 and 17, hence 2 rows
        // and a count of 2.
        OrderEsModel math = listed(30, "math " + uid);
        index(math, listed(17, "english " + uid), listed(20, "art " + uid));
        ShopOrderAftersale a = new ShopOrderAftersale();
        a.setOriginalOrderId(math.getOrderId());
        a.setSkuId("s" + math.getOrderId());
        a.setStatus(2);
        a.setIsDeleted(0);
        afterSaleMapper.insertSelective(a);

        OrderLisQueryParam q = new OrderLisQueryParam();
        q.setStatus(30);
        q.setPageDto(new PageDto());
        assertEquals(2, shopOrderService.list(q).size());
        assertEquals(2, q.getPageDto().getCount());
        // Status 0 with a name filter still finds the math order in status 30, so 0 adds no status
        // condition here and only "math" narrows the result.
        q.setStatus(0);
        q.setProductName("math");
        List<OrderListRespDto> found = shopOrderService.list(q);
        assertEquals(1, found.size());
        OrderListRespDto o = found.get(0);
        // After-sale status 2 comes from the row joined by order id and sku id; the name, address
        // and price 7 come from the index.
        assertEquals("math " + uid + " 2 Wang 7", o.getProductInfo().get(0).getProductName() + " " + o.getProductInfo().get(0).getAfterSaleStatus()
                + " " + o.getAddressUserName() + " " + o.getOrderPrice());
    }

    /** The stored order with its indexed products and its after-sales; a WeChat shop's amounts (source 2) are given times 100. */
    @Test
    void detail() throws Exception {
        OrderEsModel m = listed(20, "math " + uid);
        index(m);
        // The table row is set to source 2 with an address JSON, so the detail reads the customer
        // from the table and the prices from the index times 100: 9 becomes 900 and 7 becomes 700.
        ShopOrder o = row(m.getOrderId(), "out" + uid);
        o.setSource(2);
        o.setAddressinfo("{\"userName\":\"Zhao\",\"provinceName\":\"Hebei\"}");
        orderMapper.updateByPrimaryKeySelective(o);
        ShopOrderAftersale a = new ShopOrderAftersale();
        a.setOriginalOrderId(m.getOrderId());
        a.setSkuId("s" + m.getOrderId());
        // For this refund of 5, the after-sale's product price is expected as 500.
        a.setRefundAmount(5L);
        a.setCreateTime(new java.util.Date());
        a.setIsDeleted(0);
        afterSaleMapper.insertSelective(a);
        OrderDetailReqDto req = new OrderDetailReqDto();
        req.setOrderId(m.getOrderId());
        OrderDetailRespDto d = shopOrderService.detail(req);
        assertEquals("math " + uid + " 900 700 Zhao Hebei", d.getProductInfo().get(0).getProductName() + " " + d.getProductInfo().get(0).getProductPrice()
                + " " + d.getPriceInfo().getOrderPrice() + " " + d.getCustomerInfo().getAddressUserName() + " " + d.getCustomerInfo().getAddressProvinceName());
        assertEquals("math " + uid + " 500", d.getAfterSaleInfo().get(0).getProductName() + " " + d.getAfterSaleInfo().get(0).getProductPrice());
    }

    /** The export holds one row per order of the shop in the last year, its products in columns after the order's. */
    @Test
    void export() throws Exception {
        OrderEsModel math = listed(20, "math " + uid);
        // Orders in 20 and 30, both created now and so within the last year; the first column of a
        // row holds the order id.
        index(math, listed(30, "art " + uid));
        MockHttpServletResponse response = new MockHttpServletResponse();
        shopOrderService.export(response, new OrderLisQueryParam());
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(response.getContentAsByteArray())).sheet().doReadSync();
        assertEquals(2, rows.size());
        assertEquals(true, rows.stream().anyMatch(r -> r.get(0).equals(math.getOrderId()) && r.containsValue("math " + uid)));
    }

    /** An order without products is exported as its order columns only. */
    @Test
    void exportOrderWithoutProducts() throws Exception {
        OrderEsModel bare = listed(20, "none " + uid);
        // An empty product list must still give one row holding the order id.
        bare.getOrderDetail().setProductInfos(new ArrayList<>());
        index(bare);
        MockHttpServletResponse response = new MockHttpServletResponse();
        shopOrderService.export(response, new OrderLisQueryParam());
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(response.getContentAsByteArray())).sheet().doReadSync();
        assertEquals(1, rows.size());
        assertEquals(bare.getOrderId(), rows.get(0).get(0));
    }

    /** A status event of the shop (by its user name) fetches the order from WeChat: indexed and stored once, its coupons queued; a later event updates the index only. */
    @Test
    void handleOrderStatusUpdateEvent() throws Exception {
        long orderId = id();
        // WeChat's order as JSON, with its status filled in by String.format; it carries coupon id
        // "c" plus uid, customer notes "fast" and order price 800.
        String order = "{\"order_id\":" + orderId + ",\"status\":%d,\"create_time\":\"2026-12-01 10:00:00\",\"update_time\":\"2026-12-01 10:05:00\","
                + "\"open_id\":\"o" + uid + "\",\"order_detail\":{\"product_infos\":[],\"pay_info\":{\"pay_method\":\"wx\",\"prepay_time\":\"2026-12-01 10:00:00\","
                + "\"pay_time\":\"2026-12-01 10:01:00\"},\"price_info\":{\"product_price\":900,\"order_price\":800},"
                + "\"delivery_info\":{\"address_info\":{\"user_name\":\"Li\"}},\"coupon_info\":{\"coupon_id\":[\"c" + uid + "\"]}},\"ext_info\":{\"customer_notes\":\"fast\"}}";
        stub("/stub/wechat/shop/order", String.format(order, 20));
        ProductOrderStatusEvent event = new ProductOrderStatusEvent();
        // The event names the shop only by "gh_" plus uid; the handler resolves the shop from it,
        // and the stored row must carry that shop's biz id.
        event.setToUserName("gh_" + uid);
        ProductOrderStatusUpdateInfo info = new ProductOrderStatusUpdateInfo();
        info.setOrderId(orderId);
        event.setProductOrderStatusUpdate(info);
        shopOrderService.handleOrderStatusUpdateEvent(event);

        refresh(index);
        assertEquals(20, orderEsService.getOneById(String.valueOf(orderId)).getStatus());
        ShopOrder probe = new ShopOrder();
        probe.setOrderId(String.valueOf(orderId));
        ShopOrder stored = orderMapper.selectOne(probe);
        assertEquals(user.getBizId(), stored.getBizId());
        // An order that came from WeChat is stored with out order id 0; the price, notes and
        // status come from the fetched order.
        assertEquals("0 800 fast 20", stored.getOutOrderId() + " " + stored.getOrderPrice() + " " + stored.getCustomerNotes() + " " + stored.getStatus());
        // The order's coupon is queued in the Redis hash "shop:waitSyncCouponIds:" plus appId,
        // under its coupon id as the field.
        assertNotNull(stringRedisTemplate.opsForHash().get("shop:waitSyncCouponIds:" + appId, "c" + uid));

        // A second event with status 30 updates the index, while the table still holds exactly one
        // row for the order.
        stub("/stub/wechat/shop/order", String.format(order, 30));
        shopOrderService.handleOrderStatusUpdateEvent(event);
        refresh(index);
        assertEquals(30, orderEsService.getOneById(String.valueOf(orderId)).getStatus());
        assertEquals(1, orderMapper.selectCount(probe));
    }
}
