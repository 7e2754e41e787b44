/*
 * Exercises CouponService on coupons of a new corp: creation under validity rules, listing,
 * product updates, binding to live rooms that sell a coupon's products, customer lookups, voiding
 * and deleting. Each test must call login first. It makes a user of this corp the thread's current
 * user and stores a MeetingSetting holding the corp's live room account. Room, goods and customer
 * rows are inserted directly through mappers. Results are checked both through couponService.list
 * and directly on the ShopCoupon and MeetingCouponRel rows.
 */
package com.syrizo.scrm.coupon.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.coupon.dto.CouponDiscountInfoDto;
import com.syrizo.scrm.coupon.dto.CouponExtInfoDto;
import com.syrizo.scrm.coupon.dto.CouponPromoteInfoDto;
import com.syrizo.scrm.coupon.dto.CouponReceiveInfoDto;
import com.syrizo.scrm.coupon.dto.CouponValidInfoDto;
import com.syrizo.scrm.coupon.req.CouponCreateOrUpdateReq;
import com.syrizo.scrm.coupon.req.CouponListReq;
import com.syrizo.scrm.coupon.req.CouponUpdateStatusReq;
import com.syrizo.scrm.coupon.resp.CouponListResp;
import com.syrizo.scrm.coupon.service.CouponService;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.coupon.req.CustomerCouponReq;
import com.syrizo.scrm.dal.meeting.entity.MeetingCouponRel;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerCoupon;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerCouponMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRel;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCouponRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** Meeting coupons: created locally and in the live room service, listed, bound to the rooms selling their goods, voided and deleted. */
@SpringBootTest(classes = Main.class)
class CouponServiceImplTest {
    @Autowired CouponService couponService;
    @Autowired ShopCouponMapper shopCouponMapper;
    @Autowired MeetingCouponRelMapper meetingCouponRelMapper;
    @Autowired MeetingGoodsRelMapper meetingGoodsRelMapper;
    @Autowired MeetingMapper meetingMapper;
    @Autowired MeetingCustomerInfoMapper meetingCustomerInfoMapper;
    @Autowired MeetingCustomerCouponMapper meetingCustomerCouponMapper;
    @Autowired MeetingSettingMapper meetingSettingMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${scrm.meeting.commonDomainSiteUrl}") String bjySite;

    /**
     * JUnit creates a new instance per test method, so each test gets its own bizId, and list()
     * with an empty request sees only that test's coupons.
     */
    long bizId = ThreadLocalRandom.current().nextLong(1_000_000L, Long.MAX_VALUE / 2);
    String corpId = "wwcp" + bizId;

    /** Logs a user of a new corp in, with the corp's live room account at the stand-in. */
    void login() {
        CurrentUserInfo user = new CurrentUserInfo();
        // The service sees this user as current. As the tests assert, list() with an empty request
        // then shows only this biz's coupons.
        user.setId(bizId + 1);
        user.setBizId(bizId);
        user.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, user);
        MeetingSetting setting = new MeetingSetting();
        setting.setBizId(bizId);
        setting.setCorpId(corpId);
        // The account points at the live room service URL taken from configuration.
        setting.setDominSite(bjySite);
        setting.setBjyId("bp" + bizId);
        setting.setBjyKey("key");
        setting.setIsDeleted(0);
        meetingSettingMapper.insertSelective(setting);
    }

    /**
     * Builds a meeting coupon request (type 2, usage scenario 2) for the given products, with
     * discountFee 1000 being a tenth of productPrice 10000. validType decides which validity
     * fields the caller must add.
     */
    static CouponCreateOrUpdateReq req(int validType, String... productIds) {
        CouponCreateOrUpdateReq req = new CouponCreateOrUpdateReq();
        req.setName("满100减10");
        req.setType(2);
        req.setUsageScenario(2);
        CouponDiscountInfoDto discount = new CouponDiscountInfoDto();
        discount.setProductIds(Arrays.asList(productIds));
        discount.setProductPrice(10000L);
        discount.setDiscountFee(1000L);
        req.setDiscountInfo(discount);
        req.setExtInfo(new CouponExtInfoDto());
        CouponPromoteInfoDto promote = new CouponPromoteInfoDto();
        promote.setPromoteType(1);
        req.setPromoteInfo(promote);
        CouponReceiveInfoDto receive = new CouponReceiveInfoDto();
        // Receiving opens now and closes one day (86,400,000 ms) later.
        receive.setStartTime(DateUtil.dateToDateString(new Date()));
        receive.setEndTime(DateUtil.dateToDateString(new Date(System.currentTimeMillis() + 86_400_000L)));
        receive.setTotalNum(100);
        receive.setLimitNumOnePerson(1);
        req.setReceiveInfo(receive);
        CouponValidInfoDto valid = new CouponValidInfoDto();
        valid.setValidType(validType);
        req.setValidInfo(valid);
        return req;
    }

    @Test
    void meetingCouponIsSyncedBoundListedVoidedAndDeleted() {
        login();
        String roomId = "room" + bizId;
        Meeting meeting = new Meeting();
        meeting.setBizId(bizId);
        meeting.setRoomId(roomId);
        meeting.setStatus(1);
        meeting.setIsDeleted(0);
        meetingMapper.insertSelective(meeting);
        MeetingGoodsRel rel = new MeetingGoodsRel();
        rel.setBizId(bizId);
        rel.setMeetingId(meeting.getId());
        rel.setRoomId(roomId);
        rel.setGoodsProductId("p1" + bizId);
        rel.setStatus(1);
        meetingGoodsRelMapper.insertSelective(rel);

        // validType 2 counts validity in days, so validDayNum must be set. Without it creation
        // fails, as validityRulesAndUpdateOfProducts shows.
        CouponCreateOrUpdateReq req = req(2, "p1" + bizId, "p2" + bizId);
        req.getValidInfo().setValidDayNum(3);
        couponService.couponCreateOrUpdate(req);

        CouponListReq listReq = new CouponListReq();
        List<CouponListResp> list = couponService.list(listReq);
        assertEquals(1, list.size());
        CouponListResp coupon = list.get(0);
        assertEquals(Arrays.asList("p1" + bizId, "p2" + bizId), coupon.getDiscountInfo().getProductIds());
        // A newly created coupon lists with status 2. Statuses 4 and 5 are set later through
        // updateStatus.
        assertEquals(2, coupon.getStatus());
        // The receive end is one day on, so with validDayNum 3 the valid end checked below is four
        // days on.
        ShopCoupon stored = shopCouponMapper.selectByCouponIds(bizId, Collections.singletonList(coupon.getCouponId()), null).get(0);
        assertTrue(stored.getCouponButchNo().startsWith("CB"));
        // valid from the start of receiving until 3 days after it ends
        assertEquals(DateUtil.getDateAddDay(stored.getReceiveEndTime(), 3), stored.getValidEndTime());
        // Only p1 is sold in the room, through the goods rel above, so exactly one binding is
        // made, to that room and meeting.
        List<MeetingCouponRel> bound = meetingCouponRelMapper.selectByCouponBatchNoAndBizid(bizId, stored.getCouponButchNo());
        assertEquals(1, bound.size());
        assertEquals(roomId, bound.get(0).getRoomId());
        assertEquals(meeting.getId(), bound.get(0).getMeetingId());

        // a customer of the room sees the coupon they received for a product of the room, not for another product
        MeetingCustomerInfo info = new MeetingCustomerInfo();
        info.setBizId(bizId);
        info.setRoomId(roomId);
        info.setCustomerStr("cs" + bizId);
        info.setNum("mc" + bizId);
        meetingCustomerInfoMapper.insertSelective(info);
        MeetingCustomerCoupon got = new MeetingCustomerCoupon();
        got.setBizId(bizId);
        got.setRoomId(roomId);
        got.setMeetingCustomerNum(info.getNum());
        // Links the customer to the stored coupon by its num and to the room customer by num.
        // isUse 0 marks the coupon unused.
        got.setCouponNum(stored.getNum());
        got.setCouponCode("code" + bizId);
        got.setIsUse(0);
        got.setCreateTime(new Date());
        meetingCustomerCouponMapper.insertSelective(got);
        CustomerCouponReq mine = new CustomerCouponReq();
        mine.setRoomId(roomId);
        mine.setProductId("p1" + bizId);
        mine.setCustomerStr(info.getCustomerStr());
        // Found by room, customer string and product: p1 belongs both to the coupon and to the
        // room.
        assertEquals("code" + bizId, couponService.customerCouponList(mine).get(0).getCouponCode());
        mine.setProductId("p2" + bizId);
        // p2 is on the coupon but is not sold in the room, so nothing is found.
        assertTrue(couponService.customerCouponList(mine).isEmpty());
        // the room's receive callback counts the coupon received
        couponService.handleMeetingCouponGet(bizId, stored.getCouponButchNo());
        // One receive callback raises receiveNum from 0 to 1.
        assertEquals(1, shopCouponMapper.selectByPrimaryKey(stored.getId()).getReceiveNum());

        CouponUpdateStatusReq status = new CouponUpdateStatusReq();
        status.setCouponId(coupon.getCouponId());
        // Status 4 voids the coupon: it stays listed with status 4, and its room bindings are
        // removed.
        status.setStatus(4);
        couponService.updateStatus(status);
        assertEquals(4, couponService.list(listReq).get(0).getStatus());
        assertTrue(meetingCouponRelMapper.selectByCouponBatchNoAndBizid(bizId, stored.getCouponButchNo()).isEmpty());
        // Status 5 deletes the coupon, and it drops out of list.
        status.setStatus(5);
        couponService.updateStatus(status);
        assertTrue(couponService.list(listReq).isEmpty());
        // Deleting the same coupon a second time is refused.
        assertThrows(IllegalArgumentException.class, () -> couponService.updateStatus(status));
    }

    @Test
    void validityRulesAndUpdateOfProducts() {
        login();
        // a coupon valid for some days after receiving needs the number of days
        assertEquals("validDayNum不能为空", assertThrows(IllegalArgumentException.class,
                () -> couponService.couponCreateOrUpdate(req(2, "a" + bizId))).getMessage());
        // validType 1 takes explicit start and end times, and usage scenario 1 is a shop coupon.
        CouponCreateOrUpdateReq req = req(1, "a" + bizId, "b" + bizId);
        req.setUsageScenario(1);
        req.getValidInfo().setValidStartTime(DateUtil.dateToDateString(new Date(System.currentTimeMillis() + 60_000L)));
        // A valid end equal to the receive end is refused: the valid end must be strictly later.
        req.getValidInfo().setValidEndTime(req.getReceiveInfo().getEndTime());
        assertEquals("有效期结束时间必须晚于领券结束时间", assertThrows(IllegalArgumentException.class,
                () -> couponService.couponCreateOrUpdate(req)).getMessage());
        // Two days on is one day past the receive end, so creation is accepted.
        req.getValidInfo().setValidEndTime(DateUtil.dateToDateString(new Date(System.currentTimeMillis() + 2 * 86_400_000L)));
        couponService.couponCreateOrUpdate(req);

        CouponListResp created = couponService.list(new CouponListReq()).get(0);
        // Setting couponId turns the same call into an update of the created coupon.
        req.setCouponId(created.getCouponId());
        // Replaces a, b with b, c: a is dropped, b is kept and c is added. The list then shows
        // exactly b, c in that order.
        req.getDiscountInfo().setProductIds(Arrays.asList("b" + bizId, "c" + bizId));
        couponService.couponCreateOrUpdate(req);
        List<String> products = couponService.list(new CouponListReq()).get(0).getDiscountInfo().getProductIds();
        assertEquals(Arrays.asList("b" + bizId, "c" + bizId), products);
    }
    @Test
    void aProductDroppedFromOneCouponStaysOnAnother() {
        login();
        // Both coupons share product a, and the first one also has b.
        CouponCreateOrUpdateReq first = timed(req(1, "a" + bizId, "b" + bizId));
        couponService.couponCreateOrUpdate(first);
        // the notes (ext info) are optional
        CouponCreateOrUpdateReq second = timed(req(1, "a" + bizId));
        second.setExtInfo(null);
        couponService.couponCreateOrUpdate(second);
        List<CouponListResp> coupons = couponService.list(new CouponListReq());
        assertEquals(2, coupons.size());
        // List order is not asserted, so the two-product coupon is picked out by its product
        // count.
        CouponListResp two = coupons.stream().filter(c -> c.getDiscountInfo().getProductIds().size() == 2).findFirst().get();
        first.setCouponId(two.getCouponId());
        // Dropping a from this coupon must leave a on the other coupon.
        first.getDiscountInfo().setProductIds(Collections.singletonList("b" + bizId));
        couponService.couponCreateOrUpdate(first);
        for (CouponListResp c : couponService.list(new CouponListReq())) {
            // Expected: the updated coupon keeps only b, and the other coupon still has only a.
            assertEquals(Collections.singletonList((c.getCouponId().equals(two.getCouponId()) ? "b" : "a") + bizId),
                    c.getDiscountInfo().getProductIds());
        }
    }

    /** A coupon of the shop (not of a meeting), valid from a minute on until two days on. */
    static CouponCreateOrUpdateReq timed(CouponCreateOrUpdateReq req) {
        // Usage scenario 1 with validity starting a minute on and ending two days on, which is one
        // day past the receive end set by req.
        req.setUsageScenario(1);
        req.getValidInfo().setValidStartTime(DateUtil.dateToDateString(new Date(System.currentTimeMillis() + 60_000L)));
        req.getValidInfo().setValidEndTime(DateUtil.dateToDateString(new Date(System.currentTimeMillis() + 2 * 86_400_000L)));
        return req;
    }
}
