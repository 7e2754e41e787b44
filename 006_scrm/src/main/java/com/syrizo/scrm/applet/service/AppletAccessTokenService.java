package com.syrizo.scrm.applet.service;

import com.syrizo.scrm.applet.dto.resp.auth.GetAuthUrlResp;

/**
 * Looks up access tokens and authorization links for applets by appId.
 */
public interface AppletAccessTokenService {

    /**
     * 获取小程序token
     * @param appId appId
     * @return token
     */
    String getAccessToken(String appId);


    /**
     * @description 获取小程序授权页链接
     */
    String getShopAuthUrl();

    /**
     * @description 获取小程序授权链接
     */

    GetAuthUrlResp getAuthUrl();
}
