package com.syrizo.scrm.token.service;

/**
 * Suite token and agent id lookups by suite or authorized corp.
 */
@Deprecated
public interface SuiteTokenService {

    /**
     * 根据suiteId获取当前应用的suite_access_token
     *
     * @param suiteId
     * @return
     */
    String getSuiteAccessToken(String suiteId);

    /**
     * 根据企业授权信息authCorpId获取授权方对应应用的access token
     *
     * @param authCorpId 授权方企业微信appid
     * @return
     */
    String getSuiteAccessTokenByAuthCorpId(String authCorpId);

    /**
     * 根据corpId和suiteId获取应用的agentId
     *
     * @param corpId
     * @param suitId
     * @return
     */
    Integer getSuiteAgentId(String corpId, String suitId);

    /**
     * 根据corpId获取应用的agentId，包含任何类型的应用
     *
     * @param corpId
     * @return
     */
    Integer getSuiteAgentId(String corpId);

}
