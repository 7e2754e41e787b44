package com.syrizo.scrm.token.service;

/**
 * 有各种类型的token跟随下列代码里的定义，按需使用
 */
public interface CorpTokenService {
    /**
     * 企业的会话存档secret所获取的access_token
     *
     * @param corpId
     * @return
     */
    String getChatAccessToken(String corpId);


    /**
     * 获取通讯录的access token
     *
     * @param corpId
     * @return
     */
    String getContactAccessToken(String corpId);


    /**
     * 该方法用于获取基于应用的外部联系人的access_token,如通过API查询客户数据、群数据等信息。
     *
     * @param corpId 授权企业的appid
     * @return
     */
    String getExternalContactAccessToken(String corpId);


    /**
     * 小程序管理access_token,使用企业的小程序所获取的access_token来使用小程序的相关API能力。
     *
     * @param corpId
     * @return
     */
    String getMiniProgramAccessToken(String corpId);


}
