package com.syrizo.scrm.external.service;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.external.dto.user.Jscode2sessionReqDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * ExternalUserService 单点登入接口
 *
 */
public interface ExternalUserService {
    /**
     * 小程序免登入
     * @param reqDto 入参
     * @return CurrentUserInfo
     */
    CurrentUserInfo jscode2session(Jscode2sessionReqDto reqDto);

    /**
     * 自定义登出，用token鉴权再登出
     */
    void logout(HttpServletRequest req, HttpSession httpSession);
}
