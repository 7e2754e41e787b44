/*
 * Declares a deprecated login contract: an admin string, a QR code key, a check that returns
 * QrcodeCheck, a boolean login, and a business init string.
 */
package com.syrizo.scrm.wwlogin.service;

import com.syrizo.scrm.wwlogin.dto.req.CheckReq;
import com.syrizo.scrm.wwlogin.dto.req.LoginReq;
import com.syrizo.scrm.wwlogin.dto.resp.QrcodeCheck;

@Deprecated
public interface WwloginService {
    String admin();

    String qrcodeKey();

    QrcodeCheck check(CheckReq req);

    boolean login(LoginReq req);

    String initBiz();
}
