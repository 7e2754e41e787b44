package com.syrizo.scrm.order.dto;

import lombok.Data;

/**
 * 订单(及优惠券)的额外信息
 */
@Data
public class ExtInfo {
    /** 用户备注 */
    private String customerNotes;
    /** 商家备注 */
    private String merchantNotes;
    private Long meetingId;
    /** 直播链接里的客户参数串 */
    private String customerStr;
    /**
     * jumpProductId below is a Long, while CouponExtInfoDto holds it as a String; convert when
     * copying.
     */
    private String customerName;
    /** 百家云学员编号 */
    private String bjyNumber;
    /** 业绩归属成员 */
    private Long belongUserId;
    /** 优惠券: 跳转商品 */
    private Long jumpProductId;
    /** 优惠券: 备注 */
    private String notes;
    /** 优惠券: 生效时间(毫秒) */
    private Long validTime;
    /** 优惠券: 失效时间(毫秒) */
    private Long invalidTime;
}
