/*
 * Pairs a login token with the URL it is used against.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校登录 token 及网校地址
 */
@Data
public class GetNetSchoolTokenResp {

    private String token;

    private String url;
}
