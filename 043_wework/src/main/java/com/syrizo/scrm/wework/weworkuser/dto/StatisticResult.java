/*
 * One day's count in a daily statistics series.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import lombok.Data;

/**
 * 某一天的统计数
 */
@Data
public class StatisticResult {

    /** yyyy-MM-dd */
    private String day;

    private Integer count;
}
