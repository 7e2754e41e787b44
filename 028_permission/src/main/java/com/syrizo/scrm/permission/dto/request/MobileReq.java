/*
 * Carries a mobile number; validateParams rejects a null, empty or whitespace-only value with
 * IllegalArgumentException.
 */
package com.syrizo.scrm.permission.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class MobileReq {

    /**
     * 手机号
     */
    private String mobile;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(this.mobile), "手机号不能为空");
    }
}
