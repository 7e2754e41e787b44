/*
 * Holds two shared pools sized from the CPU count.
 */
package com.syrizo.scrm.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 公共线程池：混合任务（拉取同步等）与IO任务各一个，满时由调用线程执行
 */
public final class ThreadTools {

    private static final int CPUS = Runtime.getRuntime().availableProcessors();

    /**
     * Threads above the core count start only once the 2000-slot queue is full, and idle extra
     * threads end after 60 seconds. For example, with 4 CPUs this pool has 4 core and 8 maximum
     * threads. When both the queue and the threads are full, CallerRunsPolicy runs the task on the
     * submitting thread instead of rejecting it.
     */
    private static final ExecutorService MIX_TASK_THREAD_POOL = new ThreadPoolExecutor(CPUS, CPUS * 2, 60,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>(2000), new NamedThreadFactory("mixTask"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Both sizes are double the mixed pool's, so 4 CPUs give 8 core and 16 maximum threads.
     */
    private static final ExecutorService IO_TASK_THREAD_POOL = new ThreadPoolExecutor(CPUS * 2, CPUS * 4, 60,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>(2000), new NamedThreadFactory("ioTask"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    private ThreadTools() {
    }

    public static ExecutorService getMixTaskThreadPool() {
        return MIX_TASK_THREAD_POOL;
    }

    public static ExecutorService getIoTaskThreadPool() {
        return IO_TASK_THREAD_POOL;
    }
}
