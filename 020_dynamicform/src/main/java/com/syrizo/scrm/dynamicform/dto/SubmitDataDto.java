package com.syrizo.scrm.dynamicform.dto;

import lombok.Data;

/**
 * 表单提交的一项：key为表单元素key，value为提交值的json（如{"val":"..."}）
 */
@Data
public class SubmitDataDto {
    private String key;
    /**
     * Raw JSON text; parse it as DynamicValueDto to read val.
     */
    private String value;
}
