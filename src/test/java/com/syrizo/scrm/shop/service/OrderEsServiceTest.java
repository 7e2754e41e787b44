/*
 * Integration tests for OrderEsService, which writes shop orders and reads them back by id,
 * status, product and time. shop() creates a business with an authorized applet whose app id
 * scopes the inserts and the list and status counts. order() builds a minimal OrderItem with one
 * product and fixed prices. Written orders become readable only after a delay, so each test polls
 * up to 50 times every 200 ms, about ten seconds, before asserting. Order ids start from a random
 * base so repeated runs do not collide.
 */
package com.syrizo.scrm.shop.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.OrderItem;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.order.dto.AddressInfo;
import com.syrizo.scrm.order.dto.DeliveryInfoDto;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.OrderDetailDto;
import com.syrizo.scrm.order.dto.PriceInfoDto;
import com.syrizo.scrm.order.dto.ProductInfo;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.shop.dto.SaleStatisticDto;
import com.syrizo.scrm.shop.dto.order.OrderLisQueryParam;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class OrderEsServiceTest {
    @Autowired OrderEsService service;
    @Autowired AppletInfoMapper appletInfoMapper;
    @Autowired BusinessCustomerMapper businessCustomerMapper;

    /**
     * Builds an order with product and order price 10. The phone is "138" plus the last eight
     * digits of the id, zero-padded: id 1234567890123 gives 13867890123. Create and update time
     * are both set to created. An empty ExtInfo is attached so a merchant note can be added later.
     */
    static OrderItem order(long orderId, int status, String productId, long skuCnt, String title, String openId, String created) {
        ProductInfo product = new ProductInfo();
        product.setProductId(productId);
        product.setSkuCnt(skuCnt);
        product.setTitle(title);
        PriceInfoDto price = new PriceInfoDto();
        price.setProductPrice(10L);
        price.setOrderPrice(10L);
        AddressInfo address = new AddressInfo();
        address.setTelNumber("138" + String.format("%08d", orderId % 100000000));
        DeliveryInfoDto delivery = new DeliveryInfoDto();
        delivery.setAddressInfo(address);
        OrderDetailDto detail = new OrderDetailDto();
        detail.setProductInfos(Collections.singletonList(product));
        detail.setPriceInfo(price);
        detail.setDeliveryInfoDto(delivery);
        OrderItem item = new OrderItem();
        item.setOrderId(orderId);
        item.setStatus(status);
        item.setOpenId(openId);
        item.setCreateTime(created);
        item.setUpdateTime(created);
        item.setOrderDetail(detail);
        item.setExtInfo(new ExtInfo());
        return item;
    }

    /** A new business with an authorized applet; its app id. */
    String shop() {
        BusinessCustomer biz = new BusinessCustomer();
        // The corp id and the applet's app id take random UUID fragments: 8 characters for the
        // corp, 16 hex digits after "wxe" for the app id. The applet is authorized (authStatus 1)
        // and not deleted.
        biz.setCorpId("wwes" + UUID.randomUUID().toString().substring(0, 8));
        biz.setIsDeleted(0);
        businessCustomerMapper.insertSelective(biz);
        String appId = "wxe" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        AppletInfo info = new AppletInfo();
        info.setBizId(biz.getId());
        info.setCorpId(biz.getCorpId());
        info.setAppId(appId);
        info.setAuthStatus(1);
        info.setBusinessType(0);
        info.setIsDeleted(0);
        appletInfoMapper.insertSelective(info);
        return appId;
    }

    /** Orders written for a shop are found by id, status, product name and time order, counted per product, and take a merchant note. */
    @Test
    void writeQueryCountAndNote() throws InterruptedException {
        String appId = shop();
        // Random base between 1e9 and 9e12, so base + 2 stays a distinct positive id and the phone
        // padding still holds.
        long base = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000_000L);
        String product = "p" + base;
        // Three orders of one product: status 17 with 2 items for openA, status 30 with 3 for
        // openB, and status 10 with 5 for openA under another title.
        OrderItem paid = order(base, 17, product, 2, "Green Tea", "openA", "2026-11-01 10:00:00");
        OrderItem receiving = order(base + 1, 30, product, 3, "Green Tea", "openB", "2026-11-02 10:00:00");
        OrderItem unpaid = order(base + 2, 10, product, 5, "Black Coffee", "openA", "2026-11-03 10:00:00");

        service.batchInsertOrders(Arrays.asList(paid, receiving, unpaid), appId);
        // Waits until the last of the three is readable, or gives up after 50 tries.
        for (int i = 0; i < 50 && service.queryOrderByOrderId(String.valueOf(base + 2)) == null; i++) {
            Thread.sleep(200);
        }

        assertEquals(Integer.valueOf(10), service.queryOrderByOrderId(String.valueOf(base + 2)).getStatus());
        assertEquals(2, service.queryOrderByOrderIds(Arrays.asList(String.valueOf(base), String.valueOf(base + 1)), 0, 10).size());
        // Only the receiving order carries status 30 within this app id.
        assertEquals(1L, service.getOrderCountByStatus(30, appId));
        // Counts for the product cover only the first two orders: 2 orders, 2 + 3 = 5 items, and 2
        // open ids (openA, openB). The status 10 order with 5 items is left out.
        SaleStatisticDto sale = service.countStockNumByProductIds(Collections.singletonList(product)).get(product);
        assertEquals(2L, sale.getOrderCount());
        assertEquals(5L, sale.getTotalSaleCount());
        assertEquals(2L, sale.getDistinctOpenIdCount());

        OrderLisQueryParam all = new OrderLisQueryParam();
        // An empty query with both flags false returns all 3, newest creation first: base + 2,
        // base + 1, base.
        Pair<List<OrderEsModel>, Long> list = service.queryOrderList(all, false, false, appId);
        assertEquals(3L, list.getRight());
        assertEquals(Arrays.asList(String.valueOf(base + 2), String.valueOf(base + 1), String.valueOf(base)),
                list.getLeft().stream().map(OrderEsModel::getOrderId).collect(Collectors.toList()));
        // "Tea" matches both Green Tea orders, both created on or after the start time; only one
        // of them carries status 30. With both flags true, the expected total is 2.
        OrderLisQueryParam tea = new OrderLisQueryParam();
        tea.setProductName("Tea");
        tea.setStatus(30);
        tea.setOrderStartTime("2026-11-01 00:00:00");
        assertEquals(2L, service.queryOrderList(tea, true, true, appId).getRight());

        // The note is written by order id. existsOrderIds with the paid item returns the stored
        // model showing the note, with status 17 unchanged.
        service.updateMerchantNoteByOrderId(String.valueOf(base), "vip");
        OrderEsModel noted = service.existsOrderIds(Collections.singletonList(paid)).iterator().next();
        assertEquals("vip", noted.getExtInfo().getMerchantNotes());
        assertEquals(Integer.valueOf(17), noted.getStatus());
    }

    /** Sales are counted for every product asked for, more than ten too. */
    @Test
    void salesAreCountedForEveryProductAsked() throws InterruptedException {
        String appId = shop();
        long base = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000_000L);
        // Twelve products, one order each, so a per-product count limited to ten entries would
        // come up short.
        List<OrderItem> orders = new java.util.ArrayList<>();
        List<String> products = new java.util.ArrayList<>();
        for (int i = 0; i < 12; i++) {
            products.add("p" + (base + i));
            orders.add(order(base + i, 30, "p" + (base + i), 1, "Tea", "open" + i, "2026-11-01 10:00:00"));
        }

        service.batchInsertOrders(orders, appId);
        // Polls until all twelve products appear in the counts, or 50 tries pass.
        for (int i = 0; i < 50 && service.countStockNumByProductIds(products).size() < 12; i++) {
            Thread.sleep(200);
        }

        assertEquals(12, service.countStockNumByProductIds(products).size());
        // The twelfth product, past the first ten, is counted with exactly one order.
        assertEquals(1L, service.countStockNumByProductIds(products).get("p" + (base + 11)).getOrderCount());
    }
}
