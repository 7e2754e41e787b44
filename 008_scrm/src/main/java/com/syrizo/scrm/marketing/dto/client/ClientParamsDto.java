/*
 * Parameters sent by a visitor page; only id is required, so accessNum may be absent.
 */
package com.syrizo.scrm.marketing.dto.client;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 访客页（H5）请求的参数
 */
@Data
public class ClientParamsDto {
    /** 页面的编号：计划渠道编号、活码 state 等 */
    private String id;

    /** 这次访问的编号，记访问事件用 */
    private String accessNum;

    /**
     * Throws IllegalArgumentException when id is null, empty or whitespace only.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "id不能为空");
    }
}
