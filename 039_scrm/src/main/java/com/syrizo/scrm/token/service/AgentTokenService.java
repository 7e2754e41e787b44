package com.syrizo.scrm.token.service;

/**
 * Agent token and ticket lookups backed by CorpAgentTokenMapper records. Callers get null instead
 * of an exception when nothing can be obtained.
 */
public interface AgentTokenService {

    /**
     * Returns the agent id recorded for the corp, as the mapper resolves it. May be null when no
     * record matches.
     */
    Integer getAgentId(String corpId);
    
    /**
     * 获取应用的ticket，三方应用调用，需要提前在第三方的应用套件中设置域名
     * @param corpId
     * @return
     */
    String getAgentTicket(String corpId);

    /**
     * 获取应用的jsapi_ticket，三方应用调用，需要提前在第三方的应用套件中设置域名
     * @param corpId
     * @return
     */
    String getJsapiTicket(String corpId);

    /**
     * 获取应用的access token
     * @param corpId
     * @return
     */
    String getAgentAccessToken(String corpId);
    
    /**
     * 根据corpId和agentId获取应用的access_token，服务商应用调用
     * @param corpId
     * @param angetId
     * @return
     */
    String getAgentAccessToken(String corpId, Integer angetId);
}
