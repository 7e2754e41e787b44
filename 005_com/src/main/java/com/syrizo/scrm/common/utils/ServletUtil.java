/*
 * Builds the absolute base URL of the application from the incoming request.
 */
package com.syrizo.scrm.common.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * servlet 工具
 */
public final class ServletUtil {
    private ServletUtil() {
    }

    /** 请求的根地址：协议://主机[:端口]/上下文路径 */
    public static String getBasePath(HttpServletRequest request) {
        String scheme = request.getScheme();
        int port = request.getServerPort();
        boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
    }
}
