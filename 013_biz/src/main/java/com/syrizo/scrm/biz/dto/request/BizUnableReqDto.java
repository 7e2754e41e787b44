/*
 * Request to enable or disable a merchant, validated before use.
 */
package com.syrizo.scrm.biz.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

/**
 * 启用或禁用商户
 */
@Data
public class BizUnableReqDto {

    /** 商户 id */
    private Long id;

    private Integer status;

    /**
     * Both id and status must be non-null; the status value itself is not range-checked.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(id), "商户ID不能为空");
        Preconditions.checkArgument(Objects.nonNull(status), "商户状态不能为空");
    }
}
