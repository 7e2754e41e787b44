/*
 * Checks logins against the username-to-password map given at construction, taken from
 * roc.auth.users, and stores the username in the session when the password matches. Any username
 * in the map resolves to a system-administrator Staff, so every configured user gets the same
 * display name.
 */
package com.syrizo.scrm.roc.strategy;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.dto.response.LoginRespDto;
import com.syrizo.scrm.roc.service.StaffService;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单登录认证实现
 */
public class SimpleAuthStrategy extends AbstractAuthStrategy implements StaffService {

    private static final Logger log = LoggerFactory.getLogger(SimpleAuthStrategy.class);

    private final Map<String, String> userMap;

    public void init() {
        log.info("Simple staff service is initialized.");
    }

    public SimpleAuthStrategy(Map<String, String> users) {
        // A null or empty map causes an IllegalArgumentException, so a misconfigured simple
        // strategy fails at bean creation rather than at first login.
        Preconditions.checkArgument(users != null && !users.isEmpty(), "未配置系统管理员");
        this.userMap = users;
    }

    @Override
    public LoginRespDto authenticate(String username, String password, HttpSession httpSession) {
        LoginRespDto loginRespDto = new LoginRespDto();
        // Blank username and blank password share one message, so callers cannot tell which one
        // was wrong.
        if (StringUtils.isAnyBlank(username, password)) {
            loginRespDto.setMsg("用户名或密码错误");
            loginRespDto.setResult(false);
            return loginRespDto;
        }
        if (userMap == null || userMap.isEmpty()) {
            loginRespDto.setMsg("未配置系统管理员，请联系技术人员");
            loginRespDto.setResult(false);
            return loginRespDto;
        }
        // The comparison is exact and case-sensitive, and a user mapped to a null value can never
        // log in.
        if (userMap.containsKey(username) && password.equals(userMap.get(username))) {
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
        // Only the keys are checked, so any configured name yields a Staff regardless of its
        // password.
        if (userMap == null || !userMap.containsKey(username)) {
            return null;
        }

        Staff staff = new Staff();
        staff.setName("系统管理员");
        staff.setUsername(username);
        return staff;
    }
}
