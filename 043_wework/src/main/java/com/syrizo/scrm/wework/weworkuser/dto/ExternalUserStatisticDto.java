/*
 * Holds three per-day customer count series: total, added and deleted. buildEmpty adds one
 * zero-count entry per given day to each series and returns this same instance so it can be
 * chained.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;

/**
 * 客户统计
 *
 */
@Data
public class ExternalUserStatisticDto {

    /**
     * 客户总数统计
     */
    private List<StatisticResult> totalContactCountList = Lists.newArrayList();

    /**
     * 新增客户数统计
     */
    private List<StatisticResult> addContactCountList = Lists.newArrayList();

    /**
     * 删除客户数统计
     */
    private List<StatisticResult> delContactCountList = Lists.newArrayList();

    /**
     * 构建空数据的对象
     *
     * @param dayList
     */
    public ExternalUserStatisticDto buildEmpty(List<String> dayList) {
        // Entries follow the order of dayList; an empty dayList leaves all three series unchanged.
        for (String dayStr : dayList) {
            StatisticResult result = new StatisticResult();
            result.setDay(dayStr);
            result.setCount(0);

            totalContactCountList.add(result);
            addContactCountList.add(result);
            delContactCountList.add(result);
        }

        // Returning this lets a caller write new ExternalUserStatisticDto().buildEmpty(days).
        return this;
    }
}
