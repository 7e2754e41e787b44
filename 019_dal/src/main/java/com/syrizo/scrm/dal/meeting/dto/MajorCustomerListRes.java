/*
 * Holds one result row for a meeting's key customers: identity and contact fields, the inviting
 * member, and the counts of keyword hits and chat messages.
 */
package com.syrizo.scrm.dal.meeting.dto;

import java.util.Date;

import lombok.Data;

/**
 * 会议的重点客户(在直播间命中过关键词的客户)一行：客户信息、命中次数与发言数
 */
@Data
public class MajorCustomerListRes {
    private Long meetingId;

    /** 客户参数编号(meeting_customer_info.customer_str) */
    private String customerStr;

    private String name;

    private String avatar;

    private String mobile;

    private String bjyNumber;

    /**
     * The WeCom customer id, the same kind of value stored as contactId in MeetingCustomerInfo.
     */
    private String contactId;

    private String unionId;

    /** 邀约成员编号 */
    private String weworkUserNum;

    private String weworkUserName;

    /** 命中关键词次数 */
    private Integer hitCount;

    /** 直播间发言数 */
    private Integer sendMsgCount;

    /** 首次进入直播间时间 */
    private Date arrivalTime;
}
