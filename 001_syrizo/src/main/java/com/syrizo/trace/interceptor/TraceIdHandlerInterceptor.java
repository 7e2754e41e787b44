/*
 * Gives each web request a trace id in the logging MDC. preHandle reuses a non-blank traceId
 * request header or generates a new id with the configured prefix, stores it in the MDC and echoes
 * it in the response header. afterCompletion removes the id so a pooled thread does not carry it
 * into the next request.
 */
package com.syrizo.trace.interceptor;

import com.syrizo.trace.utils.TraceIdUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 为每个web请求设置traceId：沿用请求头中的traceId，否则按前缀生成
 */
public class TraceIdHandlerInterceptor implements HandlerInterceptor {

    /**
     * Defaults to empty when web.traceId.prefix is not set, which yields an unprefixed id.
     */
    @Value("${web.traceId.prefix:}")
    private String prefix;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String traceId = request.getHeader(TraceIdUtils.TRACE_ID);
        if (StringUtils.isBlank(traceId)) {
            traceId = TraceIdUtils.newTraceId(prefix);
        }
        TraceIdUtils.setTraceId(traceId);
        response.setHeader(TraceIdUtils.TRACE_ID, traceId);
        // Returning true lets every request continue to its handler.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        TraceIdUtils.clear();
    }
}
