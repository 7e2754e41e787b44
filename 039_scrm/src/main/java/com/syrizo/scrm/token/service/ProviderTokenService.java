/*
 * Declares lookups for service-provider credentials: the provider token, either global or for one
 * corpId, and the third-party suite id with its suite_access_token, either default or for a given
 * suite id. It also declares a setter that stores the suite ticket the backend pushes on a
 * schedule.
 */
package com.syrizo.scrm.token.service;

import cn.mirevo.wework.sdk.callback.suite.auth.SuiteTicket;

public interface ProviderTokenService {

    /**
     * 获取服务商的token
     *
     * @return
     */
    String getProviderToken();

    /**
     * 获取服务商的provider_access_token
     *
     * @return
     */
    String getProviderToken(String corpId);

    /**
     * 获取第三方应用的suite_id（应用ID）
     *
     * @return
     */
    String getSuiteId();

    /**
     * 获取第三方应用的suite_access_token
     *
     * @return
     */
    String getSuiteAccessToken();

    /**
     * 获取第三方应用的suite_access_token
     *
     * @param suiteId
     * @return
     */
    String getSuiteAccessToken(String suiteId);


    /**
     * 保存suite_ticket,suite_ticket由企业微信后台定时推送给应用
     *
     * @param suiteTicket
     */
    void setSuiteTicket(SuiteTicket suiteTicket);

}
