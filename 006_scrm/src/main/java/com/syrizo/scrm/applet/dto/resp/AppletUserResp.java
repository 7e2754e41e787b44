/*
 * Returned when the applet opens. MaterialAppletServiceImpl sets isAuth to 1 or 0 and fills in the
 * avatar.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class AppletUserResp {
    private String avatar;
    private String customerStr;
    private Integer isAuth;
    private String meetingTitle;
    private String openId;
    private String url;
    private String sessionKey;
}
