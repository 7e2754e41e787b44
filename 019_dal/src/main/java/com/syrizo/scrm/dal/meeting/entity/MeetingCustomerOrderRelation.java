/*
 * Maps one row linking a meeting customer, by number and stored name, to an order id within a
 * meeting. MeetingCommercePerformanceRecord repeats these keys and adds the amount and the
 * credited member.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 直播客户与其订单的关系
 */
@Data
@Table(name = "meeting_customer_order_relation")
public class MeetingCustomerOrderRelation {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long meetingId;

    private String meetingCustomerNum;

    private String meetingCustomerName;

    private String orderId;

    private Date createTime;

    private Date updateTime;
}
