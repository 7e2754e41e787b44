/*
 * Export request. validate requires type and json, while the data-range fields are passed along
 * unchecked.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 导出请求：导出类型（ExportTaskType 的值）和该类型的查询条件 json
 */
@Data
public class ExportReqDto {

    private Integer type;

    private String json;

    /** 导出时的数据范围，随任务交给导出线程 */
    private Boolean isSystemAdmin;

    private List<Long> excludeBizIds;

    private Boolean isMainBizId;

    /**
     * Checks only that type is set, not that it names a known ExportTaskType. json must be
     * non-blank.
     */
    public void validate() {
        Preconditions.checkArgument(type != null, "type不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(json), "json不能为空");
    }
}
