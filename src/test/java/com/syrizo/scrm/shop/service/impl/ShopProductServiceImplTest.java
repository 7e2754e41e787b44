/*
 * Integration tests that drive ShopProductService inside a full Spring Boot context against the
 * WeChat-shaped HTTP server reached through stub(), the local product and sku tables, Redis and
 * Elasticsearch. Each test makes its own product with newSpu and reads it back at WeChat through
 * remote or skus, or from the local table through local. Posting to "/stub/wechat/shop/spu"
 * overwrites the product's status on that server, so a test calls audited first wherever listing
 * or editing must pass. Tests that read the table or the index first seed both with
 * checkExistInDbAndInsert and checkExistInEsAndInsert.
 */
package com.syrizo.scrm.shop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SpuItemDto;
import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.shop.dto.SpuProductIdReq;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.goods.resp.SpuStatusStatisticResp;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.goods.resp.SpuListItem;
import com.syrizo.scrm.shop.dto.spu.req.SpuAddReq;
import com.syrizo.scrm.shop.dto.spu.req.SpuListQueryParam;
import com.syrizo.scrm.shop.dto.spu.req.SpuUpdateReq;
import com.syrizo.scrm.shop.service.ShopProductService;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.client.RequestOptions;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class ShopProductServiceImplTest extends ShopTestSupport {
    @Autowired ShopProductService productService;
    @Autowired ShopSpuMapper spuMapper;
    @Autowired ShopSkuMapper skuMapper;
    @Autowired StringRedisTemplate stringRedisTemplate;
    /**
     * Name of the product index, used both for the direct GetRequest lookups and for the refresh
     * before searching.
     */
    @Value("${scrm.elasticsearch.shopProductIndex}") String index;

    /**
     * Adds one product with three categories and a single sku (price 990, stock 5); the uid in the
     * title ties the product to this test's merchant in later assertions.
     */
    private SpuItemDto newSpu() {
        return productService.add(JSON.parseObject("{\"title\":\"course " + uid + "\",\"headImg\":[\"https://mmbiz.qpic.cn/h.png\"],"
                + "\"descInfo\":{\"imgs\":[]},\"cats\":[{\"catId\":1},{\"catId\":2},{\"catId\":3}],\"productType\":2,"
                + "\"couponcodeInfo\":{\"verifyType\":0,\"validInfo\":{\"validType\":2,\"validDayNum\":30}},"
                + "\"skus\":[{\"salePrice\":990,\"stockNum\":5,\"thumbImg\":\"https://mmbiz.qpic.cn/s.png\",\"skuAttrs\":[]}]}", SpuAddReq.class));
    }

    /**
     * Fetches the local row by this test's appId plus the product id as a string, which is how the
     * table stores it.
     */
    private ShopSpu local(long productId) {
        ShopSpu probe = new ShopSpu();
        probe.setAppId(appId);
        probe.setProductId(String.valueOf(productId));
        return spuMapper.selectOne(probe);
    }

    /**
     * Reads the product from the WeChat side under the fixed token "t"; callers look under
     * data.spu.
     */
    private JsonNode remote(long productId) throws Exception {
        return stub("/product/spu/get?access_token=t", "{\"product_id\":" + productId + "}");
    }

    /** A new product goes to WeChat with its own out ids and skus, and comes back as WeChat holds it (auditing). */
    @Test
    void add() throws Exception {
        SpuItemDto spu = newSpu();
        // Right after add, WeChat reports status 0 and edit status 2, the auditing state the other
        // tests must change before listing or editing.
        assertEquals("course " + uid + " 0 2", spu.getTitle() + " " + spu.getStatus() + " " + spu.getEditStatus());
        JsonNode skus = stub("/product/sku/get_list?access_token=t", "{\"product_id\":" + spu.getProductId() + "}").path("skus");
        assertEquals(1, skus.size());
        // The sku must carry the product's own out id, so add has to pass the out_product_id
        // returned for the spu down to its skus.
        assertEquals("990 " + spu.getOutProductId(), skus.path(0).path("sale_price").asText() + " " + skus.path(0).path("out_product_id").asText());
    }

    /** An auditing product can't be listed; once audited, listing and delisting reach WeChat and the local row; deleting removes it
     * at WeChat and marks it deleted in the table and the index. */
    @Test
    void listingDelistingDel() throws Exception {
        SpuItemDto spu = newSpu();
        long productId = spu.getProductId();
        // Seeds the local row and the index document, which local and the Elasticsearch GetRequest
        // below read.
        productService.checkExistInDbAndInsert(appId, Collections.singletonList(String.valueOf(productId)), Collections.singletonList(spu));
        productService.checkExistInEsAndInsert(Collections.singletonList(spu), appId);
        SpuProductIdReq req = new SpuProductIdReq();
        req.setProductId(String.valueOf(productId));
        // Still in the auditing state from add, so listing must refuse before any status change.
        assertThrows(IllegalArgumentException.class, () -> productService.listing(req));

        // Overwrites the product at WeChat with status 0 and edit status 4; after this the same
        // listing call goes through.
        stub("/stub/wechat/shop/spu", "{\"product_id\":" + productId + ",\"out_product_id\":\"" + spu.getOutProductId() + "\",\"status\":0,\"edit_status\":4}");
        productService.listing(req);
        assertEquals(5, remote(productId).path("data").path("spu").path("status").asInt());
        // Alongside WeChat's status 5, the local row's edit status is checked to be 2.
        assertEquals(2, local(productId).getEditStatus());
        productService.delisting(req);
        assertEquals(11, remote(productId).path("data").path("spu").path("status").asInt());
        assertEquals(11, local(productId).getStatus());

        // Deletion is checked in three places: WeChat answers error code 9401020 for the product,
        // the row has isDeleted 1, and the index document, keyed by the product id, has isDeleted
        // 1 too.
        productService.del(req);
        assertEquals(9401020, remote(productId).path("errcode").asInt());
        assertEquals(1, local(productId).getIsDeleted());
        assertEquals(1, es.get(new GetRequest(index, "doc", String.valueOf(productId)), RequestOptions.DEFAULT).getSourceAsMap().get("isDeleted"));
    }

    private JsonNode skus(long productId) throws Exception {
        return stub("/product/sku/get_list?access_token=t", "{\"product_id\":" + productId + "}").path("skus");
    }

    /**
     * Marks the product as passed at WeChat (status 0, edit status 4), keeping its ids so later
     * reads still find it.
     */
    private void audited(SpuItemDto spu) throws Exception {
        stub("/stub/wechat/shop/spu", "{\"product_id\":" + spu.getProductId() + ",\"out_product_id\":\"" + spu.getOutProductId() + "\",\"status\":0,\"edit_status\":4}");
    }

    /**
     * The skus text is placed verbatim inside a JSON array, so callers join several sku objects
     * with commas.
     */
    private void update(SpuItemDto spu, String skus) {
        productService.update(JSON.parseObject("{\"productId\":\"" + spu.getProductId() + "\",\"title\":\"renamed\",\"headImg\":[\"https://mmbiz.qpic.cn/h.png\"],\"descInfo\":{\"imgs\":[]},"
                + "\"cats\":[{\"catId\":1},{\"catId\":2},{\"catId\":3}],\"productType\":2,"
                + "\"couponcodeInfo\":{\"verifyType\":0,\"validInfo\":{\"validType\":2,\"validDayNum\":30}},\"skus\":[" + skus + "]}", SpuUpdateReq.class));
    }

    /**
     * With old given, its sku_id is sent so the service keeps and reprices that sku; with null no
     * skuId is sent and the sku is new, e.g. sku(null, "b" + uid, spu, 300) yields a new sku "b…"
     * at 300.
     */
    private String sku(JsonNode old, String outSkuId, SpuItemDto spu, long price) {
        return "{" + (old == null ? "" : "\"skuId\":\"" + old.path("sku_id").asText() + "\",") + "\"productId\":\"" + spu.getProductId()
                + "\",\"outProductId\":\"" + spu.getOutProductId() + "\",\"outSkuId\":\"" + outSkuId + "\",\"salePrice\":" + price + ",\"stockNum\":5,\"skuAttrs\":[]}";
    }

    /** An auditing product can't be edited; an audited one gets its fields at WeChat, kept skus their new price, new skus added,
     * skus left out deleted. */
    @Test
    void update() throws Exception {
        SpuItemDto spu = newSpu();
        JsonNode a = skus(spu.getProductId()).path(0);
        // Before audited the product is still auditing, so the edit is refused.
        assertThrows(IllegalArgumentException.class, () -> update(spu, sku(a, a.path("out_sku_id").asText(), spu, 1200)));
        audited(spu);
        update(spu, sku(a, a.path("out_sku_id").asText(), spu, 1200) + "," + sku(null, "b" + uid, spu, 300));
        // The edit renames the product and puts its edit status back to 2.
        assertEquals("renamed 2", remote(spu.getProductId()).path("data").path("spu").path("title").asText() + " "
                + remote(spu.getProductId()).path("data").path("spu").path("edit_status").asText());
        TreeSet<String> prices = new TreeSet<>();
        // Prices of the new sku get a "b" prefix so the sorted set shows which sku has which
        // price: kept sku a at 1200 and new sku b at 300 give "[1200, b300]".
        skus(spu.getProductId()).forEach(k -> prices.add(k.path("out_sku_id").asText().equals("b" + uid) ? "b" + k.path("sale_price").asText() : k.path("sale_price").asText()));
        assertEquals("[1200, b300]", prices.toString());

        // The previous edit put the product back under audit, so it must be marked passed again
        // before the next edit.
        audited(spu);
        JsonNode b = null;
        // Picks out sku b by its out_sku_id; if none matched, b would stay null and the edit below
        // would send b as a new sku.
        for (JsonNode k : skus(spu.getProductId())) {
            b = k.path("out_sku_id").asText().equals("b" + uid) ? k : b;
        }
        // Sending only b means sku a is left out, so the service deletes it at WeChat.
        update(spu, sku(b, "b" + uid, spu, 300));
        assertEquals(1, skus(spu.getProductId()).size());
        assertEquals("b" + uid, skus(spu.getProductId()).path(0).path("out_sku_id").asText());
    }

    /** Two new skus can be added in one edit, beside a kept one. */
    @Test
    void updateAddsTwoSkus() throws Exception {
        SpuItemDto spu = newSpu();
        JsonNode a = skus(spu.getProductId()).path(0);
        audited(spu);
        update(spu, sku(a, a.path("out_sku_id").asText(), spu, 1200) + "," + sku(null, "b" + uid, spu, 300) + "," + sku(null, "c" + uid, spu, 400));
        TreeSet<String> prices = new TreeSet<>();
        skus(spu.getProductId()).forEach(k -> prices.add(k.path("sale_price").asText()));
        // The TreeSet sorts strings, not numbers, so "1200" comes before "300" and "400".
        assertEquals("[1200, 300, 400]", prices.toString());
    }

    /** The shop's indexed products with their local stock (sum of the skus). */
    @Test
    void list() throws Exception {
        SpuItemDto spu = newSpu();
        long productId = spu.getProductId();
        productService.checkExistInDbAndInsert(appId, Collections.singletonList(String.valueOf(productId)), Collections.singletonList(spu));
        productService.checkExistInEsAndInsert(Collections.singletonList(spu), appId);
        // Two local skus with stock 3 and 4 are inserted straight into the table under random ids
        // from id().
        for (long stock : new long[] {3, 4}) {
            ShopSku sku = new ShopSku();
            sku.setAppId(appId);
            sku.setProductId(String.valueOf(productId));
            sku.setSkuId(String.valueOf(id()));
            sku.setStockNum(stock);
            sku.setIsDeleted(0);
            skuMapper.insertSelective(sku);
        }
        // Makes the just-indexed document searchable before list runs its query.
        refresh(index);
        SpuListQueryParam param = new SpuListQueryParam();
        param.setPageDto(new PageDto());
        List<SpuListItem> items = productService.list(param);
        // The merchant is new for each test, so exactly one product and a page count of 1 are
        // expected.
        assertEquals(1, items.size());
        assertEquals(1, param.getPageDto().getCount());
        SpuListItem item = items.get(0);
        // The stock is 7 = 3 + 4 from the two local rows; the stock of 5 held at WeChat is not
        // counted.
        assertEquals(spu.getTitle() + " 7", item.getTitle() + " " + item.getStockNum());
    }

    /** A product event of the shop (by its user name) copies WeChat's product and skus into the table and the index; a later one
     * updates the row and drops the skus WeChat no longer has. */
    @Test
    void updateLocalSpuByProductId() throws Exception {
        SpuItemDto spu = newSpu();
        long productId = spu.getProductId();
        String sku = skus(productId).path(0).path("sku_id").asText();
        // The shop is named by the user name ShopTestSupport gave its applet ("gh_" + uid), not by
        // the appId.
        productService.updateLocalSpuByProductId("gh_" + uid, String.valueOf(productId));
        assertEquals("0 2", local(productId).getStatus() + " " + local(productId).getEditStatus());
        assertEquals(sku, skuMapper.queryByProductId(appId, productId).get(0).getSkuId());
        assertEquals(true, es.get(new GetRequest(index, "doc", String.valueOf(productId)), RequestOptions.DEFAULT).isExists());

        // Removes the only sku at WeChat and then sets status 5 and edit status 4, so the second
        // sync must update the row and drop the local sku.
        stub("/product/sku/del?access_token=t", "{\"sku_id\":" + sku + "}");
        stub("/stub/wechat/shop/spu", "{\"product_id\":" + productId + ",\"out_product_id\":\"" + spu.getOutProductId() + "\",\"status\":5,\"edit_status\":4}");
        productService.updateLocalSpuByProductId("gh_" + uid, String.valueOf(productId));
        assertEquals("5 4", local(productId).getStatus() + " " + local(productId).getEditStatus());
        assertEquals(0, skuMapper.queryByProductId(appId, productId).size());
    }

    /** The detail is WeChat's product with its skus, each category named from the shop's cached categories (blank when not cached). */
    @Test
    void detail() throws Exception {
        SpuItemDto spu = newSpu();
        // Only category 1 is cached in the shop's Redis hash; category 2 gets no cached name.
        stringRedisTemplate.opsForHash().put("shop:category:" + appId, "1", "{\"catId\":1,\"name\":\"Education\"}");
        SpuProductIdReq req = new SpuProductIdReq();
        req.setProductId(String.valueOf(spu.getProductId()));
        Map<String, Object> d = productService.detail(req);
        assertEquals("course " + uid + " 1 990", d.get("title") + " " + ((List<?>) d.get("skus")).size() + " "
                + ((Map<?, ?>) ((List<?>) d.get("skus")).get(0)).get("salePrice"));
        // The expected text ends in a space because category 2's name comes back blank.
        assertEquals("Education ", ((Map<?, ?>) ((List<?>) d.get("cats")).get(0)).get("name") + " " + ((Map<?, ?>) ((List<?>) d.get("cats")).get(1)).get("name"));
    }

    /** Local products of the shop counted by status: 0 waiting, 5 listed, 11/12/13 delisted, 6 deleted. */
    @Test
    void statusCount() {
        // Six rows with statuses 0, 5, 5, 11, 12, 6 give total 6, waiting 1, listed 2, delisted 2
        // (11 and 12) and deleted 1.
        for (int s : new int[] {0, 5, 5, 11, 12, 6}) {
            ShopSpu spu = new ShopSpu();
            spu.setAppId(appId);
            spu.setProductId(String.valueOf(id()));
            spu.setStatus(s);
            spu.setIsDeleted(0);
            spuMapper.insertSelective(spu);
        }
        SpuStatusStatisticResp r = productService.statusCount();
        assertEquals("6 1 2 2 1", r.getTotalCount() + " " + r.getWaitListCount() + " " + r.getListingCount() + " " + r.getDelistCount() + " " + r.getDeleteCount());
    }
}
