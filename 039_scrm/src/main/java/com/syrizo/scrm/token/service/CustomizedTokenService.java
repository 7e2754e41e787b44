package com.syrizo.scrm.token.service;

/**
 * Token, ticket and status lookups for customized apps, plus the update of their development
 * status.
 */
public interface CustomizedTokenService {
    /**
     * Returns the agent id of the customized app authorized by this corp.
     */
    Integer getAgentId(String corpId);

    /**
     * 获取应用的ticket，三方应用调用，需要提前在第三方的应用套件中设置域名
     *
     * @param corpId
     * @return
     */
    String getAgentTicket(String corpId);

    /**
     * 获取应用的jsapi_ticket，三方应用调用，需要提前在第三方的应用套件中设置域名
     *
     * @param corpId
     * @return
     */
    String getJsapiTicket(String corpId);

    /**
     * 获取应用的access token
     *
     * @param corpId
     * @return
     */
    String getAgentAccessToken(String corpId);

    /**
     * 根据id获取自定义应用的授权状态
     *
     * @param id
     * @return 授权状态
     */
    Integer getAuthStatus(Long id);

    /**
     * 更新开发状态
     *
     * @param id
     * @param devStatus 开发状态
     */
    void setDevStatus(Long id, Integer devStatus);
}
