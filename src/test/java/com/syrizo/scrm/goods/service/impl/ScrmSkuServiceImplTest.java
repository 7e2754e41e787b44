/*
 * Checks the service that stores products other systems push in under their own out product ids,
 * running in a Spring context. Each test picks a random business id so its products stay apart
 * from other data. It adds products built by req, then reads them back by out id, by product id,
 * by title page, and through the sku mapper. Every req carries two skus: one with an out sku id
 * derived from the business id, one without.
 */
package com.syrizo.scrm.goods.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.ScrmSkuService;
import com.syrizo.scrm.common.service.dto.req.ScrmProductQueryReq;
import com.syrizo.scrm.common.service.dto.req.ScrmSkuAddReq;
import com.syrizo.scrm.common.service.dto.req.ScrmSkuItemDto;
import com.syrizo.scrm.common.service.dto.req.ScrmSkuProductReq;
import com.syrizo.scrm.common.service.dto.resp.ScrmSkuProductResp;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Products that other systems push in by their own ids: added once, updated by the same out id, looked up by either id. */
@SpringBootTest(classes = Main.class)
class ScrmSkuServiceImplTest {
    @Autowired ScrmSkuService scrmSkuService;
    @Autowired ShopSkuMapper skuMapper;

    /**
     * Prices are 500 and 200. The first sku's out sku id is 'os' plus the business id, so a second
     * req for the same business names the same sku.
     */
    static ScrmSkuAddReq req(long bizId, String outProductId, String title) {
        ScrmSkuItemDto own = new ScrmSkuItemDto();
        own.setOutSkuId("os" + bizId);
        own.setSalePrice(500L);
        ScrmSkuItemDto plain = new ScrmSkuItemDto();
        plain.setSalePrice(200L);
        ScrmSkuAddReq req = new ScrmSkuAddReq();
        req.setBizId(bizId);
        req.setSource(1);
        req.setOutProductId(outProductId);
        req.setTitle(title);
        req.setSkus(Arrays.asList(own, plain));
        return req;
    }

    @Test
    void productIsAddedOnceAndFoundByEitherId() {
        // Any id from one million up to half of Long.MAX_VALUE, which makes a clash with an
        // existing business's products unlikely.
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000L, Long.MAX_VALUE / 2);
        String out = "out" + bizId;
        scrmSkuService.add(req(bizId, out, "商品" + bizId));
        ScrmProductQueryReq query = new ScrmProductQueryReq();
        query.setBizId(bizId);
        query.setOutProductIds(Collections.singletonList(out));
        List<ScrmSkuProductResp> found = scrmSkuService.queryProductListById(query);
        assertEquals(1, found.size());
        String productId = found.get(0).getProductId();
        // Both skus of req are stored, including the one without an out sku id.
        assertEquals(2, found.get(0).getSkus().size());
        // products of the program's own sources answer their own product id
        assertEquals(Collections.singletonList(productId), scrmSkuService.querySkuNoByProductIds(query));
        List<String> skuIds = scrmSkuService.querySkuOutSkuIdsByProductIds(Collections.singletonList(productId));
        assertEquals(4, skuIds.size());
        assertTrue(skuIds.contains("os" + bizId));
        assertEquals("商品" + bizId, scrmSkuService.querySpuSimpleInfo(bizId, productId).getTitle());

        // the same out id updates the product; another out id with a title already there adds nothing
        scrmSkuService.add(req(bizId, out, "改名" + bizId));
        // A different out id with a title already present adds no product, so the query by both
        // ids below finds only one.
        scrmSkuService.add(req(bizId, "other" + bizId, "改名" + bizId));
        query.setOutProductIds(null);
        // Queries by product id this time, using the first product's id and an out id that was
        // never stored as a product.
        query.setProductIds(Arrays.asList(productId, "other" + bizId));
        found = scrmSkuService.queryProductListById(query);
        assertEquals(1, found.size());
        assertEquals("改名" + bizId, found.get(0).getTitle());
        ScrmSkuProductReq page = new ScrmSkuProductReq();
        page.setBizId(bizId);
        // Searches by part of the new title, and the service fills the page dto with the total
        // count.
        page.setTitle("改名");
        page.setPageDto(new PageDto());
        assertEquals(productId, scrmSkuService.queryProductInfoList(page).get(0).getProductId());
        assertEquals(1, page.getPageDto().getCount());
        // An unknown product id throws BusinessException with this message instead of returning
        // null.
        assertEquals("商品不存在", assertThrows(BusinessException.class, () -> scrmSkuService.querySpuSimpleInfo(bizId, "none")).getMessage());
    }

    @Test
    void addingAgainStoresNewSkusAndChangesKnownOnes() {
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000L, Long.MAX_VALUE / 2);
        String out = "out" + bizId;
        scrmSkuService.add(req(bizId, out, "商品" + bizId));
        ScrmSkuAddReq again = req(bizId, out, "商品" + bizId);
        ScrmSkuItemDto added = new ScrmSkuItemDto();
        added.setOutSkuId("on" + bizId);
        added.setSalePrice(100L);
        // Arrays.asList allows set but not add, so the plain sku is replaced by a new one with out
        // id 'on' at price 100.
        again.getSkus().set(1, added);
        // The known sku comes back at 300 in place of 500.
        again.getSkus().get(0).setSalePrice(300L);
        scrmSkuService.add(again);

        ScrmProductQueryReq query = new ScrmProductQueryReq();
        query.setBizId(bizId);
        query.setOutProductIds(Collections.singletonList(out));
        String productId = scrmSkuService.queryProductListById(query).get(0).getProductId();
        // Collectors.toMap throws on a repeated key, so this also checks that no out sku id is
        // stored twice.
        Map<String, Long> prices = skuMapper.queryByStringProductId(productId).stream()
                .collect(Collectors.toMap(ShopSku::getOutSkuId, ShopSku::getSalePrice));
        // Three skus: the plain one from the first add is still there, next to the repriced one
        // and the new one.
        assertEquals(3, prices.size());
        assertEquals(300L, prices.get("os" + bizId));
        assertEquals(100L, prices.get("on" + bizId));
    }

    /** An empty list of product ids finds none of the business's products. */
    @Test
    void emptyProductIdsFindNothing() {
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000L, Long.MAX_VALUE / 2);
        scrmSkuService.add(req(bizId, "out" + bizId, "商品" + bizId));
        ScrmProductQueryReq query = new ScrmProductQueryReq();
        query.setBizId(bizId);
        // An empty list rather than null: the business does hold a product, yet nothing comes
        // back.
        query.setProductIds(Collections.emptyList());
        assertTrue(scrmSkuService.queryProductListById(query).isEmpty());
    }
}
