/*
 * Holds one aggregate over MeetingGoodsClickLog rows. clickCount counts views, while
 * clickUserCount counts distinct bjyNumber values, so three views by one user give 3 and 1.
 */
package com.syrizo.scrm.dal.meeting.dto;

import java.util.Date;

import lombok.Data;

/**
 * 直播间商品详情页浏览记录的汇总：按商品，或按商品和百家云用户
 */
@Data
public class MeetingGoodsClickStat {
    private String goodsProductId;

    /** 百家云用户编号(按商品汇总时为空) */
    private String bjyNumber;

    /** 客户参数编号(按商品汇总时为空) */
    private String customerStr;

    /** 浏览次数 */
    private Integer clickCount;

    /** 浏览人数(按百家云用户去重) */
    private Integer clickUserCount;

    /** 最近一次浏览时间 */
    private Date lastClickTime;
}
