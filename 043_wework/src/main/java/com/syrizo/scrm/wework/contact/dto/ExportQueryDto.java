/*
 * Query for the export task list, with an optional type filter and paging.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.ExportTaskType;

import lombok.Data;

/**
 * 导出任务列表的查询：类型为空时查全部类型
 */
@Data
public class ExportQueryDto {

    private Integer type;

    private PageDto pageDto;

    public void validate() {
        // A null type passes. A non-null type must map to an ExportTaskType, or
        // IllegalArgumentException is thrown.
        Preconditions.checkArgument(type == null || ExportTaskType.get(type) != null, "不支持的导出类型");
    }
}
