/*
 * Phone-auth result holding a URL and the phone number.
 */
package com.syrizo.scrm.applet.dto.resp.auth;

import lombok.Data;

@Data
public class AuthPhoneReportResp {
    private String url;
    private String phone;
}
