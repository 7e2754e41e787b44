/*
 * Login outcome returned to the caller: a success flag and message, the merchants found for the
 * phone number, and the page to open on failure.
 */
package com.syrizo.scrm.permission.dto.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 登录结果
 */
@Data
public class LoginRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean result;

    private String msg;

    /**
     * 手机号所在的商家
     */
    private List<UserBizInfo> bizInfos;

    /**
     * 登录失败时跳转的页面
     */
    private String redirectUrl;
}
