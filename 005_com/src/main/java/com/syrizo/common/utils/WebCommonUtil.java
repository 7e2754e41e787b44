/*
 * Writes a text message to a servlet response as UTF-8 JSON.
 */
package com.syrizo.common.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * web 通用工具
 */
public final class WebCommonUtil {
    private static final Logger log = LoggerFactory.getLogger(WebCommonUtil.class);

    private WebCommonUtil() {
    }

    /** 以json写出响应内容 */
    public static void returnMessage(HttpServletResponse response, String message) {
        // Encoding and content type are set before getWriter is first called, because the writer
        // fixes its charset at that point.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("application/json;charset=UTF-8");
        try {
            // A null message writes an empty body. An IO failure is logged and not rethrown, so
            // the caller does not learn of it.
            response.getWriter().write(message == null ? "" : message);
            response.getWriter().flush();
        } catch (IOException e) {
            log.error("write response failed", e);
        }
    }
}
