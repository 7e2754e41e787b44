package com.syrizo.scrm.permission.service;

import com.syrizo.scrm.permission.dto.LoginCallbackDto;

/**
 * WeCom login callbacks for the suite app and the self-built app.
 */
public interface QyapiLoginService {
    /**
     * 授权登录回调
     * @param code
     * @param suiteAccessToken
     * @return
     */
    LoginCallbackDto suiteLoginCallback(String code, String suiteAccessToken);


    /**
     * 扫码 自建应用 登录
     */
    LoginCallbackDto agentLoginCallback(String code, String qrCodeCorpId);

    /**
     * 首次登录时获取管理员列表，并刷新当前商家的登录账号列表
     * @param auth_code
     */
    int installCallback(String auth_code );

    /**
     * 免费版应用-应用状态切换(取消或恢复)成功 成功后扫码授权登录
     *
     * @param corpId
     * @param qrCodeCorpId 授权登录的企业id
     */
    int suiteLogin(String corpId, String qrCodeCorpId);

    /**
     * 登录登录成功后,切换成功,刷新商家登录账号权限信息(自建应用)
     *
     * @param weworkCorpId
     * @param qrCodeCorpId 授权登录的企业id
     */
    int login(String weworkCorpId, String qrCodeCorpId);
}
