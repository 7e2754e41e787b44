/*
 * Reads the request source and token from the request headers, falling back to the same-named
 * request parameter when the header is blank. It also tests whether the source matches
 * ReqSource.APP's name, ignoring case.
 */
package com.syrizo.scrm.vip.utils;

import com.syrizo.scrm.common.enums.ReqSource;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class TokenUtil {

    public static String getReqSource(HttpServletRequest req) {
        return StringUtils.defaultIfBlank(req.getHeader("req-source"), req.getParameter("req-source"));
    }

    public static String getReqToken(HttpServletRequest req) {
        return StringUtils.defaultIfBlank(req.getHeader("req-token"), req.getParameter("req-token"));
    }

    public static boolean hasAppReqToken(HttpServletRequest req) {
        return StringUtils.equalsIgnoreCase(getReqSource(req), ReqSource.APP.name());
    }
}
