package com.syrizo.scrm.setting.service;

import com.syrizo.scrm.setting.dto.req.SetAgentSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetAgentTokenCfg;

/**
 * <p>
 * 应用自建回调服务层
 * </p>
 *
 */
public interface SettingAgentService {

    /**
     * 设置应用agentId和appid
     *
     * @param agentId 应用agentId
     * @param appid   应用appid
     */
    void setAgentId(Integer agentId, String appid);

    /**
     * 设置应用secret
     *
     * @param params 参数
     * @return 是否有更新
     */
    boolean set(SetAgentSecretReq params);

    /**
     * 获取应用token配置
     *
     * @return 应用token配置
     */
    GetAgentTokenCfg detail();

    /**
     * 生成随机的消息加密密钥
     *
     * @return 消息加密密钥
     */
    String rndAeskey();

    /**
     * 生成随机的消息签名密钥
     *
     * @return 消息签名密钥
     */
    String rndToken();
}
