/*
 * Binds the roc.auth properties: the users map of username to password read by SimpleAuthStrategy,
 * and the login page the interceptor redirects to. Both stay null when not configured.
 */
package com.syrizo.scrm.roc;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 权限认证属性类
 */
@ConfigurationProperties(prefix = "roc.auth")
public class RocAuthProperties {

    /**
     * 登录用户，用户名到密码的映射
     */
    private Map<String, String> users;
    /**
     * 登录页面
     */
    private String loginPage;

    public Map<String, String> getUsers() {
        return users;
    }

    public String getLoginPage() {
        return loginPage;
    }

    public void setUsers(Map<String, String> users) {
        this.users = users;
    }

    public void setLoginPage(String loginPage) {
        this.loginPage = loginPage;
    }
}
