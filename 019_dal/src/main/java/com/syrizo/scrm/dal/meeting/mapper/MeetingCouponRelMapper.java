/*
 * Defines data access for coupon-to-room links: generic CRUD plus a lookup of the links that still
 * use a coupon batch within a biz.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingCouponRel;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingCouponRelMapper extends Mapper<MeetingCouponRel> {

    /** 该百家云优惠券批次还关联着的直播间 */
    List<MeetingCouponRel> selectByCouponBatchNoAndBizid(@Param("bizId") Long bizId, @Param("couponBatchNo") String couponBatchNo);
}
