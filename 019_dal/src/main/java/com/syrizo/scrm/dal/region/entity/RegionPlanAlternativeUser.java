/*
 * Row of region_plan_alternative_user tying one member, by weworkUserNum, to a plan and plan
 * group; the alternative-user mapper reads only rows whose isDeleted marks them live, and removes
 * them per plan and group.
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
 * 区域获客计划的备用成员：当前没有可用成员时由他们接待
 */
@Table(name = "region_plan_alternative_user")
@Getter
@Setter
public class RegionPlanAlternativeUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long planGroupId;

    private String weworkUserNum;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
