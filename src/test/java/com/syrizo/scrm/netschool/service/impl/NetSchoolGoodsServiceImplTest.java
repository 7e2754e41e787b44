package com.syrizo.scrm.netschool.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.dto.NetSchoolGoodsDto;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.netschool.service.NetSchoolGoodsService;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** Net school courses synced into goods: inserted, updated by the same course, and deleted, in MariaDB and the index. */
@SpringBootTest(classes = Main.class)
class NetSchoolGoodsServiceImplTest {
    @Autowired NetSchoolGoodsService netSchoolGoodsService;
    @Autowired ShopSpuMapper shopSpuMapper;
    @Autowired ShopSkuMapper shopSkuMapper;
    @Autowired RestHighLevelClient es;
    @Value("${scrm.elasticsearch.shopProductIndex}") String index;

    Map<String, Object> doc(String productId) throws Exception {
        return es.get(new GetRequest(index, "doc", productId)).getSourceAsMap();
    }

    @Test
    void coursesAreSyncedUpdatedAndDeleted() throws Exception {
        long bizId = ThreadLocalRandom.current().nextLong(100_000L, 1_000_000L);
        NetSchoolGoodsDto course = new NetSchoolGoodsDto();
        course.setId(ThreadLocalRandom.current().nextLong(1, 100_000_000L));
        course.setBizId(bizId);
        course.setGoodsType(1);
        course.setSchoolId(12L);
        course.setTitle("网课" + bizId);
        course.setStatus(1);
        course.setSalesBase(0);
        course.setPrice(99L);
        String productId = String.format("%06d%02d%08d%04d", bizId, 1, course.getId(), 12);

        netSchoolGoodsService.collectNeedUpdate(bizId, Collections.singletonList(course));
        ShopSpu spu = shopSpuMapper.queryByProductId(productId);
        assertEquals(5, spu.getStatus());
        assertEquals(1, spu.getIsNetSchoolGoods());
        // yuan from the net school, fen in the shop
        ShopSku sku = shopSkuMapper.queryNetSchoolCourse(bizId, "-1", Collections.singletonList(productId), 3).get(0);
        assertEquals(9900L, sku.getSalePrice());
        assertEquals(9900, ((Number) doc(productId).get("price")).intValue());

        // the same course again updates the rows: delisted at the school, delisted here
        course.setStatus(0);
        course.setPrice(50L);
        netSchoolGoodsService.collectNeedUpdate(bizId, Collections.singletonList(course));
        assertEquals(11, shopSpuMapper.queryByProductId(productId).getStatus());
        assertEquals(1, shopSkuMapper.queryNetSchoolCourse(bizId, "-1", Collections.singletonList(productId), 3).size());
        assertEquals(5000, ((Number) doc(productId).get("price")).intValue());
        assertEquals(11, doc(productId).get("status"));

        // the repair sets the net school marks again from the product id
        ShopSpu broken = shopSpuMapper.queryByProductId(productId);
        broken.setIsNetSchoolGoods(0);
        broken.setNetSchoolId(null);
        shopSpuMapper.updateByPrimaryKey(broken);
        netSchoolGoodsService.fixNetSchool();
        assertEquals(12L, shopSpuMapper.queryByProductId(productId).getNetSchoolId());
        assertEquals(1, shopSpuMapper.queryByProductId(productId).getIsNetSchoolGoods());

        netSchoolGoodsService.delGoods(course);
        assertNull(shopSpuMapper.queryByProductId(productId));
        assertEquals(1, doc(productId).get("isDeleted"));
    }
}
