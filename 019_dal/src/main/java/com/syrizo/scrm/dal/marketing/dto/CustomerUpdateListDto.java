/*
 * Filters and offset paging for listing customer update main tasks within one business.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.util.Collection;

import lombok.Data;

/**
 * 客户更新主任务列表查询条件
 */
@Data
public class CustomerUpdateListDto {
    /**
     * Business the tasks belong to.
     */
    private Long bizId;

    /**
     * 创建人在这些用户中
     */
    private Collection<Long> createByIds;

    /**
     * 任务类型，空为全部
     */
    private Integer taskType;

    /**
     * 任务名称（模糊），空为全部
     */
    private String name;

    /**
     * Rows skipped before the page. For example, offset 20 with pageSize 10 asks for rows 21 to
     * 30.
     */
    private Integer offset;

    private Integer pageSize;
}
