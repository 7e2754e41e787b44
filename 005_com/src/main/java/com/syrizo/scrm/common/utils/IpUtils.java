package com.syrizo.scrm.common.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 请求方的 IP 地址
 */
public final class IpUtils {

    private static final String UNKNOWN = "unknown";

    private static final String[] PROXY_HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

    private IpUtils() {
    }

    /**
     * The client's address as the first proxy header names it (the first of a comma-separated
     * X-Forwarded-For list), else the address the request came from.
     */
    public static String getIp(HttpServletRequest request) {
        // Headers are tried in array order. The first value that is not blank and not "unknown"
        // wins, even if a later header differs.
        for (String header : PROXY_HEADERS) {
            String ip = request.getHeader(header);
            if (StringUtils.isNotBlank(ip) && !UNKNOWN.equalsIgnoreCase(ip)) {
                // For example, "a, b" yields "a", with spaces trimmed.
                int comma = ip.indexOf(',');
                return (comma >= 0 ? ip.substring(0, comma) : ip).trim();
            }
        }
        // Without proxy headers this is the direct peer address.
        return request.getRemoteAddr();
    }
}
