/*
 * Tests adding, listing and removing goods in a meeting's live room. Each test builds a meeting on
 * a room and shop products with skus, then sends requests built by add and ofMeeting to the goods
 * service. It checks the stored relation rows, the listed prices and what HandleBjyApiService
 * reports from the live service. The inherited setup gives each test its own business and live
 * account, so rows from other tests never match these queries.
 */
package com.syrizo.scrm.meeting.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.coupon.service.impl.HandleBjyApiService;
import com.syrizo.scrm.dal.meeting.dto.MeetingGoodsRelDto;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCouponRel;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRel;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCouponRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import com.syrizo.scrm.dal.shop.entity.ShopCouponProduct;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponProductMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.meeting.dto.request.MeetingGoodsAddParam;
import com.syrizo.scrm.meeting.service.MeetingGoodsRelService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Goods sold in a meeting's live room: linked here and at the live service, with the meeting coupons of the goods. */
@SpringBootTest(classes = Main.class)
class MeetingGoodsRelServiceImplTest extends LiveAccountTestSupport {
    @Autowired MeetingGoodsRelService goodsService;
    @Autowired HandleBjyApiService handleBjyApiService;
    @Autowired MeetingMapper meetingMapper;
    @Autowired MeetingGoodsRelMapper goodsRelMapper;
    @Autowired MeetingCouponRelMapper couponRelMapper;
    @Autowired ShopSpuMapper spuMapper;
    @Autowired ShopSkuMapper skuMapper;
    @Autowired ShopCouponMapper couponMapper;
    @Autowired ShopCouponProductMapper couponProductMapper;

    /**
     * The meeting number is "mt" + bizId + roomId. The goods detail URL later ends with it as
     * meetingId, not with the numeric id.
     */
    Meeting meeting(String roomId) {
        Meeting m = new Meeting();
        m.setBizId(bizId);
        m.setCorpId(corpId);
        m.setNum("mt" + bizId + roomId);
        m.setTitle("带货会");
        m.setType(1);
        m.setStatus(0);
        m.setRoomId(roomId);
        m.setIsDeleted(0);
        meetingMapper.insertSelective(m);
        return m;
    }

    /** A product with a sku of each given source and sale/market price (fen). */
    String product(String title, long[]... skus) {
        // The product id is "p" followed by a random number below 10^12.
        String productId = "p" + ThreadLocalRandom.current().nextLong(1_000_000_000_000L);
        ShopSpu spu = new ShopSpu();
        spu.setBizId(bizId);
        spu.setProductId(productId);
        spu.setSource(1);
        // The title is spliced into JSON text unescaped, so callers pass titles without quotes or
        // backslashes. The listing reads the title back as the goods name.
        spu.setSpuBody("{\"title\":\"" + title + "\",\"subTitle\":\"副标题\",\"headImg\":[\"http://img/1.png\"]}");
        spu.setIsDeleted(0);
        spuMapper.insertSelective(spu);
        // Each array is {source, sale price, market price} in fen. The source is narrowed to int.
        for (long[] s : skus) {
            ShopSku sku = new ShopSku();
            sku.setBizId(bizId);
            sku.setProductId(productId);
            sku.setSource((int) s[0]);
            sku.setSalePrice(s[1]);
            sku.setMarketPrice(s[2]);
            sku.setIsDeleted(0);
            skuMapper.insertSelective(sku);
        }
        return productId;
    }

    MeetingGoodsAddParam add(Long meetingId, String... productIds) {
        MeetingGoodsAddParam p = new MeetingGoodsAddParam();
        p.setMeetingId(meetingId);
        p.setMeetingGoodsDtoList(Arrays.stream(productIds).map(id -> {
            MeetingGoodsRelDto d = new MeetingGoodsRelDto();
            d.setGoodsProductId(id);
            return d;
        }).collect(Collectors.toList()));
        return p;
    }

    MeetingGoodsRelDto ofMeeting(Long meetingId, String productId) {
        MeetingGoodsRelDto d = new MeetingGoodsRelDto();
        d.setMeetingId(meetingId);
        d.setGoodsProductId(productId);
        return d;
    }

    @Test
    void goodsAreAddedListedAndRemovedWithTheirCoupons() {
        String room = "gr" + bizId;
        Meeting m = meeting(room);
        // the lowest live-sale sku gives the price; another channel's sku does not count
        String productId = product("课程", new long[]{1, 5000, 8000}, new long[]{3, 9000, 0}, new long[]{2, 100, 100});
        ShopCoupon coupon = new ShopCoupon();
        coupon.setBizId(bizId);
        coupon.setCouponId("cp" + bizId);
        coupon.setName("直播券");
        coupon.setUsageScenario(2);
        coupon.setReceiveStartTime(new Date());
        // The coupon is first registered at the live service. Its returned batch number is then
        // stored on the coupon, and the meeting's coupon link must later carry the same number.
        coupon.setCouponButchNo(handleBjyApiService.handleBjyCouponAdd(coupon).getCouponBatchNo());
        coupon.setIsDeleted(0);
        couponMapper.insertSelective(coupon);
        ShopCouponProduct link = new ShopCouponProduct();
        link.setBizId(bizId);
        link.setCouponId(coupon.getCouponId());
        link.setProductId(productId);
        link.setIsDeleted(0);
        // Linking the coupon to the product is what makes adding the product also bind the coupon
        // to the meeting.
        couponProductMapper.insertSelective(link);

        goodsService.addMeetingGoods(add(m.getId(), productId));
        // Reads the relation back by business, meeting and a one-element product list. get(0)
        // expects the add to have stored exactly one row.
        MeetingGoodsRel rel = goodsRelMapper.seleByMeetingIdAndProductIds(bizId, m.getId(), Collections.singletonList(productId)).get(0);
        // The detail URL carries the room id, pay channel 1, the product id and the meeting
        // number, in that order.
        assertTrue(rel.getGoodsDetailUrl().endsWith("roomId=" + room + "&payChannel=1&productId=" + productId + "&meetingId=" + m.getNum()));
        MeetingCouponRel couponRel = new MeetingCouponRel();
        couponRel.setMeetingId(m.getId());
        assertEquals(coupon.getCouponButchNo(), couponRelMapper.selectOne(couponRel).getCouponBatchNo());
        // Only the batch "none" is asked to be unlinked. The returned batch numbers must still
        // include the coupon's, which shows the live room holds it.
        assertTrue(handleBjyApiService.handBjyCouponUnAssociateMeeting(room, Collections.singletonList("none"))
                .getCouponBatchNos().contains(coupon.getCouponButchNo()));

        // A null product id lists all goods of the meeting.
        List<MeetingGoodsRelDto> goods = goodsService.listByMeetingId(ofMeeting(m.getId(), null));
        assertEquals(1, goods.size());
        MeetingGoodsRelDto listed = goods.get(0);
        assertEquals("课程", listed.getGoodsName());
        // The source-2 sku at 100 fen would be cheapest but is not counted. The price is therefore
        // 5000 from the source-1 sku, whose market price 8000 becomes the origin price.
        assertEquals(5000L, listed.getGoodsDiscountPrice());
        assertEquals(8000L, listed.getGoodsOriginPrice());
        assertEquals(rel.getBjyGoodsId(), listed.getBjyGoodsId());

        goodsService.delMeetingGoods(ofMeeting(m.getId(), productId));
        assertTrue(goodsService.listByMeetingId(ofMeeting(m.getId(), null)).isEmpty());
        // gone from the live room too
        listed.setCorpId(corpId);
        // The listed dto still holds the live-service goods id read back above, so this edit
        // targets the removed goods and must fail.
        assertThrows(BusinessException.class, () -> handleBjyApiService.handleEditBjyGoodsRoom(listed));
    }

    @Test
    void goodsAreCheckedAndALiveServiceRefusalStoresNothing() {
        Meeting m = meeting("gc" + bizId);
        // a market price under the sale price shows as the sale price
        String productId = product("书", new long[]{1, 3000, 2000});
        goodsService.addMeetingGoods(add(m.getId(), productId));
        // Sale 3000 and market 2000 give an origin price of 3000, the larger of the two.
        assertEquals(3000L, goodsService.listByMeetingId(ofMeeting(m.getId(), null)).get(0).getGoodsOriginPrice());
        // The duplicate message names the meeting title and the already linked product ids.
        assertEquals("直播间:带货会已添加商品: [\"" + productId + "\"] 无法重复添加",
                assertThrows(BusinessException.class, () -> goodsService.addMeetingGoods(add(m.getId(), productId))).getMessage());
        assertEquals("未找到id 为-1的直播间", assertThrows(BusinessException.class,
                () -> goodsService.addMeetingGoods(add(-1L, productId))).getMessage());
        // An empty product list and a list holding only null are both rejected as illegal
        // arguments.
        assertThrows(IllegalArgumentException.class, () -> goodsService.addMeetingGoods(add(m.getId())));
        assertThrows(IllegalArgumentException.class, () -> goodsService.addMeetingGoods(add(m.getId(), (String) null)));
        // goods not in the room: nothing to take out
        goodsService.delMeetingGoods(ofMeeting(m.getId(), "p-none"));

        // the live service unreachable: the goods are not linked
        setting.setDominSite("http://127.0.0.1:1/");
        settingMapper.updateByPrimaryKeySelective(setting);
        // A new meeting is used so the add is not rejected as a duplicate of the first meeting's
        // product before the live service is reached.
        Meeting other = meeting("go" + bizId);
        assertThrows(BusinessException.class, () -> goodsService.addMeetingGoods(add(other.getId(), productId)));
        // The failed add leaves no relation row for the new meeting.
        assertTrue(goodsService.listByMeetingId(ofMeeting(other.getId(), null)).isEmpty());
    }
}
