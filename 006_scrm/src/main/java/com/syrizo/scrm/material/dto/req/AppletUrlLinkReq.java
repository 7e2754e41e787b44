/*
 * Request for an applet URL link to a material. validateParams requires a non-blank appId and
 * materialId.
 */
package com.syrizo.scrm.material.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;
import org.apache.commons.lang.StringUtils;

@Data
public class AppletUrlLinkReq {

    private String appId;

    private String materialId;


    public void validateParams() {
        // This uses commons-lang 2 StringUtils, so whitespace-only ids also fail.
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "小程序id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(materialId), "资料id不能为空");
    }
}
