/*
 * Checks the product sync. ProductCreatePullService stores spus of one status with their skus,
 * indexes them in ES and keeps a running total per status in Redis. SkuCreatePullServcie.syncSku
 * matches a product's stored skus to the remote list. SpuUpdateService renews spus already stored.
 * The helpers post spus and skus, read rows back by app id, and insert local skus directly so that
 * a sync has something to update or delete.
 */
package com.syrizo.scrm.shop.service.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SpuItemDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.shop.service.ProductEsService;
import com.syrizo.scrm.shop.service.datasync.updateService.SpuUpdateService;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class ProductPullServiceTest extends ShopSyncTestSupport {
    @Autowired ShopSpuMapper spuMapper;
    @Autowired ShopSkuMapper skuMapper;
    @Autowired SkuCreatePullServcie skuPull;
    @Autowired SpuUpdateService spuUpdateService;
    @Autowired ProductEsService productEsService;

    /**
     * Status of the product in ES. Because of iterator().next(), it throws NoSuchElementException
     * if existsProducts returns nothing.
     */
    Integer esStatus(long productId) {
        SpuItemDto dto = new SpuItemDto();
        dto.setProductId(productId);
        return productEsService.existsProducts(java.util.Collections.singletonList(dto)).iterator().next().getStatus();
    }

    /**
     * edit_status is fixed at 4. In the first test the status also serves as the pull's filter.
     */
    void spu(long productId, int status) {
        put("spu", "{\"product_id\":" + productId + ",\"out_product_id\":\"o" + productId + "\",\"title\":\"Tea\",\"status\":"
                + status + ",\"edit_status\":4}");
    }

    /**
     * Posts a sku with the given stock, prices 100 and 120, and a fixed status of 5.
     */
    void sku(long productId, long skuId, long stock) {
        put("sku", "{\"sku_id\":" + skuId + ",\"product_id\":" + productId + ",\"sale_price\":100,\"market_price\":120,"
                + "\"stock_num\":" + stock + ",\"status\":5}");
    }

    ShopSpu localSpu(long productId) {
        ShopSpu probe = new ShopSpu();
        probe.setAppId(appId);
        probe.setProductId(String.valueOf(productId));
        return spuMapper.selectOne(probe);
    }

    List<ShopSku> skus(long productId) {
        return skuMapper.queryByProductId(appId, productId);
    }

    /**
     * Inserts a sku row straight into MariaDB, bypassing any sync, with isDeleted 0 and the given
     * stock.
     */
    ShopSku localSku(long productId, long skuId, long stock) {
        ShopSku s = new ShopSku();
        s.setAppId(appId);
        s.setProductId(String.valueOf(productId));
        s.setSkuId(String.valueOf(skuId));
        s.setStockNum(stock);
        s.setIsDeleted(0);
        s.setCreateTime(new Date());
        skuMapper.insertSelective(s);
        return s;
    }

    /** Product pull stores each spu of its status, page by page, with its skus and keeps the count per status; the sku sync inserts, updates and deletes. */
    @Test
    void productPullAndSkuSync() {
        int status = ThreadLocalRandom.current().nextInt(900000, 999999);
        long p = id();
        long k1 = id();
        long k2 = id();
        spu(p, status);
        sku(p, k1, 3);
        sku(p, k2, 4);
        // Twenty more spus of the same status, which makes 21 with p, the total checked below.
        for (int i = 0; i < 20; i++) {
            spu(id(), status);
        }
        ProductCreatePullService pull = context.getBean(ProductCreatePullService.class);
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("status", status);
        // The map is built here instead of through pull(), which would set status alone;
        // needEditSpu is given as 0.
        params.put("needEditSpu", 0);
        pull.setExtParamMap(params);

        pull.running(appId);

        assertEquals(Integer.valueOf(status), localSpu(p).getStatus());
        assertEquals(2, skus(p).size());
        // 21 is p plus the 20 extra spus, kept under a key that ends in :0.
        assertEquals("21", redis.opsForHash().get(appId, "productCreateTotalNum:" + status + ":0"));
        assertEquals(Integer.valueOf(status), esStatus(p));

        // the next pull resumes at the page after the stored count and takes only what is new
        long p2 = id();
        spu(p2, status);
        // A second run on the same bean takes only the one new spu, so the total rises from 21 to
        // 22.
        pull.running(appId);
        assertEquals(Integer.valueOf(status), localSpu(p2).getStatus());
        assertEquals("22", redis.opsForHash().get(appId, "productCreateTotalNum:" + status + ":0"));

        long gone = id();
        // gone is a local sku absent from the remote list and is expected to be removed. k1 is
        // posted again with stock 9 and is expected to be updated.
        localSku(p, gone, 1);
        sku(p, k1, 9);
        skuPull.syncSku(appId, p, false);
        List<ShopSku> after = skus(p);
        // Two rows remain, k1 and k2, and gone has been removed.
        assertEquals(2, after.size());
        assertEquals(9L, after.stream().filter(s -> s.getSkuId().equals(String.valueOf(k1))).findFirst().get().getStockNum());
    }

    /** The spu renewal takes the shop's unfinished spus, refreshes their status from WeChat and matches their skus. */
    @Test
    void spuUpdateRenewsStatusAndSkus() throws InterruptedException {
        long p = id();
        long kept = id();
        long added = id();
        long gone = id();
        ShopSpu row = new ShopSpu();
        row.setAppId(appId);
        row.setProductId(String.valueOf(p));
        row.setStatus(5);
        row.setEditStatus(4);
        row.setIsDeleted(0);
        row.setCreateTime(new Date());
        spuMapper.insertSelective(row);
        // Locally, kept and gone have stock 1. Remotely, p has status 6, kept has stock 7 and a
        // new sku added has 8, while gone is absent.
        localSku(p, kept, 1);
        localSku(p, gone, 1);
        spu(p, 6);
        sku(p, kept, 7);
        sku(p, added, 8);

        spuUpdateService.doRun();
        // Polls until the stored skus are exactly kept:7 and added:8, compared as sorted lists,
        // because doRun works in the background.
        await(() -> skus(p).stream().map(s -> s.getSkuId() + ":" + s.getStockNum()).sorted().collect(Collectors.toList())
                .equals(java.util.Arrays.asList(kept + ":7", added + ":8").stream().sorted().collect(Collectors.toList())));

        // The stored status 5 becomes the remote 6, in MariaDB and in ES alike.
        assertEquals(Integer.valueOf(6), spuMapper.selectByPrimaryKey(row.getId()).getStatus());
        List<String> ids = skus(p).stream().map(s -> s.getSkuId() + ":" + s.getStockNum()).sorted().collect(Collectors.toList());
        assertTrue(ids.contains(kept + ":7") && ids.contains(added + ":8"), ids.toString());
        assertEquals(Integer.valueOf(6), esStatus(p));
    }

    /** A spu WeChat does not give back is left as stored, with its skus. */
    @Test
    void spuUpdateLeavesAnUnansweredSpuAsStored() {
        long p = id();
        long k = id();
        ShopSpu row = new ShopSpu();
        row.setAppId(appId);
        row.setProductId(String.valueOf(p));
        row.setStatus(5);
        row.setEditStatus(4);
        row.setSpuBody("{\"title\":\"Tea\"}");
        row.setIsDeleted(0);
        row.setCreateTime(new Date());
        spuMapper.insertSelective(row);
        localSku(p, k, 1);

        // There is no await here, so the checks rely on run(appId) finishing before it returns.
        spuUpdateService.run(appId);

        // No spu was posted for p, so the stored body and the single sku must stay untouched.
        assertEquals("{\"title\":\"Tea\"}", spuMapper.selectByPrimaryKey(row.getId()).getSpuBody());
        assertEquals(1, skus(p).size());
    }
}
