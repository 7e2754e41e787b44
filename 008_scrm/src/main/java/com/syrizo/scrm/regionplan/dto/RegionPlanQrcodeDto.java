/*
 * Returned to the region page: the plan name, the template, the starting count, the chosen code
 * and its region.
 */
package com.syrizo.scrm.regionplan.dto;

import lombok.Data;

/**
 * 区域获客页：活动信息和离访客最近的活码
 */
@Data
public class RegionPlanQrcodeDto {

    /**
     * 活动编号
     */
    private String id;

    private String name;

    private Integer templateType;

    /**
     * 活动初始人数
     */
    private Integer activeNumber;

    private String qrcode;

    private String region;
}
