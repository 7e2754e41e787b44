/*
 * Holds the open and submit counts of one form, both for today and in total; the class only
 * carries values and has no logic.
 */
package com.syrizo.scrm.dynamicform.dto;

import lombok.Data;

/**
 * <p>
 *  表单访问统计数据表
 * </p>
 *
 */
@Data
public class FormStatisticDto {
    private String id;

    /**
     * 表单今日访问次数
     */
    private Integer todayOpenCount;

    /**
     * 表单今日提交次数
     */
    private Integer todaySubmitCount;

    /**
     * 表单访问次数
     */
    private Integer openCount;

    /**
     * 表单提交次数
     */
    private Integer submitCount;
}
