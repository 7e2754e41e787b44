/*
 * Defines data access for clicks on goods in a meeting. Both queries return MeetingGoodsClickStat:
 * one per product, or one per product and room user, for a single meeting.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.dto.MeetingGoodsClickStat;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsClickLog;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic CRUD for the raw click rows; the stat queries aggregate them.
 */
public interface MeetingGoodsClickLogMapper extends Mapper<MeetingGoodsClickLog> {

    /** 会议里每个商品的浏览次数、浏览人数(百家云用户去重)、最近浏览时间；productIds 为空时不限商品 */
    List<MeetingGoodsClickStat> queryGoodsClickStat(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("productIds") Collection<String> productIds);

    /** 会议里每个商品、每个百家云用户的浏览次数和最近浏览时间，最近的在前；productId 为空时不限商品 */
    List<MeetingGoodsClickStat> queryCustomerClickStat(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("productId") String productId);
}
