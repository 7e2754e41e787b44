/*
 * Maps one order's performance attribution in a meeting: the order, its amount, the meeting
 * customer and the credited member. The products are stored as comma-joined ids, comma-joined
 * titles, and a JSON string.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 直播带货订单的业绩归属记录
 */
@Data
@Table(name = "meeting_commerce_performance_record")
public class MeetingCommercePerformanceRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Long meetingId;

    private String orderId;

    private Date orderTime;

    /** 实付金额(分) */
    private Long paidAmount;

    /**
     * Same field name and type as meetingCustomerNum in MeetingCustomerOrderRelation and
     * MeetingCustomerCoupon.
     */
    private String meetingCustomerNum;

    private String meetingCustomerName;

    /** 业绩归属成员 */
    private Long userId;

    private String userName;

    /** 商品 id, 逗号分隔 */
    private String productIds;

    /** 商品标题, 逗号分隔 */
    private String productTitles;

    /** 商品信息 json */
    private String productInfo;

    private Date createTime;

    private Date updateTime;
}
