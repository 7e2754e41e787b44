package com.syrizo.scrm.token.service;

/**
 * 外部企业支付能力
 */
public interface ExternalPayTokenService {

    /**
     * 获得外部企业支付能力的access token
     * @param corpId
     * @return accessToken
     */
    String getAccessToken(String corpId);

}
