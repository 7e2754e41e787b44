/*
 * One row of a meeting's product marketing detail. It joins a single customer's clicks on one
 * product with the orders and amount that customer placed, and names the inviting member credited
 * as the source.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.Date;

import lombok.Data;

/**
 * 会议产品营销明细的一行：一个客户对一个商品的点击和成交
 */
@Data
public class MeetingGoodsInfoResp {

    /**
     * 活动编码
     */
    private String meetingNum;

    private String goodsName;

    private String goodsProductId;

    /**
     * 客户在直播间的身份标识
     */
    private String customerStr;

    private String customerName;

    private String customerAvatar;

    private String bjyNumber;

    /**
     * 获客来源（邀请成员）
     */
    private String weworkUserName;

    /**
     * 点击次数
     */
    private Integer clickCount;

    /**
     * 最近一次点击时间
     */
    private Date lastClickTime;

    /**
     * 成交单数
     */
    private Integer orderCount;

    /**
     * 成交金额
     */
    private Float orderAmount;
}
