/*
 * Phone-authorization report from the applet. validate() insists only on openId and appId; the
 * phone, iv, session key and other fields pass unchecked.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class AuthPhoneReportReq {
    private String phone;
    private String appId;
    private Integer appletBusinessType;
    private String customerStr;
    private String iv;
    private String meetingNum;
    private String openId;
    private String sessionKey;

    public void validate() {
        // isNotBlank rejects null, empty and whitespace-only values; openId is checked first, so
        // its message wins when both are blank.
        Preconditions.checkArgument(StringUtils.isNotBlank(openId), "openId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
    }
}
