/*
 * Writes goods into the search index through GoodsEsService and reads them back with its list
 * query, all under one random business id so other documents in the shared index never match. The
 * test's steps run in order against one index state: writes, then filtered searches, then a
 * rename, a status change, a partial price update and a soft delete. Each change is checked by
 * searching again. Each search first refreshes the index.
 */
package com.syrizo.scrm.goods.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.goods.model.ProductEsModel;
import com.syrizo.scrm.goods.req.SpuListQueryParam;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** The goods index: written, searched by business, source, code, name and price, updated, delisted and soft-deleted. */
@SpringBootTest(classes = Main.class)
class GoodsEsServiceTest {
    @Autowired GoodsEsService goodsEsService;
    @Autowired RestHighLevelClient es;
    @Value("${scrm.elasticsearch.shopProductIndex}") String index;

    /**
     * Drawn fresh for each test instance, so the business filter in every search almost surely
     * sees only the documents written here.
     */
    long bizId = ThreadLocalRandom.current().nextLong(1_000_000L, Long.MAX_VALUE / 2);

    ProductEsModel model(String productId, int source, long price) {
        ProductEsModel m = new ProductEsModel();
        m.setProductId(productId);
        m.setOutProductId("o" + productId);
        m.setTitle("好课" + productId);
        m.setBizId(bizId);
        m.setSource(source);
        m.setPrice(price);
        m.setStatus(5);
        m.setIsDeleted(0);
        // Derives the update time from the price, so each document gets a distinct time: price 100
        // gives 100 000 ms after the epoch.
        m.setUpdateTime(new Date(price * 1000L));
        return m;
    }

    List<String> ids(SpuListQueryParam param) throws Exception {
        // Elasticsearch search is near-real-time, so without this refresh documents written a
        // moment ago may not be visible yet.
        es.indices().refresh(new RefreshRequest(index));
        // The business filter is forced onto every query, whatever else the parameter carries.
        param.setBizId(bizId);
        return goodsEsService.queryProductList(param, true).getLeft().stream().map(ProductEsModel::getProductId).collect(Collectors.toList());
    }

    @Test
    void productsAreIndexedSearchedAndChanged() throws Exception {
        // The ids are string concatenations: a bizId of 1234567 gives product ids "12345671" and
        // "12345672".
        String a = bizId + "1";
        String b = bizId + "2";
        goodsEsService.writeProduct(model(a, 1, 100));
        // The third product has source 2, the source the next assertion expects to be dropped when
        // no source is asked for.
        goodsEsService.batchInsertProduct(Arrays.asList(model(b, 3, 300), model(bizId + "3", 2, 200)));
        // no source asked: the WeChat shop's goods are left out
        assertEquals(Arrays.asList(a, b), ids(new SpuListQueryParam()));
        // A range of 100 to 200 matches a at 100 but not b at 300; the product priced 200 is still
        // left out by its source.
        SpuListQueryParam price = new SpuListQueryParam();
        price.setMinPrice(100L);
        price.setMaxPrice(200L);
        assertEquals(Collections.singletonList(a), ids(price));
        SpuListQueryParam code = new SpuListQueryParam();
        // The code query matches the outside product id, which model() builds as "o" plus the
        // product id.
        code.setProductCodeQuery("o" + b);
        assertEquals(Collections.singletonList(b), ids(code));

        // A full model with only the title changed, so the update replaces nothing else the later
        // searches depend on.
        ProductEsModel renamed = model(a, 1, 100);
        renamed.setTitle("新名" + a);
        assertTrue(goodsEsService.updateProduct(renamed));
        SpuListQueryParam name = new SpuListQueryParam();
        name.setProductNameQuery("新名" + a);
        assertEquals(Collections.singletonList(a), ids(name));

        // Once b has status 11, a listing filter of status 1 returns only a.
        goodsEsService.updateProductStatus(b, bizId, 11);
        SpuListQueryParam listed = new SpuListQueryParam();
        listed.setStatus(1);
        assertEquals(Collections.singletonList(a), ids(listed));
        // Only id and price are set; b is still found under its business afterwards, so this
        // update leaves the other fields in place.
        ProductEsModel cheaper = new ProductEsModel();
        cheaper.setProductId(b);
        cheaper.setPrice(50L);
        goodsEsService.batchUpdate(Collections.singletonList(cheaper));
        // Clearing the lower bound leaves the range open below, so b at 50 is the only product at
        // or under 60.
        price.setMinPrice(null);
        price.setMaxPrice(60L);
        assertEquals(Collections.singletonList(b), ids(price));
        // After the soft delete a drops out of the default listing while the delisted b still
        // shows.
        assertTrue(goodsEsService.delProduct(a, bizId));
        assertEquals(Collections.singletonList(b), ids(new SpuListQueryParam()));
    }
}
