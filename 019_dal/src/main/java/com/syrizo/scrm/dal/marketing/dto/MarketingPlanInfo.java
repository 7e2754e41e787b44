/*
 * Name and number of one plan. The all-args constructor takes name before num, the reverse of
 * MarketingGroupInfo.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个营销计划的名称与编号
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MarketingPlanInfo {
    private String name;

    private String num;
}
