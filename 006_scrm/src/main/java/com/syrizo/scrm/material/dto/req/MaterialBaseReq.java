/*
 * Base request holding a material id, which validateParams rejects with IllegalArgumentException
 * when null, empty or whitespace.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class MaterialBaseReq {
    private String materialId;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(materialId), "资料id不能为空");
    }
}
