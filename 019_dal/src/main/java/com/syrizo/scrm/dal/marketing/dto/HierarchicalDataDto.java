/*
 * One customer level row.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.Data;

/**
 * 客户层级：层级、人数及占比（万分比）
 */
@Data
public class HierarchicalDataDto {
    private Integer level;
    private Integer count;
    /**
     * Share in basis points: 2500 means 25%.
     */
    private Integer rate;
}
