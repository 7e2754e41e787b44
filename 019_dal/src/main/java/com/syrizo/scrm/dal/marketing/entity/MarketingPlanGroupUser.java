/*
 * Maps one member entry of a plan group in marketing_plan_group_user. Each entry names either a
 * member or a department and carries a weight, with planGroupId linking it to its
 * MarketingPlanGroup.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 计划分组的成员：orgId 为 0 时是一个企微成员（weworkUserNum），大于 0 时是一个部门
 */
@Table(name = "marketing_plan_group_user")
@Getter
@Setter
public class MarketingPlanGroupUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long planGroupId;

    private String weworkUserNum;

    private Long orgId;

    private Integer weight;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /** 所属分组的分配方式：查询时由分组带出，不是本表的列 */
    @Transient
    private Integer groupAllocType;
}
