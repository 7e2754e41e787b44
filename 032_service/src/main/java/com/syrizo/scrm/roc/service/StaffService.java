package com.syrizo.scrm.roc.service;

import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.dto.response.LoginRespDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Login name is kept in the HTTP session under "ROC_LOING_USER_NAME"; cached profiles are keyed by
 * session id plus that name, so they are per session.
 */
public interface StaffService {
    /**
     * 验证身份是否通过
     *
     * @param username    用户名
     * @param password    密码
     * @param httpSession
     */
    LoginRespDto authenticate(String username, String password, HttpSession httpSession);

    /**
     * 查询所有的员工信息
     *
     * @return
     */
    List<Staff> getAllStaff();

    /**
     * 根据身份标示去查询员工信息
     *
     * @param sAMAccountName 身份标识
     * @return
     */
    Staff getStaffBySAMAccountName(String sAMAccountName);

    /**
     * 从缓存中查登陆人的信息
     *
     * @param httpServletRequest
     * @return
     */
    Staff getUserInfo(HttpServletRequest httpServletRequest, HttpServletResponse response);

    /**
     * 获取rocx走的redis里储存的登录信息
     *
     * @return
     */
    Staff getRocLoginUserInfo();

    /**
     * 退出登录
     *  @param request
     * @param httpSession*/

    void logout(HttpServletRequest request, HttpSession httpSession);
}
