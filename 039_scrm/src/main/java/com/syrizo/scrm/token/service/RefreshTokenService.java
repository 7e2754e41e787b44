/*
 * Groups three kinds of token operations: scheduled refresh methods that re-fetch expired tokens,
 * fetch methods that take a secret and corpId and return an AccessToken, and fresh methods that
 * record a fetched AccessToken for a corp. The agent token services call a fetch method and then
 * the matching fresh method. They pair getAgent2Token with freshAgent2AccessToken, and
 * getAgentToken with freshCorpAgentAccessToken.
 */
package com.syrizo.scrm.token.service;

import cn.mirevo.wework.sdk.entity.AccessToken;

public interface RefreshTokenService {

    /**
     * 定时刷新自建应用的access token，已经过期的token重新获取
     */
    @Deprecated
    void refreshAgentToken();

    /**
     * 定时刷新会话存档的access token，已经过期的token重新获取
     */
    void refreshChatToken();

    /**
     * 定时刷新小程序的access token，已经过期的token重新获取
     */
    void refreshMiniProgramToken();

    /**
     * 定时刷新通讯录的access token，已经过期的token重新获取
     */
    @Deprecated
    void refreshContactToken();

    /**
     * 定时刷新外部联系人的access token，已经过期的token重新获取
     */
    @Deprecated
    void refreshExternalContactToken();


    /**
     * Parameter order is secret first, then corpId, and both agent services pass them in this
     * order.
     */
    AccessToken getAgentToken(String secret, String corpId);

    AccessToken getAgent2Token(String secret, String corpId);

    AccessToken getChatAccessToken(String secret, String corpId);

    @Deprecated
    AccessToken getContactAccessToken(String secret, String corpId);

    AccessToken getMiniProgramAccessToken(String secret, String corpId);

    @Deprecated
    AccessToken getExternalContactAccessToken(String contactSecret, String corpId);

    @Deprecated
    void freshCorpAgentAccessToken(String corpId, AccessToken accessToken);

    void freshAgent2AccessToken(String corpId, AccessToken accessToken);

    void freshChatAccessToken(String corpId, AccessToken accessToken);

    void freshMiniProgramAccessToken(String corpId, AccessToken accessToken);

    @Deprecated
    void freshContactAccessToken(String corpId, AccessToken accessToken);

    @Deprecated
    void freshExternalContactAccessToken(String corpId, AccessToken accessToken);

}
