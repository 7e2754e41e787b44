/*
 * Holds the filters and paging for the role list.
 */
package com.syrizo.scrm.dal.permission.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

/**
 * 角色列表查询条件; 条件为空时不过滤, pageDto 为空时不分页
 */
@Data
public class RoleQueryParams {
    private Long bizId;
    private String corpId;
    /**
     * An id list that the query matches against.
     */
    private List<Long> ids;
    /** 角色名 */
    private String query;
    private PageDto pageDto;
}
