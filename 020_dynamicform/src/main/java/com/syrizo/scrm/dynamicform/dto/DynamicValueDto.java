package com.syrizo.scrm.dynamicform.dto;

import lombok.Data;

/**
 * 表单提交值（json）：val为填写的值，多选时以逗号分隔
 */
@Data
public class DynamicValueDto {
    /**
     * Example: choosing options A and B gives "A,B".
     */
    private String val;
}
