/*
 * Maps one reward of a contact at one stage of a fission plan in marketing_reward. stage,
 * inviteCount, rewardCount, rewardType and content are the same columns that MarketingRewardStage
 * defines per stage. isReach/reachTime and isReceive/receiveTime record reaching and collecting
 * the reward.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 客户在裂变活动各阶梯的奖励
 */
@Table(name = "marketing_reward")
@Getter
@Setter
public class MarketingReward {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private String planNum;

    private Long channelId;

    private String contactId;

    private Integer stage;

    private Integer inviteCount;

    private Integer rewardCount;

    /** 1=跳转链接，2=兑换码 */
    private Integer rewardType;

    private String content;

    /** 兑换码活动id */
    private Long codeId;

    /** 领到的兑换码 */
    private String rewardCode;

    private Integer isReach;

    private Date reachTime;

    private Integer isReceive;

    private Date receiveTime;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
