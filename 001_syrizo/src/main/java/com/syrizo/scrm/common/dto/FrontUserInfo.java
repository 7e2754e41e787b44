/*
 * Adds two string properties to the inherited current-user data; each setter stores the given
 * value as is, null included, and each getter returns it unchanged.
 */
package com.syrizo.scrm.common.dto;

/**
 * 前台用户
 */
public class FrontUserInfo extends CurrentUserInfo {
    /**
     * 学校组织浏览器访问token
     */
    private String netSchoolToken;

    /**
     * 学校组织浏览器访问域名
     */
    private String netSchoolUrl;

    public String getNetSchoolToken() {
        return netSchoolToken;
    }

    public void setNetSchoolToken(String netSchoolToken) {
        this.netSchoolToken = netSchoolToken;
    }

    public String getNetSchoolUrl() {
        return netSchoolUrl;
    }

    public void setNetSchoolUrl(String netSchoolUrl) {
        this.netSchoolUrl = netSchoolUrl;
    }
}
