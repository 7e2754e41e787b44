/*
 * Wraps the token and URL pair in code and msg.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 网校获取登录 token 接口的返回
 */
@Data
public class NetSchoolResultDto {

    private int code;

    private String msg;

    private GetNetSchoolTokenResp data;
}
