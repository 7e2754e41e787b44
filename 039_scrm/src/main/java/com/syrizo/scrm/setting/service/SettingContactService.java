package com.syrizo.scrm.setting.service;

import com.syrizo.scrm.setting.dto.req.SetCorpSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetCorpTokenCfg;

/**
 * <p>
 * 通讯录回调服务层
 * </p>
 *
 */
public interface SettingContactService {

    /**
     * 设置通讯录secret
     *
     * @param params 参数
     * @return 是否有更新
     */
    boolean set(SetCorpSecretReq params);

    /**
     * 获取当前用户通讯录回调配置
     *
     * @return 通讯录token配置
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
