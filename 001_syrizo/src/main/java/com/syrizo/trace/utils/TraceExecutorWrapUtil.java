/*
 * Carries the submitting thread's trace id into asynchronous work. The id is read when the task is
 * created and set in the worker thread's MDC for the run. It is then removed in a finally block so
 * pooled threads do not leak it into unrelated tasks.
 */
package com.syrizo.trace.utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 异步任务带上提交线程的 traceId
 */
public final class TraceExecutorWrapUtil {

    private TraceExecutorWrapUtil() {
    }

    /** 在公共线程池中异步执行, 执行时 MDC 中为提交时的 traceId */
    public static CompletableFuture<Void> wrapCompletableFutureRunAsync(Runnable runnable) {
        // The id is read here, on the caller's thread, because the MDC is thread-local and the
        // worker could not see it.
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

    /** 提交到给定线程池, 执行时 MDC 中为提交时的 traceId */
    public static Future<?> wrapSubmit(ExecutorService executor, Runnable runnable) {
        return executor.submit(wrap(runnable));
    }

    /** 在给定线程池中执行, 执行时 MDC 中为提交时的 traceId */
    public static void wrapExecute(ExecutorService executor, Runnable runnable) {
        executor.execute(wrap(runnable));
    }

    private static Runnable wrap(Runnable runnable) {
        // The id is captured at wrap time, so wrapSubmit and wrapExecute both tag the task with
        // the submitter's id; a null id clears the worker's value through setTraceId.
        String traceId = TraceIdUtils.getTraceId();
        return () -> {
            TraceIdUtils.setTraceId(traceId);
            try {
                runnable.run();
            } finally {
                TraceIdUtils.clear();
            }
        };
    }
}
