/*
 * Maps one meeting_customer_coupon row: the coupon code a meeting customer received. It is linked
 * by meetingCustomerNum and couponNum, with isUse and useTime tracking redemption.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 直播间客户领取的优惠券
 */
@Data
@Table(name = "meeting_customer_coupon")
public class MeetingCustomerCoupon {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The row's own String key, separate from the generated id.
     */
    private String num;

    private Long bizId;

    private Long meetingId;

    private String roomId;

    /** 直播客户编号 */
    private String meetingCustomerNum;

    /** 优惠券 couponId */
    private String couponNum;

    /** 券码 */
    private String couponCode;

    /** 0-未使用 1-已使用 */
    private Integer isUse;

    private Date useTime;

    private Date createTime;

    private Date updateTime;
}
