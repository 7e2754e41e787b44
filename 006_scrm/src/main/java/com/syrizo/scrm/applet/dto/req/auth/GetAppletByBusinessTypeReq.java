/*
 * Carries a business type code that must map to a known AppletUseBusinessType.
 */
package com.syrizo.scrm.applet.dto.req.auth;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.enums.AppletUseBusinessType;

import lombok.Data;

@Data
public class GetAppletByBusinessTypeReq {
    /**
     * {@link AppletUseBusinessType}
     */
    private Integer businessType;


    public void validate(){
        // Validation passes only when get returns a non-null constant; otherwise checkArgument
        // throws IllegalArgumentException.
        AppletUseBusinessType appletUseBusinessType = AppletUseBusinessType.get(businessType);
        Preconditions.checkArgument(appletUseBusinessType != null, "businessType不存在");
    }
}
