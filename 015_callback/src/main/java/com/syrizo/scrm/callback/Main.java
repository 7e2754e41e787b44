/*
 * Starts the Spring Boot callback service. It scans components in the listed packages, picks up
 * MyBatis mappers from the dal mapper packages, registers with service discovery and adds trace
 * ids to web requests.
 */
package com.syrizo.scrm.callback;

import tk.mybatis.spring.annotation.MapperScan;
import com.syrizo.trace.config.EnableTraceId;
import com.syrizo.trace.utils.TraceIdUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.context.annotation.ComponentScan;

/**
 * 主程序
 */
@SpringBootApplication
@EnableDiscoveryClient
@EnableTraceId(webPrefix = TraceIdUtils.TraceType.WEB)
@MapperScan("com.syrizo.scrm.dal.**.mapper")
@ComponentScan({"com.syrizo.scrm.*", "cn.mirevo.wework.sdk", "cn.mirevo.scrm.*"})
public class Main implements CommandLineRunner {
    private static final Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * 主程序入口
     *
     * @param args 启动参数
     */
    public static void main(String[] args) {
        SpringApplication.run(Main.class,args);
        // The hook is added only after SpringApplication.run returns, so startup that throws out
        // of run never registers it.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                log.info("Shutdown.");
            }
        });
    }

    @Override
    public void run(String... args) throws Exception {
        // Runs once after the context is ready, and only writes a log line.
        log.info("FINE.");
    }

}
