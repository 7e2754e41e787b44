package com.syrizo.scrm.wework.weworkuser.dto;

import lombok.Data;

/**
 * 企业通知
 *
 */
@Data
public class WeworkNotifyDetailDto {

    /**
     * 通知类型
     */
    private Integer notifyType;

    /**
     * 企微号
     */
    private String weworkNum;

    /**
     * 企微名
     */
    private String weworkName;

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 客户id
     */
    private String orderUserId;

    /**
     * 客户昵称
     */
    private String orderCustomerName;

    /*
     * 订单金额
     */
    private Long orderAmount;

    /**
     * 订单数
     */
    private Integer orderCount;

    /**
     * 跟进数
     */
    private Long followRecordCount;

    /**
     * 微信客户数
     */
    private Integer wechatUserCount;

    /**
     * 电话客户数
     */
    private Long phoneUserCount;

    /**
     * 客户数
     */
    private Integer customerCount;

    /**
     * 支付单号
     */
    private String payNum;

}
