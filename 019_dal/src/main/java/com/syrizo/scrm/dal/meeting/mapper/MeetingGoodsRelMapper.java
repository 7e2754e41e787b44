/*
 * Defines data access for goods linked to rooms: generic CRUD plus lookups by product and status,
 * checks of product links to open meetings, a bulk status update, and active links within one
 * meeting.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRel;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingGoodsRelMapper extends Mapper<MeetingGoodsRel> {

    /** 关联了该商品、状态为 status 的直播间商品 */
    List<MeetingGoodsRel> queryByGoodsProductIdAndStatus(@Param("goodsProductId") String goodsProductId,
            @Param("status") Integer status);

    /** 未结束(未开始或进行中)、未删除的直播关联着的这些商品, 带出直播标题; meetingId 为空时不限直播 */
    List<MeetingGoodsRel> selNotCloseMeetingByMeetingIdAndProductIds(@Param("bizId") Long bizId,
            @Param("meetingId") Long meetingId, @Param("productIds") List<String> productIds);

    /**
     * Sets one status on every given id in a single statement; returns the affected row count.
     */
    int updateStatusByIds(@Param("status") Integer status, @Param("ids") List<Long> ids);

    /** 直播间已关联(status = 1)的这些商品 */
    List<MeetingGoodsRel> seleByMeetingIdAndProductIds(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("productIds") List<String> productIds);
}
