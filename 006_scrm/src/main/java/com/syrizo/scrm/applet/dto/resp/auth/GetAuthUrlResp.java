/*
 * Returns an authorization link together with the applet id, using Lombok-generated accessors.
 */
package com.syrizo.scrm.applet.dto.resp.auth;

import lombok.Data;

/**
 * @description 获取小程序授权链接结果
 */
@Data
public class GetAuthUrlResp {

    private String authUrl;

    private String appletId;
}
