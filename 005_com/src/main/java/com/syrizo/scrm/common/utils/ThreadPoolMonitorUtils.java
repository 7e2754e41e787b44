/*
 * Collects ThreadPoolExecutors in a shared static set. From the first registration onward, a
 * single daemon thread logs each pool's size, active count, queue length and completed tasks every
 * minute. Terminated pools are removed from the set at the next report.
 */
package com.syrizo.scrm.common.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 线程池监控：定时记录被监控线程池的活跃数、队列长度等
 */
@Component
public class ThreadPoolMonitorUtils {
    private static final Logger log = LoggerFactory.getLogger(ThreadPoolMonitorUtils.class);

    /**
     * A concurrent set, because registering threads and the monitor thread touch it at the same
     * time. Adding the same pool twice keeps one entry.
     */
    private static final Set<ThreadPoolExecutor> POOLS = ConcurrentHashMap.newKeySet();
    /**
     * volatile together with the synchronized startMonitor ensures the scheduler is created only
     * once, even when several threads register at the same time.
     */
    private static volatile ScheduledExecutorService monitor;

    /** 加入监控，非ThreadPoolExecutor的线程池忽略 */
    public static void addToMonitor(ExecutorService executorService) {
        if (!(executorService instanceof ThreadPoolExecutor)) {
            log.debug("not a ThreadPoolExecutor, not monitored: {}", executorService);
            return;
        }
        POOLS.add((ThreadPoolExecutor) executorService);
        startMonitor();
    }

    /**
     * Instance entry point for callers that hold the Spring bean; it behaves the same as the
     * static method.
     */
    public void addToMonitor2(ThreadPoolExecutor executor) {
        addToMonitor(executor);
    }

    private static synchronized void startMonitor() {
        if (monitor != null) {
            return;
        }
        monitor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "thread-pool-monitor");
            // A daemon thread, so the monitor never keeps the JVM from exiting.
            t.setDaemon(true);
            return t;
        });
        // The first report comes one minute after start, then one every minute.
        monitor.scheduleAtFixedRate(ThreadPoolMonitorUtils::report, 1, 1, TimeUnit.MINUTES);
    }

    private static void report() {
        // Dropping terminated pools before logging stops them from being reported again and
        // releases the set's reference to them.
        POOLS.removeIf(ThreadPoolExecutor::isTerminated);
        for (ThreadPoolExecutor pool : POOLS) {
            log.info("thread pool:{}, poolSize:{}, active:{}, queue:{}, completed:{}",
                    pool, pool.getPoolSize(), pool.getActiveCount(), pool.getQueue().size(), pool.getCompletedTaskCount());
        }
    }
}
