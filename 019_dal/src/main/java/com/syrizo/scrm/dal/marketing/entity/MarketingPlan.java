/*
 * Maps one marketing plan in marketing_plan. Channels, groups, configs, codes, reward stages and
 * tag rules refer to it through planId, and some tables also store planNum. The integer columns
 * are plain Integers with no value set enforced here, so any stored value is accepted.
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
 * 营销计划
 */
@Table(name = "marketing_plan")
@Getter
@Setter
public class MarketingPlan {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String name;

    private Integer type;

    private Integer templateType;

    private String bgImg;

    private String customizeReply;

    private Integer status;

    private Integer isEnabled;

    private Integer isDraft;

    private Integer qrcodeType;

    private Integer liveCodeType;

    private Integer onLineType;

    private Integer limitAddFriend;

    private Integer statsType;

    private Integer initNumbers;

    private String customerServiceCode;

    private Date endTime;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
