/*
 * Names each new thread prefix-n, with n counting up from 1 separately for each factory instance.
 */
package com.syrizo.scrm.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程名为 前缀-序号 的线程工厂
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String prefix;
    private final AtomicInteger index = new AtomicInteger(1);

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement is atomic, so concurrent calls never get the same number.
        return new Thread(r, prefix + "-" + index.getAndIncrement());
    }
}
