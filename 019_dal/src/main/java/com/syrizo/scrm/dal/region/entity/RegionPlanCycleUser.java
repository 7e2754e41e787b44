/*
 * Row of region_plan_cycle_user that puts one member online for a plan, group and work cycle; the
 * cycle-user mapper inserts these in batches, lists members per cycle, and removes them either by
 * member list or by the cycle's num.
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
 * 工作周期的上线成员；plan_work_cycle_id 为空是全天在线的成员
 */
@Table(name = "region_plan_cycle_user")
@Getter
@Setter
public class RegionPlanCycleUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long planGroupId;

    private Long planWorkCycleId;

    private String weworkUserNum;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
