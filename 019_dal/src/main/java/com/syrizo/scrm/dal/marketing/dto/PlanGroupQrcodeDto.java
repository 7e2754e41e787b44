/*
 * Links a group code's state to its group name.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.Data;

/**
 * 分组活码：活码的 state 和分组名
 */
@Data
public class PlanGroupQrcodeDto {
    private String state;

    private String name;
}
