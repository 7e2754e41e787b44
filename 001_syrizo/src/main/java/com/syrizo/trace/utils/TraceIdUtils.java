/*
 * Keeps the current thread's trace id in the SLF4J MDC under the key "traceId" and builds new ids
 * from a random UUID.
 */
package com.syrizo.trace.utils;

import java.util.UUID;

import org.slf4j.MDC;

/**
 * traceId 工具，traceId保存在日志MDC中
 */
public final class TraceIdUtils {
    public static final String TRACE_ID = "traceId";

    /** traceId 的来源类型，名称作为traceId前缀 */
    public enum TraceType {
        WEB
    }

    private TraceIdUtils() {
    }

    public static String getTraceId() {
        return MDC.get(TRACE_ID);
    }

    public static void setTraceId(String traceId) {
        // A null id removes the key instead of storing a value.
        if (traceId == null) {
            MDC.remove(TRACE_ID);
        } else {
            MDC.put(TRACE_ID, traceId);
        }
    }

    /** 生成新的traceId */
    public static String newTraceId(String prefix) {
        // Removing the dashes leaves 32 hex characters; with prefix "web" the result is "web_"
        // followed by those 32.
        String id = UUID.randomUUID().toString().replace("-", "");
        return prefix == null || prefix.isEmpty() ? id : prefix + "_" + id;
    }

    public static void clear() {
        MDC.remove(TRACE_ID);
    }
}
