/*
 * Registers a fixed-size executor bean named qrcodeSyncThreadPool whose threads get numbered names
 * and log any uncaught exception.
 */
package com.syrizo.scrm.addfriend.config;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 二维码同步线程池
 */
@Configuration
public class QrcodeSyncThreadPoolConfig {

    private static final Logger log = LoggerFactory.getLogger(QrcodeSyncThreadPoolConfig.class);

    @Bean(value = "qrcodeSyncThreadPool")
    public ExecutorService getQrcodeSyncThreadPool() {
        // Four threads per available processor plus one, so 8 processors give 33 threads.
        int nThread = Runtime.getRuntime().availableProcessors() * 4 + 1;
        final ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("qrcode-sync-thread-%d")
                .setUncaughtExceptionHandler((t, e) -> {
                    // Only tasks run through execute reach this handler; exceptions from submitted
                    // tasks stay inside their Future.
                    log.error("qrcode sync error", e);
                }).build();
        return Executors.newFixedThreadPool(nThread, threadFactory);
    }
}
