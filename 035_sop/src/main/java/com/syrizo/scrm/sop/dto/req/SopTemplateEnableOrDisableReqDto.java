package com.syrizo.scrm.sop.dto.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * SOP 模板启用/禁用
 */
@Data
public class SopTemplateEnableOrDisableReqDto {

    /** 模板编号 */
    private String id;

    /** 是否启用 0:禁用 1:启用 */
    private Integer isEnabled;

    /**
     * Needs the template number and an isEnabled of 0 or 1.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "模板id不能为空");
        // Objects.equals rejects a null isEnabled instead of throwing on unboxing. Only 0 and 1
        // pass.
        Preconditions.checkArgument(Objects.equals(isEnabled, 0) || Objects.equals(isEnabled, 1), "启用状态不合法");
    }
}
