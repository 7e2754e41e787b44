/*
 * Gives each thread its own ReplyContext, created on the first get and reused by later calls on
 * that thread.
 */
package com.syrizo.scrm.event.context;

/**
 * 当前线程处理的回调消息的上下文：每个线程一份，首次取时新建
 */
public final class ReplyContextUtil {

    private static final ThreadLocal<ReplyContext> CONTEXT = ThreadLocal.withInitial(ReplyContext::new);

    private ReplyContextUtil() {
    }

    public static ReplyContext get() {
        return CONTEXT.get();
    }
}
