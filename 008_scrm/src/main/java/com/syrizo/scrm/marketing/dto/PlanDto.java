/*
 * Minimal plan reference: id, display name and plan type code.
 */
package com.syrizo.scrm.marketing.dto;

import lombok.Data;

/**
 * 计划编号、名称和类型
 */
@Data
public class PlanDto {
    private String id;

    private String name;

    /** 计划类型，见 PlanType */
    private Integer type;
}
