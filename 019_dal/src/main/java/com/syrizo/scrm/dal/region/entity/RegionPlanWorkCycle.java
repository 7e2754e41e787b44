/*
 * Row of region_plan_work_cycle describing when a plan group is online: workCycle lists the
 * weekdays, and workStartTime and workEndTime give the daily window. The work-cycle mapper's
 * queryCurCycle matches the current weekday and time against these rows to find the active cycle.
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
 * 区域获客计划的工作周期：星期几（逗号分隔，周一为1）和上线时段（只用时分）
 */
@Table(name = "region_plan_work_cycle")
@Getter
@Setter
public class RegionPlanWorkCycle {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long planGroupId;

    private String workCycle;

    private Date workStartTime;

    private Date workEndTime;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
