/*
 * Declares the staged login flow and the operations around a logged-in session. The first stage
 * takes an SmsReqDto to fetch coordinates and to send or fetch an SMS verification code. The
 * second logs in with that request and the HttpSession. The third picks a business account, again
 * through the session, so login and selectBiz share state kept in it. The remaining methods read
 * the current user's info, switch role, log out and build user info for front-end and sidebar
 * views.
 */
package com.syrizo.scrm.permission.service;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.FrontUserInfo;
import com.syrizo.scrm.permission.dto.SidebarUserInfoDto;
import com.syrizo.scrm.permission.dto.request.DlReqDto;
import com.syrizo.scrm.permission.dto.request.MobileReq;
import com.syrizo.scrm.permission.dto.request.SmsReqDto;
import com.syrizo.scrm.permission.dto.response.CoordinateRespDto;
import com.syrizo.scrm.permission.dto.response.LoginRespDto;
import com.syrizo.scrm.permission.dto.response.UserBizInfo;
import com.syrizo.scrm.permission.dto.response.VerifyCodeRespDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface LoginService {

    /**
     * 一转 获取经纬度信息
     *
     * @param reqDto
     * @return
     */
    CoordinateRespDto getCoordinates(SmsReqDto reqDto);

    /**
     * 一转 发送短信验证码
     *
     * @param reqDto
     * @return
     */
    VerifyCodeRespDto sendSmsVerifyCode(SmsReqDto reqDto);

    /**
     * 一转 获取短信验证码
     *
     * @param reqDto
     */
    void getSmsVerifyCode(SmsReqDto reqDto);

    /**
     * 二转 登录
     *
     * @param reqDto
     * @param session
     * @return
     */
    LoginRespDto login(SmsReqDto reqDto, HttpSession session);


    /**
     * 三转 账户选择
     *
     * @param ubInfo
     * @param session
     * @return
     */
    LoginRespDto selectBiz(UserBizInfo ubInfo, HttpSession session);

    /**
     * 获取当前用户信息
     *
     * @return
     */
    CurrentUserInfo getCurrentUserInfo();

    /**
     * 切换身份
     *
     * @param userId
     * @param request
     * @return
     */
    CurrentUserInfo changeRole(Long userId, HttpServletRequest request);

    /**
     * 退出登录
     *
     * @param request
     * @param session
     */
    void logout(HttpServletRequest request, HttpSession session);

    /**
     * Unlike getCurrentUserInfo, this and the next two lookups receive both the request and the
     * response, so an implementation can read the incoming request and write to the reply while
     * building its result.
     */
    CurrentUserInfo getUserCombinationInfo(HttpServletRequest request, HttpServletResponse response);
    FrontUserInfo getFrontUserInfo(HttpServletRequest request, HttpServletResponse response);

    SidebarUserInfoDto sidebarGetUserInfo(HttpServletRequest request, HttpServletResponse response);

    void clearVerifyCodeErrorTimes(MobileReq mobileReq);

    /**
     * Receives the HttpSession just as login and selectBiz do, so it works on the same per-session
     * state.
     */
    void dl(DlReqDto dlReqDto,HttpSession session) ;
    String getToken();
}
