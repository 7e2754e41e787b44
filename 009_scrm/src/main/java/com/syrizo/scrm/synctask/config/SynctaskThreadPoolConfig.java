/*
 * Defines two Spring executor beans, one for general sync tasks and one for group-message syncing.
 * Both are built the same way: a fixed pool sized from the CPU count, named worker threads that
 * log uncaught errors, and registration with ThreadPoolMonitorUtils before return. Callers pick a
 * pool by bean name.
 */
package com.syrizo.scrm.synctask.config;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SynctaskThreadPoolConfig {

    private static final Logger log = LoggerFactory.getLogger(SynctaskThreadPoolConfig.class);

    @Bean("synctaskThreadPool")
    public ExecutorService getSynctaskThreadPool() {
        // Pool size is twice the CPU count plus one, so 4 processors give 9 threads; further tasks
        // wait in the fixed pool's unbounded queue.
        int nThread = Runtime.getRuntime().availableProcessors() * 2 + 1;
        // The handler only sees exceptions from tasks run through execute; submit keeps them in
        // the returned Future instead.
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
            .setNameFormat("synctask-thread-%d")
            .setUncaughtExceptionHandler((t, e) -> log.error("synctask error", e))
            .build();
        ExecutorService executorService = Executors.newFixedThreadPool(nThread, threadFactory);
        ThreadPoolMonitorUtils.addToMonitor(executorService);
        return executorService;
    }

    @Bean("syncGroupMsgThreadPool")
    public ExecutorService getSyncGroupMsgThreadPool() {
        int nThread = Runtime.getRuntime().availableProcessors() * 2 + 1;
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
            .setNameFormat("sync-group-msg-thread-%d")
            .setUncaughtExceptionHandler((t, e) -> log.error("sync group msg error", e))
            .build();
        ExecutorService executorService = Executors.newFixedThreadPool(nThread, threadFactory);
        ThreadPoolMonitorUtils.addToMonitor(executorService);
        return executorService;
    }
}
