/*
 * Selects one material by its num; validateParams() rejects a null, empty or blank id.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AppletMaterialDetailReq {
    /**
     * 资料num
     */
    private String id;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "资料id不能为空");
    }
}
