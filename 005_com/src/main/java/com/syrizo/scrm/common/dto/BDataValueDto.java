/*
 * One selectable business-data option: the stored value and its display label.
 */
package com.syrizo.scrm.common.dto;

import lombok.Data;

/**
 * 业务数据选项：值及显示名
 */
@Data
public class BDataValueDto {
    private String value;
    private String label;
}
