/*
 * Fallback strategy that accepts a single built-in account held in two constants and stores its
 * username in the session on success. getStaffByUsername builds a fixed system-administrator Staff
 * for that username and returns null for any other name. As a result, a cache miss for a valid
 * session still resolves to a staff.
 */
package com.syrizo.scrm.roc.strategy;

import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.dto.response.LoginRespDto;
import com.syrizo.scrm.roc.service.StaffService;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认登录认证实现
 */
public class DefaultAuthStrategy extends AbstractAuthStrategy implements StaffService {

    private static final Logger log = LoggerFactory.getLogger(DefaultAuthStrategy.class);

    private static final String USERNAME = "admin";

    private static final String PASSWORD = "admin#1234";

    public void init() {
        log.info("Default staff service is initialized.");
    }

    @Override
    public LoginRespDto authenticate(String username, String password, HttpSession httpSession) {
        LoginRespDto loginRespDto = new LoginRespDto();
        // Blank username and blank password are reported separately before credentials are
        // compared; blank includes null, so the equals calls below never see a null receiver.
        if (StringUtils.isBlank(username)) {
            loginRespDto.setMsg("用户名不能为空");
            loginRespDto.setResult(false);
            return loginRespDto;
        }
        if (StringUtils.isBlank(password)) {
            loginRespDto.setMsg("密码不能为空");
            loginRespDto.setResult(false);
            return loginRespDto;
        }
        // On success only the username goes into the session; the Staff object is built and cached
        // later by getUserInfo.
        if (username.equals(USERNAME) && password.equals(PASSWORD)) {
            loginRespDto.setResult(true);
            //本地写入登录用户名
            httpSession.setAttribute(ROC_LOGIN_USER_NAME, username);
        } else {
            loginRespDto.setMsg("用户名或密码错误");
            loginRespDto.setResult(false);
        }
        return loginRespDto;
    }

    @Override
    public Staff getStaffByUsername(String username) {
        if (!StringUtils.equals(USERNAME, username)) {
            return null;
        }
        Staff staff = new Staff();
        staff.setUsername(username);
        staff.setName("系统管理员");
        return staff;
    }
}
