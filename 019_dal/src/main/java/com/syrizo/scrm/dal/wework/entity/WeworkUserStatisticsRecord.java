/*
 * Maps one row of wework_user_statistics_record: one member's (weworkUserId) counters for a
 * statisticTime, stored next to separate year, month and week columns. The counters cover add
 * requests and contacts, chats and messages, reply rate and timing, red packets, and trigger hits.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 成员每日的客户联系统计；红包金额为分的 100 倍
 */
@Table(name = "wework_user_statistics_record")
@Getter
@Setter
public class WeworkUserStatisticsRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Integer year;

    private Integer month;

    private Integer week;

    private Date statisticTime;

    private String weworkUserId;

    private Integer addApplyCount;

    private Integer addContactCount;

    private Integer zombieFansCount;

    private Integer chatCount;

    private Integer messageCount;

    /**
     * This is a Float while the neighbouring counters are Integer. Sums or averages over many rows
     * can therefore carry binary rounding error.
     */
    private Float replyPercentage;

    private Integer avgReplyTime;

    private Integer timeOutReplyCount;

    private Integer redPacketCount;

    /**
     * This is a Long while redPacketCount is an Integer, so the total can exceed the int limit of
     * 2147483647.
     */
    private Long redPacketTotalAmount;

    private Integer triggerWordCount;

    private Integer triggerBehaviorCount;

    private Date createTime;

    private Date updateTime;
}
