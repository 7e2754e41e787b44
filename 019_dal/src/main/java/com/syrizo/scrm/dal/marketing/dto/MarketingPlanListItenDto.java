/*
 * One row of the marketing plan list: identity, type, state flags and audit fields.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.util.Date;

import lombok.Data;

/**
 * 计划列表的一行
 */
@Data
public class MarketingPlanListItenDto {
    private Long id;

    private String num;

    private String name;

    /** 计划类型，见 PlanType */
    private Integer planType;

    /**
     * Draft flag of the plan.
     */
    private Integer isDraft;

    private Integer isEnabled;

    private Integer onLineType;

    /** pv/uv 统计方式（stats_type） */
    private Integer statisticType;

    /**
     * Id of the user who created the plan.
     */
    private Long creatorId;

    private Date createTime;

    /**
     * Id of the user who last updated it.
     */
    private Long updateId;

    private Date updateTime;
}
