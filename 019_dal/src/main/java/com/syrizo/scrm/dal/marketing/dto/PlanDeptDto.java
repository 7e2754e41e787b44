/*
 * One department in a plan's group.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.Data;

/**
 * 计划分组里的部门
 */
@Data
public class PlanDeptDto {
    private Long planId;

    /** 组织节点 id */
    private Long deptId;

    private String deptName;

    /**
     * Weight of the department within the group.
     */
    private Integer weight;
}
