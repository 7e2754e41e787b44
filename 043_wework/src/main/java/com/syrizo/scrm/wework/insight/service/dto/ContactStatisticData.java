/*
 * Carries one employee's contact statistics: friend requests, added contacts, chats, messages,
 * replies, red packets, and keyword and behavior triggers. No field has a default, so unset values
 * stay null.
 */
package com.syrizo.scrm.wework.insight.service.dto;

import lombok.Data;

/**
 * Lombok generates the accessors, equals, hashCode and toString. The reply rate is kept as a
 * String rather than a number.
 */
@Data
public class ContactStatisticData {

    /**
     * 员工的微信eid
     */
    private String weworkUserId;

    /**
     * 员工姓名
     */
    private String weworkUserName;

    /**
     * 加好友申请数
     */
    private Integer addApplyCount;

    /**
     * 加客户数
     */
    private Integer addContactCount;

    /**
     * 僵尸粉数
     */
    private Integer zombieFansCount;

    /**
     * 有发言的聊天数
     */
    private Integer chatCount;

    /**
     * 聊天消息总数
     */
    private Integer messageCount;

    /**
     * 回复率
     */
    private String replyPrecent;

    /**
     * 平均回复时长
     */
    private Integer avgReplyTime;

    /**
     * 超时回复个数
     */
    private Integer timeOutReplyCount;

    /**
     * 抢到红包数
     */
    private Integer redPacketCount;

    /**
     * 抢到红包总金额
     */
    private Float redPacketAmount;

    /**
     * 触发关键字数
     */
    private Integer triggerWordCount;

    /**
     * 触发行为数
     */
    private Integer triggerBehaviorCount;
}
