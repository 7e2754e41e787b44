/*
 * Drives GoodsService end to end against the database, the search index, Redis and an HTTP stub,
 * as a user logged in for a random business. One test registers the platform's net-school app
 * binding, pointed at the stub, and seeds school and exam-type names there. It then checks that a
 * new good's list item carries those names. The other test walks one good through its life in
 * order. It is created with two skus, listed, searched by name, edited, delisted, attached to an
 * open live room (which blocks deletion), released from that room and then deleted.
 */
package com.syrizo.scrm.goods.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRel;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.shop.dto.SpuProductIdReq;
import com.syrizo.scrm.goods.req.DetailByMeetingReq;
import com.syrizo.scrm.goods.req.SpuCreateReq;
import com.syrizo.scrm.goods.req.SpuDetailReq;
import com.syrizo.scrm.goods.req.SpuListQueryParam;
import com.syrizo.scrm.goods.req.SpuUpdateReq;
import com.syrizo.scrm.goods.resp.SpuDetailResp;
import com.syrizo.scrm.goods.resp.SpuListItem;
import com.syrizo.scrm.goods.service.GoodsService;
import com.syrizo.scrm.shop.dto.spu.dto.SkuItemDto;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/** Goods of a business: created with their skus in MariaDB and the search index, listed, edited, delisted and deleted. */
@SpringBootTest(classes = Main.class)
class GoodsServiceImplTest {
    @Autowired GoodsService goodsService;
    @Autowired RestHighLevelClient es;
    @Autowired MeetingMapper meetingMapper;
    @Autowired MeetingGoodsRelMapper meetingGoodsRelMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${scrm.elasticsearch.shopProductIndex}") String index;
    @Value("${qyapi.api.url}") String stubUrl;
    @Value("${main.biz.id}") Long mainBizId;
    @Autowired AppBindingsMapper appBindingsMapper;

    /**
     * Sale and market price are equal, and the outside ids are built from the price, so sku(300)
     * gets "op300" and "os300" and skus with different prices never share ids.
     */
    static SkuItemDto sku(long salePrice) {
        SkuItemDto sku = new SkuItemDto();
        sku.setSalePrice(salePrice);
        sku.setMarketPrice(salePrice);
        sku.setStockNum(10L);
        sku.setOutProductId("op" + salePrice);
        sku.setOutSkuId("os" + salePrice);
        return sku;
    }

    /**
     * Fills the fields a create request carries with fixed values; only the title and the skus
     * vary between calls.
     */
    static SpuCreateReq spu(String title, SkuItemDto... skus) {
        SpuCreateReq req = new SpuCreateReq();
        req.setNeedAddress(0);
        req.setNetSchoolId(7L);
        req.setRealServicePeriod(30);
        req.setFreeServicePeriod(0);
        req.setExamType(1L);
        req.setCourseFormat(Arrays.asList("直播课", "录播课"));
        req.setLivePlatform(Collections.singletonList("百家云"));
        req.setTitle(title);
        req.setHeadImg(Collections.singletonList("https://mmbiz.qpic.cn/a.png"));
        req.setSkus(Arrays.asList(skus));
        return req;
    }

    /**
     * A random business per test instance keeps each run's goods, counts and lists apart from data
     * left by other runs.
     */
    long bizId = ThreadLocalRandom.current().nextLong(1_000_000L, Long.MAX_VALUE / 2);

    /**
     * The user id, business id and corp id are all derived from bizId. TestLogin stores this user
     * in Redis under the configured prefix; the service calls below then work on this business
     * without being passed its id.
     */
    void login() {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(bizId + 1);
        user.setBizId(bizId);
        user.setCorpId("wwg" + bizId);
        TestLogin.login(redisTemplate, prefix, user);
    }

    /**
     * Posts {id, pid 0, nameField: name} as JSON to the stub. For example, kind "schools" goes to
     * stubUrl + "/stub/netschool/schools".
     */
    void put(String kind, Object id, String nameField, String name) {
        Map<String, Object> o = new HashMap<>();
        o.put("id", id);
        o.put("pid", 0);
        o.put(nameField, name);
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        new RestTemplate().postForObject(stubUrl + "/stub/netschool/" + kind, new HttpEntity<>(o, json), String.class);
    }

    @Test
    void netSchoolGoodsShowTheirSchoolAndExamNames() {
        // the platform's net school, open at the stand-in, with two schools
        AppBindings binding = new AppBindings();
        // The binding belongs to the main business id, not the test's own, and its domain points
        // at the stub's net-school path.
        binding.setBizId(mainBizId);
        binding.setAppCode("baijiayunwangxiao");
        binding.setIsOpen(1);
        binding.setIsDeleted(0);
        binding.setConfigJson("{\"netSchoolDomain\":\"" + stubUrl + "/netschool\",\"netSchoolPartnerId\":\"p1\"}");
        appBindingsMapper.insertSelective(binding);
        // The binding sits on the shared main business, so the finally block removes it even when
        // an assertion fails.
        try {
            // Keeps the school id below 100 000 000: a bizId of 1234567890123 gives 67890123, and
            // the second school takes the next id.
            long schoolId = bizId % 100_000_000L;
            put("schools", schoolId, "orgName", "东校" + schoolId);
            put("schools", schoolId + 1, "orgName", "西校" + schoolId);
            put("examTypes", bizId, "examTypeName", "会计" + bizId);
            login();
            SpuCreateReq req = spu("课", sku(100));
            req.setNetSchoolId(schoolId);
            req.setExamType(bizId);
            goodsService.create(req);
            SpuListItem item = goodsService.queryList(new SpuListQueryParam()).get(0);
            // The list title is prefixed with the name of the chosen school in 【】 brackets.
            assertEquals("【东校" + schoolId + "】课", item.getTitle());
            assertEquals("会计" + bizId, item.getExamType());
            assertTrue(goodsService.getExamTypes().stream().anyMatch(e -> e.getId() == bizId));
        } finally {
            appBindingsMapper.deleteByPrimaryKey(binding.getId());
        }
    }

    @Test
    void goodsAreCreatedListedEditedDelistedAndDeleted() throws Exception {
        login();
        String title = "课" + bizId;
        // Two skus at 300 and 150; the list item then shows 150, the lower sale price.
        goodsService.create(spu(title, sku(300), sku(150)));

        SpuListQueryParam query = new SpuListQueryParam();
        List<SpuListItem> list = goodsService.queryList(query);
        assertEquals(1, list.size());
        SpuListItem item = list.get(0);
        assertEquals(150L, item.getPrice());
        assertEquals(Arrays.asList("直播课", "录播课"), item.getCourseFormat());
        // The new good counts as listing right after creation.
        assertEquals(1, goodsService.statusCount().getListingCount());
        // a search by name goes through the index
        es.indices().refresh(new RefreshRequest(index));
        // A name query, unlike the empty query above, is answered from the index, hence the
        // refresh just before it.
        SpuListQueryParam byName = new SpuListQueryParam();
        byName.setProductNameQuery(title);
        assertEquals(item.getProductId(), goodsService.queryList(byName).get(0).getProductId());

        SpuDetailReq detailReq = new SpuDetailReq();
        detailReq.setProductId(item.getProductId());
        SpuDetailResp detail = goodsService.detail(detailReq);
        assertEquals(2, detail.getSkus().size());

        // an edit keeps the sku sent with its id, drops the other and adds the new one
        SpuUpdateReq update = new SpuUpdateReq();
        // Copying the create request into the update request reuses spu()'s fixed fields. Its skus
        // are the first sku from detail, which carries its id, and a new sku at 99.
        BeanUtils.copyProperties(spu(title + "新", detail.getSkus().get(0), sku(99)), update);
        update.setProductId(item.getProductId());
        update.setSource(1);
        goodsService.update(update);
        detail = goodsService.detail(detailReq);
        // Still two skus: the one sent back with its id and the new one at 99.
        assertEquals(2, detail.getSkus().size());
        assertTrue(detail.getSkus().stream().anyMatch(s -> s.getSalePrice() == 99L));
        // The rename reaches the index, so a refresh is needed before searching by the new title.
        es.indices().refresh(new RefreshRequest(index));
        byName.setProductNameQuery(title + "新");
        assertEquals(item.getProductId(), goodsService.queryList(byName).get(0).getProductId());

        SpuProductIdReq idReq = new SpuProductIdReq();
        idReq.setProductId(item.getProductId());
        goodsService.deListing(idReq);
        assertEquals(1, goodsService.statusCount().getDelistCount());
        // The same query object is reused with a status 1 filter; the delisted good no longer
        // appears under it.
        query.setStatus(1);
        assertTrue(goodsService.queryList(query).isEmpty());
        // goods sold in an open live room show there, and can't be deleted until taken out of it
        Meeting meeting = new Meeting();
        meeting.setBizId(bizId);
        meeting.setRoomId("room" + bizId);
        meeting.setTitle("直播" + bizId);
        // The meeting and the goods relation both get status 1, the state the existing comment
        // calls open and in the room.
        meeting.setStatus(1);
        meetingMapper.insertSelective(meeting);
        MeetingGoodsRel rel = new MeetingGoodsRel();
        rel.setBizId(bizId);
        rel.setMeetingId(meeting.getId());
        rel.setRoomId(meeting.getRoomId());
        rel.setGoodsProductId(item.getProductId());
        rel.setStatus(1);
        meetingGoodsRelMapper.insertSelective(rel);
        DetailByMeetingReq inRoom = new DetailByMeetingReq();
        inRoom.setRoomId(meeting.getRoomId());
        // The product id is held as a string and parsed to a Long for this request.
        inRoom.setProductId(Long.valueOf(item.getProductId()));
        assertEquals(2, goodsService.detailByMeeting(inRoom).getSkus().size());
        // Deletion is refused with a BusinessException whose message names the meeting's title.
        assertTrue(assertThrows(BusinessException.class, () -> goodsService.del(idReq)).getMessage().contains("直播" + bizId));
        // Setting the relation's status to 0 takes the good out of the room, which lets the delete
        // below go through.
        meetingGoodsRelMapper.updateStatusByIds(0, Collections.singletonList(rel.getId()));
        goodsService.del(idReq);
        query.setStatus(0);
        assertTrue(goodsService.queryList(query).isEmpty());
        // After deletion the good is missing from the status 0 list, and a detail request fails
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> goodsService.detail(detailReq));
    }
}
