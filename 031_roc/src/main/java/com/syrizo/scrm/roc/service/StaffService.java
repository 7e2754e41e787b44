/*
 * Contract for the login strategies. authenticate stores the username in the session, the lookup
 * methods resolve the current staff from that session, and logout undoes both.
 * AbstractAuthStrategy implements every method except authenticate and getStaffByUsername.
 */
package com.syrizo.scrm.roc.service;

import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.dto.response.LoginRespDto;

import javax.servlet.http.HttpSession;

/**
 * 员工登录后台操作
 * 作用：
 * 1. 对staff操作接口
 * 2. 负责将登录用户名存储到session中，并以session维护缓存到redis的staff
 */
public interface StaffService {

    LoginRespDto authenticate(String username, String password, HttpSession httpSession);

    /**
     * 根据用户名获取登录用户信息
     */
    Staff getStaffByUsername(String username);

    /**
     * 获取登录用户信息
     */
    Staff getUserInfo();

    /**
     * 获取当前登录用户名，用于其他模块无法获取staff实体类的情况
     */
    String getLoginUsername();

    Staff getRocLoginUserInfo();

    void logout(HttpSession httpSession);
}
