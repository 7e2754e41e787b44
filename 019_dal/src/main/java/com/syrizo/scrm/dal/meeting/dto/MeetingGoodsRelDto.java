/*
 * Combines a MeetingGoodsRel link with the goods details, prices in fen, for pushing to the live
 * room. bjyGoodsId ties it to the room's goods entry.
 */
package com.syrizo.scrm.dal.meeting.dto;

import lombok.Data;

/**
 * 直播间商品, 用于同步到百家云直播间
 */
@Data
public class MeetingGoodsRelDto {
    private Long bizId;
    private String corpId;
    private Long meetingId;
    private String roomId;
    private String goodsProductId;
    /** 商品来源, 见 GoodsOrderSource */
    private Integer goodsSource;
    private String goodsName;
    private String goodsDes;
    /** 商品主图 */
    private String goodsUrl;
    /** 商品详情页地址 */
    private String goodsDetailUrl;
    /** 售价(分) */
    private Long goodsDiscountPrice;
    /** 原价(分) */
    private Long goodsOriginPrice;
    /** 百家云直播间商品 id */
    private String bjyGoodsId;
}
