/*
 * Row of region_plan_auto_pass_config holding autoPass, autoPassType and the passStart and passEnd
 * values for one plan, group and optional work cycle; the auto-pass mapper fetches one such row
 * per combination and deletes a cycle's row by the cycle's num.
 */
package com.syrizo.scrm.dal.region.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 区域获客计划（或分组、工作周期）的自动通过好友配置；plan_work_cycle_id 为空是全天在线的配置
 */
@Table(name = "region_plan_auto_pass_config")
@Getter
@Setter
public class RegionPlanAutoPassConfig {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long planGroupId;

    private Long planWorkCycleId;

    private Integer autoPass;

    private Integer autoPassType;

    private Date passStart;

    private Date passEnd;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
