package com.syrizo.scrm.setting.service;

import com.syrizo.scrm.setting.dto.req.SetCorpSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetCorpTokenCfg;

/**
 * <p>
 * 外部联系人回调服务层
 * </p>
 *
 */
public interface SettingExternalService {

    /**
     * 设置外部联系人secret
     *
     * @param params 参数
     */
    boolean set(SetCorpSecretReq params);

    /**
     * 获取当前用户外部联系人回调配置
     *
     * @return 外部联系人token配置
     */
    GetCorpTokenCfg detail();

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
