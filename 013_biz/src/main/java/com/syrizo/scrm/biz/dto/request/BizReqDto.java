/*
 * Filter, sort and paging options for the business customer list, with a check on paging.
 */
package com.syrizo.scrm.biz.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Objects;

import lombok.Data;

/**
 * 商户列表的查询条件
 */
@Data
public class BizReqDto {

    /** 商户名称，模糊匹配 */
    private String name;

    private Integer status;

    private Integer type;

    /** asc 升序，其余降序 */
    private String sortMode;

    /** expireDate 或 createTime */
    private String sortField;

    private PageDto pageDto;

    /**
     * Only pageDto is required; a missing one throws IllegalArgumentException, while every filter
     * and sort setting may be null.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页参数不能为空");
    }
}
