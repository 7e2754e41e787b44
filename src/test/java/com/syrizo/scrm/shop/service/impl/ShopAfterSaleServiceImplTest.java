/*
 * Spring Boot integration tests for the after-sale service, run against the after-sale and order
 * tables, the order search index and the WeChat endpoints that stub seeds and queries. afterSale
 * inserts one after-sale row for an order id; order builds an index document whose product and sku
 * ids follow the same "p" and "s" plus order-id pattern, so the service can join the two; apply
 * builds an accept or reject request; status rereads a row. Each test seeds data, calls the
 * service, then checks the table, the lists built from the index or the WeChat state stub returns.
 */
package com.syrizo.scrm.shop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.entity.ShopOrderAftersale;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderAftersaleMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.order.dto.OrderDetailDto;
import com.syrizo.scrm.order.dto.PriceInfoDto;
import com.syrizo.scrm.order.dto.ProductInfo;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleChangeApplyDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleDetailReqDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleDetailRespDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleListReqDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleListRespDto;
import com.syrizo.scrm.shop.dto.aftersale.StatisticsCountByStatusRespDto;
import com.syrizo.scrm.shop.service.OrderEsService;
import com.syrizo.scrm.shop.service.ShopAfterSaleService;
import com.alibaba.excel.EasyExcel;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class ShopAfterSaleServiceImplTest extends ShopTestSupport {
    @Autowired ShopAfterSaleService afterSaleService;
    @Autowired ShopOrderAftersaleMapper afterSaleMapper;
    @Autowired ShopOrderMapper orderMapper;
    @Autowired OrderEsService orderEsService;
    /**
     * Read from the scrm.elasticsearch.shopOrderIndex property and passed to refresh after orders
     * are written, so the service's next query sees them.
     */
    @Value("${scrm.elasticsearch.shopOrderIndex}") String index;

    /**
     * Inserts an after-sale of the current biz and app for orderId, using a fresh id() as its
     * after-sale order id; the "p"/"s" product and sku ids match what order() indexes for the same
     * orderId.
     */
    private ShopOrderAftersale afterSale(String orderId, int type, int status) {
        ShopOrderAftersale a = new ShopOrderAftersale();
        a.setBizId(user.getBizId());
        a.setAppId(appId);
        a.setAftersaleOrderId(String.valueOf(id()));
        a.setOriginalOrderId(orderId);
        a.setProductId("p" + orderId);
        a.setSkuId("s" + orderId);
        a.setType(type);
        a.setReason(1);
        a.setStatus(status);
        // Refund amount 300 is the value the detail assertion expects back, and the export row is
        // expected to show it as "3.0".
        a.setRefundAmount(300L);
        a.setCreateTime(new Date());
        a.setIsDeleted(0);
        // status() later selects by a.getId(), so the insert must leave the generated key on this
        // object.
        afterSaleMapper.insertSelective(a);
        return a;
    }

    /**
     * Builds, without writing it, an index document in status 20 with one product at sale price
     * 500 and prices 500 - 40 = 460, the figures the list and detail assertions compare.
     */
    private OrderEsModel order(String orderId) {
        OrderEsModel m = new OrderEsModel();
        m.setOrderId(orderId);
        m.setStatus(20);
        m.setAppId(appId);
        m.setCreateTime(System.currentTimeMillis());
        m.setUpdateTime(System.currentTimeMillis());
        OrderDetailDto d = new OrderDetailDto();
        ProductInfo p = new ProductInfo();
        p.setProductId("p" + orderId);
        p.setSkuId("s" + orderId);
        p.setTitle("title" + orderId);
        p.setSalePrice(500L);
        p.setSkuAttrs(new ArrayList<>());
        d.setProductInfos(Collections.singletonList(p));
        PriceInfoDto price = new PriceInfoDto();
        price.setDiscountedPrice(40L);
        price.setProductPrice(500L);
        price.setOrderPrice(460L);
        d.setPriceInfo(price);
        m.setOrderDetail(d);
        return m;
    }

    /**
     * Type 1 accepts and type 2 rejects in changeApply; the reject reason "used" is later read
     * back from WeChat's record of the rejected after-sale.
     */
    private AfterSaleChangeApplyDto apply(ShopOrderAftersale a, int type) {
        AfterSaleChangeApplyDto dto = new AfterSaleChangeApplyDto();
        dto.setAfterSaleOrderId(a.getAftersaleOrderId());
        dto.setType(type);
        dto.setRejectReason("used");
        return dto;
    }

    /**
     * Reads the status from the table rather than the in-memory object, so the assertions see what
     * the service wrote.
     */
    private int status(ShopOrderAftersale a) {
        return afterSaleMapper.selectByPrimaryKey(a.getId()).getStatus();
    }

    /** Accepting sends WeChat the shop's first return address: a refund goes to refunding (11), a return to awaiting the goods (5);
     * rejecting gives 3 (refund) with the reason at WeChat; an after-sale WeChat doesn't know stays as it was. */
    @Test
    void changeApply() throws Exception {
        // Seeds the shop's registered info at WeChat with one return address, which accepting an
        // after-sale sends on.
        stub("/product/register/submit_basicinfo?access_token=t", "{\"name_info\":{},\"return_info\":{\"address_info\":{\"user_name\":\"Wang\"}}}");
        // The four start in status 2 with types 1, 2, 1, 1; only the second is a return.
        ShopOrderAftersale refund = afterSale("1", 1, 2);
        ShopOrderAftersale ret = afterSale("2", 2, 2);
        ShopOrderAftersale rejected = afterSale("3", 1, 2);
        ShopOrderAftersale unknown = afterSale("4", 1, 2);
        // Only three are registered at WeChat as MERCHANT_PROCESSING; unknown is left out so that
        // changeApply has to fail on it.
        for (ShopOrderAftersale a : new ShopOrderAftersale[] {refund, ret, rejected}) {
            stub("/stub/wechat/shop/aftersale", "{\"order_id\":" + a.getAftersaleOrderId() + ",\"status\":\"MERCHANT_PROCESSING\"}");
        }
        afterSaleService.changeApply(apply(refund, 1));
        afterSaleService.changeApply(apply(ret, 1));
        afterSaleService.changeApply(apply(rejected, 2));
        // One joined string checks all three statuses at once, giving a single readable failure
        // message.
        assertEquals("11 5 3", status(refund) + " " + status(ret) + " " + status(rejected));
        // The JsonNode stub returns for the batch_get query is WeChat's view of the rejected
        // after-sale; path(0) takes its only entry.
        JsonNode got = stub("/product/aftersale/batch_get?access_token=t", "{\"after_sale_order_id_list\":[" + rejected.getAftersaleOrderId() + "]}")
                .path("after_sale_order_list").path(0);
        assertEquals("MERCHANT_REJECTED used", got.path("status").asText() + " " + got.path("reject_reason").asText());
        // The failing call must not touch the row, so the status check comes after the throw and
        // still expects 2.
        assertThrows(BusinessException.class, () -> afterSaleService.changeApply(apply(unknown, 1)));
        assertEquals(2, status(unknown));
    }

    /** Counters by status of the merchant's after-sales: waiting 2, awaiting receipt 7, refund failed 12, overdue 8. */
    @Test
    void statisticsCountByStatus() {
        // Statuses 2, 2, 7, 12, 8, 9 give the counters 2, 1, 1, 1; the after-sale in status 9
        // falls in none of the four.
        for (int s : new int[] {2, 2, 7, 12, 8, 9}) {
            afterSale("1", 1, s);
        }
        StatisticsCountByStatusRespDto r = afterSaleService.statisticsCountByStatus();
        assertEquals("2 1 1 1", r.getWaitCount() + " " + r.getWaitReceiveCount() + " " + r.getRefundFailCount() + " " + r.getOverdueRefundCount());
    }

    /** The list joins each after-sale to its indexed order's product (also past the first 20 orders), filtered by status and paged;
     * the detail adds the stored order; the export writes them all. */
    @Test
    void listAndDetail() throws Exception {
        List<OrderEsModel> orders = new ArrayList<>();
        // 21 orders, each with one waiting refund (type 1, status 2), so the filtered list must
        // match an order beyond the twentieth.
        for (int i = 0; i < 21; i++) {
            String orderId = String.valueOf(id());
            orders.add(order(orderId));
            afterSale(orderId, 1, 2);
        }
        // A 22nd after-sale, a return in status 7 on the first order: the status-2 filter excludes
        // it, while the unfiltered count and the export include it.
        afterSale(orders.get(0).getOrderId(), 2, 7);
        orderEsService.batchWriteOrderAsync(orders);
        refresh(index);

        AfterSaleListReqDto req = new AfterSaleListReqDto();
        req.setAfterSaleStatus(2);
        // No PageDto is set, so the whole filtered list comes back: 21 rows, one per order.
        List<AfterSaleListRespDto> all = afterSaleService.list(req);
        assertEquals(21, all.size());
        for (AfterSaleListRespDto r : all) {
            // The name and the prices 500 and 40 come from the indexed order, not from the
            // after-sale row.
            assertEquals("title", r.getProductName().substring(0, 5));
            assertEquals("500 40", r.getProductPrice() + " " + r.getDiscountedPrice());
        }
        req.setAfterSaleStatus(null);
        // A default PageDto returns a first page of 10, and the service writes the total of 22
        // back into that same PageDto.
        req.setPageDto(new PageDto());
        assertEquals(10, afterSaleService.list(req).size());
        assertEquals(22, req.getPageDto().getCount());

        String orderId = orders.get(1).getOrderId();
        // The detail reads the order itself from the table, taking its price 460 and the userName
        // from the address JSON, while the product title still comes from the index.
        ShopOrder o = new ShopOrder();
        o.setBizId(user.getBizId());
        o.setAppId(appId);
        o.setOrderId(orderId);
        o.setStatus(20);
        o.setOrderPrice(460L);
        o.setAddressinfo("{\"userName\":\"Zhao\"}");
        o.setPayTime(new Date());
        o.setCreateTime(new Date());
        o.setIsDeleted(0);
        orderMapper.insertSelective(o);
        // Only the first order has two after-sales, so selectOne by the second order's id finds
        // exactly one.
        ShopOrderAftersale probe = new ShopOrderAftersale();
        probe.setOriginalOrderId(orderId);
        AfterSaleDetailReqDto d = new AfterSaleDetailReqDto();
        d.setAfterSaleOrderId(afterSaleMapper.selectOne(probe).getAftersaleOrderId());
        AfterSaleDetailRespDto detail = afterSaleService.detail(d);
        assertEquals("title" + orderId + " 460 Zhao 300", detail.getAfterSaleInfo().getProductName() + " " + detail.getAfterSaleInfo().getOrderAmount()
                + " " + detail.getAfterSaleInfo().getAddressUserName() + " " + detail.getAfterSaleInfo().getRefundAmount());
        assertEquals(orderId, detail.getOrderInfo().getOrderId());

        MockHttpServletResponse response = new MockHttpServletResponse();
        // An empty filter exports all 22 after-sales; EasyExcel reads the response bytes back, one
        // map of column index to text per row.
        afterSaleService.export(response, new AfterSaleListReqDto());
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(response.getContentAsByteArray())).sheet().doReadSync();
        assertEquals(22, rows.size());
        assertEquals(true, rows.stream().anyMatch(r -> r.containsValue(orderId) && r.containsValue("title" + orderId) && r.containsValue("3.0")));
    }
}
