/*
 * Filters and paging for the details of one SOP-created task.
 */
package com.syrizo.scrm.dal.marketing.dto.sop;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 某个 SOP 创建出的任务的明细查询条件
 */
@Data
public class SopUserDetailTaskQuery {
    private Long bizId;

    /**
     * Id of the created task whose details are listed.
     */
    private Long fkId;

    /**
     * Run status to filter on.
     */
    private Integer runStatus;

    private PageDto pageDto;
}
