/*
 * One member in a plan or group, with display details.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.Data;

/**
 * 计划（分组）里的成员
 */
@Data
public class PlanWeworkUserDto {
    private Long planId;

    private String weworkUserNum;

    private String nickname;

    private String avatar;

    /**
     * Weight of the member in the group.
     */
    private Integer weight;
}
