/*
 * Maps one WeCom tag of a plan group in marketing_plan_group_tag, with one row per tag. For
 * example, a group with three tags has three rows that share one planGroupId and differ in tagId.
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
 * 计划分组加好友时打的企微标签
 */
@Table(name = "marketing_plan_group_tag")
@Getter
@Setter
public class MarketingPlanGroupTag {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long planGroupId;

    private String tagId;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
