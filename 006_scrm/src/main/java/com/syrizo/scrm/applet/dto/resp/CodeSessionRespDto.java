/*
 * Maps the login-check reply's snake_case JSON names onto camelCase properties.
 */
package com.syrizo.scrm.applet.dto.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;

/**
 * 小程序登录凭证校验结果（微信 jscode2session 的应答）
 */
@Data
public class CodeSessionRespDto {
    /**
     * errCode is an Integer here, unlike the String in AppletTokenRespDto, and the aliases apply
     * only on deserialization.
     */
    @JsonAlias("errcode")
    private Integer errCode;
    @JsonAlias("errmsg")
    private String errMsg;
    @JsonAlias("openid")
    private String openId;
    @JsonAlias("unionid")
    private String unionId;
    @JsonAlias("session_key")
    private String sessionKey;
}
