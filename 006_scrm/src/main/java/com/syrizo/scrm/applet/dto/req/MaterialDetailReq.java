/*
 * Identifies a material, with optional appId and openId; validate() checks only that materialId is
 * non-blank.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class MaterialDetailReq {
    private String appId;
    private String materialId;
    private String openId;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(materialId), "materialId不能为空");
    }
}
