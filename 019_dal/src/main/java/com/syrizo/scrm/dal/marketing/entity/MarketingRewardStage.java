/*
 * Maps one tier of a fission plan's rewards in marketing_reward_stage: the invite count for the
 * tier, how many rewards it gives, and the reward itself. type decides how content is read.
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
 * 裂变活动的阶梯奖励配置
 */
@Table(name = "marketing_reward_stage")
@Getter
@Setter
public class MarketingRewardStage {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Integer stage;

    private Integer inviteCount;

    private Integer rewardCount;

    /** 1=跳转链接，2=兑换码 */
    private Integer type;

    /** 链接或兑换码规则 */
    private String content;

    /**
     * Names the MarketingBounsCode set used when the stage gives codes.
     */
    private Long exchangeCodeId;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
