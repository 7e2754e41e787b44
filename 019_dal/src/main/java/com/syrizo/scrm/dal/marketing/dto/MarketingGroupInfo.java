/*
 * Number and name of one plan group. The all-args constructor takes num before name.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个营销计划分组（活码分组）的编号与名称
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MarketingGroupInfo {
    private String num;

    private String name;
}
