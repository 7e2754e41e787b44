/*
 * Holds the applet id whose authorization status is checked.
 */
package com.syrizo.scrm.applet.dto.req.auth;

import com.google.common.base.Preconditions;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class CheckAuthStatusReq {
    /**
     * 小程序id
     */
    private String appletId;


    /**
     * Throws IllegalArgumentException when appletId is null, empty or only whitespace.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(appletId), "appletId不能为空");
    }
}
