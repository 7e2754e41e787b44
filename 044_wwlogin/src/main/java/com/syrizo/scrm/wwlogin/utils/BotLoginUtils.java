/*
 * Reads the console login kept in the current session and stamps outgoing HttpClient requests with
 * browser-like headers and the stored cookie. The header helpers set distinct header names, so
 * callers may apply any of them in any order.
 */
package com.syrizo.scrm.wwlogin.utils;

import com.syrizo.scrm.common.utils.LoginUtils;

import javax.servlet.http.HttpSession;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 企业微信管理后台的登录态：扫码登录后保存在当前用户的HttpSession中，
 * 包括管理后台的cookie、请求须带的_d2st及管理后台页面的window.settings各项（如 window.settings.encode_corp_id）。
 */
public class BotLoginUtils {

    /** 管理后台登录后的cookie */
    public static final String COOKIE = "wwlogin.cookie";
    /** 管理后台请求须带的_d2st */
    public static final String D2ST = "wwlogin.d2st";

    private BotLoginUtils() {
    }

    public static HttpSession getSession() {
        return LoginUtils.getSession();
    }

    /**
     * Returns null when the session has no D2ST attribute; the cast fails if an object that is not
     * a String is stored under that key.
     */
    public static String d2st() {
        return (String) getSession().getAttribute(D2ST);
    }

    /**
     * setHeader replaces a header of the same name, so calling this again does not pile up
     * duplicates.
     */
    public static void addBasicHeaders(HttpRequestBase request) {
        request.setHeader("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36");
        request.setHeader("accept-language", "zh-CN,zh;q=0.9");
    }

    public static void addAjaxHeaders(HttpRequestBase request) {
        request.setHeader("x-requested-with", "XMLHttpRequest");
        request.setHeader("accept", "application/json, text/javascript, */*; q=0.01");
    }

    /**
     * With no stored cookie the request goes out without a cookie header, rather than with an
     * empty one.
     */
    public static void addCookieHeader(HttpRequestBase request) {
        String cookie = (String) getSession().getAttribute(COOKIE);
        if (cookie != null) {
            request.setHeader("cookie", cookie);
        }
    }
}
