/*
 * Defines data access for coupons customers received in meetings: generic CRUD plus a lookup of
 * unused coupons for a set of meeting-customer numbers.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerCoupon;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingCustomerCouponMapper extends Mapper<MeetingCustomerCoupon> {

    /** 这些直播客户领取的未使用的优惠券; couponNum 为空时不限优惠券 */
    List<MeetingCustomerCoupon> queryUnUseByMeetingCustomerNums(@Param("bizId") Long bizId,
            @Param("meetingCustomerNums") Collection<String> meetingCustomerNums, @Param("couponNum") String couponNum);
}
