/*
 * Integration tests for the coupon service: creating and editing a coupon at WeChat and in the
 * shop's tables, changing its status, and listing a user's coupons. req builds a type 2 coupon
 * request with product price 10000 and discount fee 1500, receivable from 1 to 48 hours ahead and
 * valid from 2 to 72 hours ahead, all counted from one fixed now. stored reads the shop's coupon
 * row by biz id, products reads its product ids as a sorted set, and remote asks WeChat's copy
 * through stub; the tests compare all three after each call.
 */
package com.syrizo.scrm.shop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.coupon.dto.CouponDiscountInfoDto;
import com.syrizo.scrm.coupon.dto.CouponExtInfoDto;
import com.syrizo.scrm.coupon.dto.CouponPromoteInfoDto;
import com.syrizo.scrm.coupon.dto.CouponReceiveInfoDto;
import com.syrizo.scrm.coupon.dto.CouponValidInfoDto;
import com.syrizo.scrm.coupon.req.CouponCreateOrUpdateReq;
import com.syrizo.scrm.coupon.req.CouponListReq;
import com.syrizo.scrm.coupon.req.CouponUpdateStatusReq;
import com.syrizo.scrm.coupon.resp.CouponListResp;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import com.syrizo.scrm.dal.shop.entity.ShopCouponProduct;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponProductMapper;
import com.syrizo.scrm.shop.dto.coupon.GetUserCouponListReqDto;
import com.syrizo.scrm.shop.dto.coupon.UserCouponListResp;
import com.syrizo.scrm.shop.service.ShopCouponService;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class ShopCouponServiceImplTest extends ShopTestSupport {
    @Autowired ShopCouponService couponService;
    @Autowired ShopCouponMapper couponMapper;
    @Autowired ShopCouponProductMapper couponProductMapper;

    /**
     * Milliseconds are dropped, e.g. 12345 becomes 12000, matching the seconds that at() formats.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000; // one "now" a test, so its times agree

    /**
     * Adds whole hours to now, e.g. at(2) is 2 * 3,600,000 = 7,200,000 ms ahead, formatted the way
     * the request fields and the valid-start assertion use.
     */
    private String at(long hoursFromNow) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now + hoursFromNow * 3_600_000L));
    }

    private CouponCreateOrUpdateReq req(String name, String... productIds) {
        CouponCreateOrUpdateReq r = new CouponCreateOrUpdateReq();
        r.setName(name);
        r.setType(2);
        r.setUsageScenario(1);
        CouponDiscountInfoDto d = new CouponDiscountInfoDto();
        // The order given here does not matter to the assertions, since products() sorts the ids.
        d.setProductIds(Arrays.asList(productIds));
        d.setProductPrice(10000L);
        d.setDiscountFee(1500L);
        r.setDiscountInfo(d);
        CouponExtInfoDto e = new CouponExtInfoDto();
        e.setJumpProductId("11");
        r.setExtInfo(e);
        CouponPromoteInfoDto p = new CouponPromoteInfoDto();
        p.setPromoteType(1);
        r.setPromoteInfo(p);
        CouponReceiveInfoDto rc = new CouponReceiveInfoDto();
        rc.setStartTime(at(1));
        rc.setEndTime(at(48));
        rc.setTotalNum(100);
        rc.setLimitNumOnePerson(1);
        r.setReceiveInfo(rc);
        CouponValidInfoDto v = new CouponValidInfoDto();
        v.setValidType(1);
        v.setValidStartTime(at(2));
        v.setValidEndTime(at(72));
        r.setValidInfo(v);
        return r;
    }

    /**
     * selectOne by biz id alone assumes the shop has at most one coupon; it returns null once that
     * coupon is deleted, and tests holding two coupons query by name instead.
     */
    private ShopCoupon stored() {
        ShopCoupon probe = new ShopCoupon();
        probe.setBizId(user.getBizId());
        return couponMapper.selectOne(probe);
    }

    /**
     * A TreeSet sorts the ids, so the set prints as "[11, 12]" whatever order the rows come back
     * in.
     */
    private TreeSet<String> products(String couponId) {
        ShopCouponProduct probe = new ShopCouponProduct();
        probe.setCouponId(couponId);
        return couponProductMapper.select(probe).stream().map(ShopCouponProduct::getProductId).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * WeChat's copy of the coupon, used to check that each change reached WeChat as well as the
     * table.
     */
    private JsonNode remote(String couponId) throws Exception {
        return stub("/product/coupon/get?access_token=t", "{\"coupon_id\":" + couponId + "}").path("coupon");
    }

    /** A coupon made at WeChat is kept with WeChat's id and its products, and shows in the shop's list; an edit replaces the product set. */
    @Test
    void createOrUpdate() throws Exception {
        couponService.createOrUpdate(req("spring", "11", "12"));
        ShopCoupon c = stored();
        // A new coupon is stored in status 1 with receive count 0, and the discount fee 1500
        // copied from the request.
        assertEquals("spring 1 1500 0", c.getName() + " " + c.getStatus() + " " + c.getDiscountFee() + " " + c.getReceiveNum());
        assertEquals(at(2), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getValidStartTime()));
        assertEquals("[11, 12]", products(c.getCouponId()).toString());
        // The stored coupon id finds the coupon at WeChat, so the row is kept under WeChat's id.
        assertEquals("spring", remote(c.getCouponId()).path("name").asText());
        CouponListReq list = new CouponListReq();
        list.setPageDto(new PageDto());
        List<CouponListResp> listed = couponService.list(list);
        assertEquals(1, listed.size());
        assertEquals(c.getCouponId() + " 1500", listed.get(0).getCouponId() + " " + listed.get(0).getDiscountInfo().getDiscountFee());

        // The edit names products 12 and 13, so 11 must be dropped and 13 added, while num stays
        // as it was created.
        CouponCreateOrUpdateReq edit = req("summer", "12", "13");
        edit.setCouponId(c.getCouponId());
        couponService.createOrUpdate(edit);
        assertEquals("summer " + c.getNum(), stored().getName() + " " + stored().getNum());
        assertEquals("[12, 13]", products(c.getCouponId()).toString());
        assertEquals("summer", remote(c.getCouponId()).path("name").asText());
    }

    /** A product dropped from one coupon stays on the shop's other coupons. */
    @Test
    void editKeepsOtherCouponsProducts() throws Exception {
        // Product 41 is on both coupons; after the first is edited down to [42], the second must
        // still hold 41.
        couponService.createOrUpdate(req("first", "41", "42"));
        String first = stored().getCouponId();
        couponService.createOrUpdate(req("second", "41"));
        ShopCoupon probe = new ShopCoupon();
        probe.setBizId(user.getBizId());
        probe.setName("second");
        String second = couponMapper.selectOne(probe).getCouponId();

        CouponCreateOrUpdateReq edit = req("first", "42");
        edit.setCouponId(first);
        couponService.createOrUpdate(edit);
        assertEquals("[42]", products(first).toString());
        assertEquals("[41]", products(second).toString());
    }

    /** Not effective (1) may become effective (2), effective only invalidated; a status changed at WeChat is only copied; deleting removes the row. */
    @Test
    void updateStatus() throws Exception {
        couponService.createOrUpdate(req("autumn", "21"));
        String couponId = stored().getCouponId();
        CouponUpdateStatusReq s = new CouponUpdateStatusReq();
        s.setCouponId(couponId);
        // Moving from 1 to 2 is allowed, and it is pushed to WeChat too.
        s.setStatus(2);
        couponService.updateStatus(s);
        assertEquals("2 2", stored().getStatus() + " " + remote(couponId).path("status").asText());
        // Status 5 is refused while the coupon is at 2.
        s.setStatus(5);
        assertThrows(IllegalArgumentException.class, () -> couponService.updateStatus(s));

        // WeChat now reports status 4, so the next call with 5 only copies 4 into the row.
        stub("/product/coupon/update_status?access_token=t", "{\"coupon_id\":" + couponId + ",\"status\":4}");
        couponService.updateStatus(s);
        assertEquals(4, stored().getStatus());
        // With the row at 4, the same request with 5 goes through: WeChat records 5 and the row is
        // removed.
        couponService.updateStatus(s);
        assertNull(stored());
        assertEquals(5, remote(couponId).path("status").asInt());
    }

    /** A user's coupons at WeChat, named from the shop's own coupons; those the shop doesn't hold are left out. */
    @Test
    void getUserCouponList() throws Exception {
        couponService.createOrUpdate(req("winter", "31"));
        String couponId = stored().getCouponId();
        // Two coupons for openid "o" plus uid: the shop's own and one under a fresh id the shop
        // has no row for, which must be left out of the result.
        stub("/stub/wechat/shop_user_coupon", "{\"openid\":\"o" + uid + "\",\"coupon_id\":" + couponId + ",\"end_time\":1900000000}");
        stub("/stub/wechat/shop_user_coupon", "{\"openid\":\"o" + uid + "\",\"coupon_id\":" + id() + ",\"end_time\":1900000000}");
        GetUserCouponListReqDto r = new GetUserCouponListReqDto();
        r.setAppId(appId);
        r.setOpenId("o" + uid);
        List<UserCouponListResp> got = couponService.getUserCouponList(r);
        assertEquals(1, got.size());
        // The name comes from the shop's row, and end_time is passed through unchanged as the
        // valid end time.
        assertEquals(couponId + " winter 1900000000", got.get(0).getCouponId() + " " + got.get(0).getCouponName() + " " + got.get(0).getValidEndTime());
    }
}
