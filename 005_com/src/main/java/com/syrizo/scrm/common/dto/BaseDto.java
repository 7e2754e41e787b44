/*
 * Request parameters carrying a string id, a name and paging settings.
 */
package com.syrizo.scrm.common.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 只带编号（及名称、分页）的请求参数
 */
@Data
public class BaseDto {
    private String id;
    private String name;
    private PageDto pageDto;
}
