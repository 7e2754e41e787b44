package com.syrizo.scrm.approval.serivce;

import cn.mirevo.wework.sdk.entity.AccessToken;

import com.syrizo.scrm.approval.dto.GetCorpTokenCfg;
import com.syrizo.scrm.approval.dto.SetCorpSecretReq;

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
