/*
 * Enables or disables an activity; checkParams requires a non-empty id and an isEnabled of exactly
 * 0 or 1.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 启用/停用活动的参数
 */
@Data
public class EnableRes {
    /** 活动id */
    private String id;
    /** 是否启用：0=停用，1=启用 */
    private Integer isEnabled;

    public void checkParams() {
        // isNotEmpty lets a whitespace-only id through.
        Preconditions.checkArgument(StringUtils.isNotEmpty(id), "活动id不能为空");
        Preconditions.checkArgument(isEnabled != null && (isEnabled == 0 || isEnabled == 1), "启用参数错误");
    }
}
