package com.syrizo.scrm.external.dto.permission;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 检查权限请求：接口路径
 */
@Data
public class CheckPermissionReqDto {

    private String url;

    /**
     * Throws IllegalArgumentException when url is null, empty or whitespace.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(url), "url不能为空");
    }
}
