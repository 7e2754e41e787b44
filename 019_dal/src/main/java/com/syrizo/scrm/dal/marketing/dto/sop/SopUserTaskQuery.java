/*
 * Filters and paging for SOP employee task records.
 */
package com.syrizo.scrm.dal.marketing.dto.sop;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collection;

import lombok.Data;

/**
 * SOP 员工任务记录的查询条件; 为 null 的条件不参与查询
 */
@Data
public class SopUserTaskQuery {
    private Long bizId;

    private Long sopId;

    /** SOP 名称模糊匹配 */
    private String sopName;

    /**
     * Users whose task records are included.
     */
    private Collection<Long> userIds;

    private PageDto pageDto;
}
