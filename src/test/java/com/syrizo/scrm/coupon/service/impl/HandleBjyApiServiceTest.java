/*
 * Runs HandleBjyApiService through goods and coupon calls for one corp. The first call, made
 * before the corp has a MeetingSetting, fails to sync a coupon. Once the account is stored, goods
 * are added, edited and deleted, and a coupon is added, edited, bound to a room, deleted and
 * unbound. The logged-in user supplies the corp, and the MeetingSetting stored for that corp gives
 * the account the calls use. Ids returned by each add feed the later calls.
 */
package com.syrizo.scrm.coupon.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.meeting.dto.MeetingGoodsRelDto;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** Goods and coupons of a corp's live rooms, kept at the live room service under the corp's own account. */
@SpringBootTest(classes = Main.class)
class HandleBjyApiServiceTest {
    @Autowired HandleBjyApiService handleBjyApiService;
    @Autowired MeetingSettingMapper meetingSettingMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${scrm.meeting.commonDomainSiteUrl}") String bjySite;

    @Test
    void goodsAndCouponsGoToTheCorpsAccount() {
        // A random bizId means no MeetingSetting exists yet for this corp.
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000L, Long.MAX_VALUE / 2);
        String corpId = "wwb" + bizId;
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(bizId);
        user.setBizId(bizId);
        user.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, user);
        ShopCoupon coupon = new ShopCoupon();
        coupon.setName("券");
        coupon.setReceiveStartTime(new Date());
        // a corp without a live account can't sync
        assertThrows(BusinessException.class, () -> handleBjyApiService.handleBjyCouponAdd(coupon));

        MeetingSetting setting = new MeetingSetting();
        setting.setBizId(bizId);
        setting.setCorpId(corpId);
        setting.setDominSite(bjySite);
        setting.setBjyId("bp" + bizId);
        setting.setBjyKey("key");
        setting.setIsDeleted(0);
        meetingSettingMapper.insertSelective(setting);

        MeetingGoodsRelDto goods = new MeetingGoodsRelDto();
        goods.setCorpId(corpId);
        goods.setRoomId("r" + bizId);
        goods.setGoodsName("课");
        // The goods id returned by the add is kept on the dto, and the later edit and delete pass
        // the same dto.
        goods.setBjyGoodsId(handleBjyApiService.handleAddBjyGoodsRoom(goods).getGoodsId());
        goods.setGoodsName("新课");
        // Editing changes the name but keeps the same goods id.
        assertEquals(goods.getBjyGoodsId(), handleBjyApiService.handleEditBjyGoodsRoom(goods).getGoodsId());
        handleBjyApiService.handDelBjyGoodsRoom(goods);
        // After the delete, editing the same goods fails with BusinessException.
        assertThrows(BusinessException.class, () -> handleBjyApiService.handleEditBjyGoodsRoom(goods));

        String batchNo = handleBjyApiService.handleBjyCouponAdd(coupon).getCouponBatchNo();
        // The batch number from the add identifies the coupon in the later edit, bind and delete
        // calls.
        coupon.setCouponButchNo(batchNo);
        coupon.setName("新券");
        handleBjyApiService.handleBjyCouponEdit(coupon);
        // Editing leaves the batch number unchanged.
        assertEquals(batchNo, coupon.getCouponButchNo());
        // Binding to room r + bizId answers the bound batch numbers, including this one.
        assertTrue(handleBjyApiService.handleBjyCouponAssociateMeeting("r" + bizId, Collections.singletonList(batchNo))
                .getCouponBatchNos().contains(batchNo));
        handleBjyApiService.handleBjyCouponDel(coupon);
        // a deleted coupon is gone from the room and can't be edited
        assertThrows(BusinessException.class, () -> handleBjyApiService.handleBjyCouponEdit(coupon));
        // Unbinding the deleted coupon from the room answers no batch numbers.
        assertTrue(handleBjyApiService.handBjyCouponUnAssociateMeeting("r" + bizId, Collections.singletonList(batchNo)).getCouponBatchNos().isEmpty());
    }
}
