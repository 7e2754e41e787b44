/*
 * Maps a token reply's snake_case JSON fields onto camelCase properties.
 */
package com.syrizo.scrm.applet.dto.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;

/**
 * 小程序接口调用凭证（微信 cgi-bin/token 的应答）
 */
@Data
public class AppletTokenRespDto {
    @JsonAlias("access_token")
    private String accessToken;
    @JsonAlias("errcode")
    private String errCode;
    @JsonAlias("errmsg")
    private String errMsg;
}
