/*
 * Holds product statistics for one meeting. It identifies the product by name, id and a list of
 * links, counts clicks by distinct users and by total clicks, and records deals as buyer count,
 * order count and a float total amount.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.List;

import lombok.Data;

@Data
public class MeetingGoodsStatisticResp {

    /**
     * 活动编码
     */
    private String meetingNum;

    /**
     * 商品名称
     */
    private String goodsName;

    /**
     * 商品id
     */
    private String goodsProductId;

    /**
     * 商品链接
     */
    private List<String> goodsUrl;

    /**
     * 点击人数
     */
    private Integer clickUserCount;

    /**
     * 点击次数
     */
    private Integer clickCount;

    /**
     * 成交的人数
     */
    private Integer dealUserCount;

    /**
     * 成交总单数
     */
    private Integer orderCount;

    /**
     * 成交总金额
     */
    private Float totalOrderAmount;
}
