package com.syrizo.scrm.applet.service;

/**
 *   [小程序通用服务]
 */
public interface AppletCommonService {

    /** [获取当前小程序appid] */
    String getCurrentAppId();

    /** [获取当前小程序访问token] */
    String getCurrentAccessToken();
}
