/*
 * bizId limits the forms, and pageDto carries the paging for the list query.
 */
package com.syrizo.scrm.dal.dynamicForm.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 表单列表的查询条件，count 与 list 共用
 */
@Data
public class QueryFormListDto {
    private Long bizId;
    private PageDto pageDto;
}
