/*
 * Request naming one spread code record of a material by type and id. validateParams throws
 * IllegalArgumentException on the first missing field.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class SpreadCodeLinkReq {

    private String materialId;

    private Integer spreadCodeType;

    private String spreadCodeId;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(materialId), "资料id不能为空");
        // The type is an Integer, so only null is rejected and any number passes.
        Preconditions.checkArgument(Objects.nonNull(spreadCodeType), "推广码类型不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(spreadCodeId), "推广码记录唯一标识不能为空");
    }
}
