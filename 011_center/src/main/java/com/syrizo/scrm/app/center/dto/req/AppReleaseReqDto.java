/*
 * Request to list or delist an app by its number id, validated before use.
 */
package com.syrizo.scrm.app.center.dto.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 应用上下架
 */
@Data
public class AppReleaseReqDto {

    /** 应用编号（app.num） */
    private String id;

    /** 1 上架，0 下架 */
    private Integer release;

    /**
     * Both checks throw IllegalArgumentException. release is checked only for null, so its value
     * is not range-checked here.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "应用ID不能为空");
        Preconditions.checkArgument(Objects.nonNull(release), "上下架状态不能为空");
    }
}
