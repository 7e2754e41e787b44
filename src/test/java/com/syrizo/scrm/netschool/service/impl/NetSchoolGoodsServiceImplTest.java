/*
 * Runs one net school course through NetSchoolGoodsService in the full Spring context.
 * collectNeedUpdate inserts the course as a shop SPU, a SKU and an index document, and a second
 * call with the same course id updates them. fixNetSchool restores cleared net school marks, and
 * delGoods removes the goods. Between the first sync and the update, the test sets up a business,
 * a logged-in user, a live room setting, a meeting and a goods relation registered at the live
 * room service through HandleBjyApiService. This lets the deletion be checked against the room as
 * well. The product id is packed from business id, goods type, course id and school id.
 */
package com.syrizo.scrm.netschool.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.coupon.service.impl.HandleBjyApiService;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.meeting.dto.MeetingGoodsRelDto;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRel;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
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
import org.springframework.data.redis.core.RedisTemplate;

/** Net school courses synced into goods: inserted, updated by the same course, and deleted, in MariaDB and the index. */
@SpringBootTest(classes = Main.class)
class NetSchoolGoodsServiceImplTest {
    @Autowired NetSchoolGoodsService netSchoolGoodsService;
    @Autowired ShopSpuMapper shopSpuMapper;
    @Autowired ShopSkuMapper shopSkuMapper;
    @Autowired RestHighLevelClient es;
    @Value("${scrm.elasticsearch.shopProductIndex}") String index;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${scrm.meeting.commonDomainSiteUrl}") String bjySite;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired MeetingSettingMapper meetingSettingMapper;
    @Autowired MeetingMapper meetingMapper;
    @Autowired MeetingGoodsRelMapper meetingGoodsRelMapper;
    @Autowired HandleBjyApiService handleBjyApiService;

    Map<String, Object> doc(String productId) throws Exception {
        // Reads the document straight from Elasticsearch by id, with type "doc", so the test sees
        // exactly what was indexed.
        return es.get(new GetRequest(index, "doc", productId)).getSourceAsMap();
    }

    @Test
    void coursesAreSyncedUpdatedAndDeleted() throws Exception {
        // The random business id stays within six digits, so it fills the product id's six-wide
        // business field exactly.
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
        // The fields are padded to 6, 2, 8 and 4 digits. For example, bizId 123456, type 1, course
        // 789 and school 12 give 12345601000007890012. The course id is below 100000000, so it
        // always fits eight digits.
        String productId = String.format("%06d%02d%08d%04d", bizId, 1, course.getId(), 12);

        netSchoolGoodsService.collectNeedUpdate(bizId, Collections.singletonList(course));
        ShopSpu spu = shopSpuMapper.queryByProductId(productId);
        // Status 5 is what the test expects for a course with status 1; after the course's status
        // becomes 0, it expects 11.
        assertEquals(5, spu.getStatus());
        assertEquals(1, spu.getIsNetSchoolGoods());
        // yuan from the net school, fen in the shop
        ShopSku sku = shopSkuMapper.queryNetSchoolCourse(bizId, "-1", Collections.singletonList(productId), 3).get(0);
        // Both the SKU row and the index document should hold 99 × 100 = 9900.
        assertEquals(9900L, sku.getSalePrice());
        assertEquals(9900, ((Number) doc(productId).get("price")).intValue());

        // the goods sell in an open live room of the business, at the live room service under the corp's account
        String corpId = "wwn" + bizId;
        BusinessCustomer biz = new BusinessCustomer();
        biz.setId(bizId);
        biz.setCorpId(corpId);
        businessCustomerMapper.insertSelective(biz);
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(bizId);
        user.setBizId(bizId);
        user.setCorpId(corpId);
        // Stores the user's session in Redis under the configured prefix, so later service calls
        // run as this user.
        TestLogin.login(redisTemplate, prefix, user);
        MeetingSetting setting = new MeetingSetting();
        setting.setCorpId(corpId);
        setting.setDominSite(bjySite);
        setting.setBjyId("bp" + bizId);
        setting.setIsDeleted(0);
        meetingSettingMapper.insertSelective(setting);
        Meeting meeting = new Meeting();
        meeting.setBizId(bizId);
        meeting.setStatus(1);
        meetingMapper.insertSelective(meeting);
        MeetingGoodsRelDto goods = new MeetingGoodsRelDto();
        goods.setCorpId(corpId);
        goods.setRoomId("room" + bizId);
        MeetingGoodsRel rel = new MeetingGoodsRel();
        rel.setBizId(bizId);
        rel.setMeetingId(meeting.getId());
        rel.setRoomId(goods.getRoomId());
        rel.setGoodsProductId(productId);
        // Registers the goods in the room at the live room service first, then stores the returned
        // goods id on the relation. Status 1 is the state that the deletion check queries later.
        rel.setBjyGoodsId(handleBjyApiService.handleAddBjyGoodsRoom(goods).getGoodsId());
        rel.setStatus(1);
        meetingGoodsRelMapper.insertSelective(rel);
        // goods keeps the remote goods id so that the edit call at the end targets the same goods.
        goods.setBjyGoodsId(rel.getBjyGoodsId());

        // the same course again updates the rows (and the room's goods): delisted at the school, delisted here
        course.setStatus(0);
        // With the new price of 50, the index document should show 5000.
        course.setPrice(50L);
        netSchoolGoodsService.collectNeedUpdate(bizId, Collections.singletonList(course));
        assertEquals(11, shopSpuMapper.queryByProductId(productId).getStatus());
        // There is still exactly one SKU, because the second sync updates the row instead of
        // adding one.
        assertEquals(1, shopSkuMapper.queryNetSchoolCourse(bizId, "-1", Collections.singletonList(productId), 3).size());
        assertEquals(5000, ((Number) doc(productId).get("price")).intValue());
        assertEquals(11, doc(productId).get("status"));

        // the repair sets the net school marks again from the product id
        ShopSpu broken = shopSpuMapper.queryByProductId(productId);
        // Clears both marks with a full-row update, which gives the repair something to restore.
        broken.setIsNetSchoolGoods(0);
        broken.setNetSchoolId(null);
        shopSpuMapper.updateByPrimaryKey(broken);
        netSchoolGoodsService.fixNetSchool();
        // 12 is the school id packed into the last four digits of the product id.
        assertEquals(12L, shopSpuMapper.queryByProductId(productId).getNetSchoolId());
        assertEquals(1, shopSpuMapper.queryByProductId(productId).getIsNetSchoolGoods());

        netSchoolGoodsService.delGoods(course);
        // The SPU row is gone from the database, while the index keeps the document flagged
        // isDeleted 1.
        assertNull(shopSpuMapper.queryByProductId(productId));
        // taken out of the room, here and at the live room service
        assertTrue(meetingGoodsRelMapper.queryByGoodsProductIdAndStatus(productId, 1).isEmpty());
        // Editing the goods at the live room service now throws BusinessException, which shows the
        // remote goods was removed.
        assertThrows(BusinessException.class, () -> handleBjyApiService.handleEditBjyGoodsRoom(goods));
        assertEquals(1, doc(productId).get("isDeleted"));
    }
}
