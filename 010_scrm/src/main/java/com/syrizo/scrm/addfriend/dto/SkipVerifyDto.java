/*
 * Holds the auto-accept settings for friend requests and validates them in place, filling in a
 * default type when none is given.
 */
package com.syrizo.scrm.addfriend.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 自动通过好友申请：type 1 全天，其他为自定义时段（startTime~endTime，HH:mm）；isLimited 时每天最多通过 limit 个
 */
@Data
public class SkipVerifyDto {

    private Integer isEnabled;

    private Integer type;

    private String startTime;

    private String endTime;

    private Integer isLimited;

    private Integer limit;

    /**
     * isEnabled 必填；type 为空时按全天；自定义时段（type 不为 1）需要 HH:mm 的起止时间
     */
    public void validate() {
        // Each failed check throws IllegalArgumentException. The null check must run first because
        // the next line unboxes isEnabled.
        Preconditions.checkArgument(isEnabled != null, "isEnabled is null");
        Preconditions.checkArgument(isEnabled == 0 || isEnabled == 1, "isEnabled must be 0 or 1");
        if (type == null) {
            // validate changes the DTO: a null type is stored as 1, so callers see the default
            // after it returns.
            type = 1;
        }
        if (type != 1) {
            // Only the shape is checked. String.matches needs the whole string to be two digits, a
            // colon and two digits, so 09:30 passes and 9:30 fails. The hour range and the order
            // of start and end are not compared.
            Preconditions.checkArgument(StringUtils.isNotBlank(startTime) && startTime.matches("\\d{2}:\\d{2}"),
                    "startTime must be HH:mm");
            Preconditions.checkArgument(StringUtils.isNotBlank(endTime) && endTime.matches("\\d{2}:\\d{2}"),
                    "endTime must be HH:mm");
        }
    }
}
