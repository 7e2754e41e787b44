package com.syrizo.scrm.sop.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * SOP 模板任务: 人工外呼
 */
@Data
public class ManualCallDto {

    /** 外呼任务名称 */
    private String taskName;

    /**
     * The task name must not be blank.
     */
    public void validateParams() {
        // A name made only of whitespace is rejected as well as a null one.
        Preconditions.checkArgument(StringUtils.isNotBlank(taskName), "外呼任务名称不能为空");
    }
}
