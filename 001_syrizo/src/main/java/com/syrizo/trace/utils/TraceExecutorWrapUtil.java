package com.syrizo.trace.utils;

import java.util.concurrent.CompletableFuture;

/**
 * 异步任务带上提交线程的 traceId
 */
public final class TraceExecutorWrapUtil {

    private TraceExecutorWrapUtil() {
    }

    /** 在公共线程池中异步执行, 执行时 MDC 中为提交时的 traceId */
    public static CompletableFuture<Void> wrapCompletableFutureRunAsync(Runnable runnable) {
        String traceId = TraceIdUtils.getTraceId();
        return CompletableFuture.runAsync(() -> {
            TraceIdUtils.setTraceId(traceId);
            try {
                runnable.run();
            } finally {
                TraceIdUtils.clear();
            }
        });
    }
}
