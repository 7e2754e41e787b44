/*
 * Maps one meeting_coupon_rel row binding a coupon batch to a meeting's room;
 * MeetingCouponRelCriteria builds the filters for querying it.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 直播间关联的优惠券(百家云福袋)
 */
@Data
@Table(name = "meeting_coupon_rel")
public class MeetingCouponRel {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Long meetingId;

    private String roomId;

    /**
     * Per MeetingCustomerCoupon's own field comment, its couponNum holds this couponId.
     */
    private String couponId;

    /** 百家云优惠券批次号 */
    private String couponBatchNo;

    /** 1-关联中 0-已解绑, 见 YnEnum */
    private Integer status;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
