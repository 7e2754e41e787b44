package com.syrizo.scrm.dynamicform.dto;

import lombok.Data;

/**
 * 表单元素与CRM线索字段的映射：fieldName为线索字段名，为空时用元素key
 */
@Data
public class CrmFieldDto {
    /**
     * The form element key, the same key FormEleDto and SubmitDataDto use.
     */
    private String key;
    private String fieldName;
}
