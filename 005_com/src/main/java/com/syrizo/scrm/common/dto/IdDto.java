/*
 * Request holding a single Long id.
 */
package com.syrizo.scrm.common.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

/**
 * 只带id的请求参数
 */
@Data
public class IdDto {
    private Long id;

    /**
     * Throws IllegalArgumentException when id is null.
     */
    public void validateParams() {
        Preconditions.checkArgument(id != null, "id不能为空");
    }
}
