/*
 * Maps one group of a plan in marketing_plan_group. Its members are MarketingPlanGroupUser rows
 * and its tags are MarketingPlanGroupTag rows, both pointing back through planGroupId.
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
 * 计划的分组
 */
@Table(name = "marketing_plan_group")
@Getter
@Setter
public class MarketingPlanGroup {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long planId;

    private String name;

    /**
     * Loaded onto member rows as MarketingPlanGroupUser.groupAllocType when they are queried with
     * their group.
     */
    private Integer allocType;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
