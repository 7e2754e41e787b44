package com.syrizo.scrm.approval.serivce;

import cn.mirevo.wework.sdk.entity.AccessToken;

import com.syrizo.scrm.setting.dto.resp.GetCorpTokenCfg;
import com.syrizo.scrm.setting.dto.req.SetCorpSecretReq;

/**
 * @desc:审批流设置
 **/

public interface SettingApproveService {

    /**
     * 设置秘钥
     * @param req req
     * @return boolean
     */
    boolean set(SetCorpSecretReq req);

    /**
     * Returns the stored corp token settings for the caller's context, as set through set.
     */
    GetCorpTokenCfg detail();

    /**
     * 生成随机 AES key
     */
    String rndAESKey();

    /**
     * 生成随机 token
     */
    String rndToken();

    /**
     * 刷新审批应用的 access token
     */
    void freshApproveAccessToken(String key, AccessToken token, Long bizId);

}
