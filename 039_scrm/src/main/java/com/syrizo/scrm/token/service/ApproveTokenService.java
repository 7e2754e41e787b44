package com.syrizo.scrm.token.service;

import cn.mirevo.wework.sdk.entity.AccessToken;

/**
 * Tokens for the approval app's contacts access, kept per table row and refreshed on a schedule.
 */
public interface ApproveTokenService {

    /**
     * 定时刷新审批应用通讯录的token，已经过期的token重新获取
     */
    void freshApproveAccessToken();

    /**
     * 更新审批应用的access token
     *
     * @param id          表id
     * @param accessToken 微信api方法获取的accessToken
     */
    void updateApproveAccessToken(Long id, AccessToken accessToken);

    /**
     * 获取审批应用的access token
     *
     * @param corpId
     * @param secret
     * @return
     */
    AccessToken getAccessToken(String corpId, String secret);

    /**
     * 获取审批应用的access token
     *
     * @param id
     * @return
     */
    String getAccessToken(Long id);
}
