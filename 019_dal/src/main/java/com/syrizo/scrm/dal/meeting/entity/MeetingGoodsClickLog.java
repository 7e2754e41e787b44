/*
 * Maps one meeting_goods_click_log row, a single detail-page view of a goods product in a meeting.
 * MeetingGoodsClickStat summarises these rows per product, or per product and user.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 直播间商品详情页的浏览记录；num 为前端的访问编号(accessNum)，同一编号只记一次
 */
@Data
@Table(name = "meeting_goods_click_log")
public class MeetingGoodsClickLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Long meetingId;

    private String goodsProductId;

    /** 客户参数编号 */
    private String customerStr;

    /**
     * clickUserCount in MeetingGoodsClickStat counts distinct values of this field.
     */
    private String bjyNumber;

    /** 访客标识: contactId / unionId / appId+openId / bjyNumber */
    private String infoId;

    private Long createBy;

    private Date createTime;
}
