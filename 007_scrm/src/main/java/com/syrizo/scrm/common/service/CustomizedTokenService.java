/*
 * Looks up agent id, tickets and access token per app id, and reads or sets status codes.
 */
package com.syrizo.scrm.common.service;

/**
 * 定制化 getToken service
 */
public interface CustomizedTokenService {
    Integer getAgentId(String appId);

    String getAgentTicket(String appId);

    String getJsapiTicket(String appId);

    String getAgentAccessToken(String appId);

    /**
     * Status methods take a Long app id, unlike the String ids above.
     */
    Integer getAuthStatus(Long appId);

    void setDevStatus(Long appId, Integer code);
}
