/*
 * Carries the filters and offset paging for customer update task detail lookups.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.Data;

/**
 * 客户更新任务明细查询条件，空的条件不过滤
 */
@Data
public class CustomerUpdateTaskDetailQuery {
    private Long bizId;

    private Long taskId;

    private String unionid;

    private String mobile;

    private Integer validateStatus;

    private Integer handleStatus;

    /**
     * Rows skipped before the page; pageSize rows follow.
     */
    private Integer offset;

    private Integer pageSize;
}
