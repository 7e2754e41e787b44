/*
 * Registers the web traceId interceptor bean only when the web.traceId.prefix property is present
 * and not set to false; otherwise this configuration creates no TraceIdHandlerInterceptor.
 */
package com.syrizo.trace.config;

import com.syrizo.trace.interceptor.TraceIdHandlerInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * TraceId服务配置
 *
 */
@EnableConfigurationProperties
@Configuration
public class TraceServiceConfig {
    @Bean
    @ConditionalOnProperty(name = "web.traceId.prefix")
    public TraceIdHandlerInterceptor traceIdInterceptor() {
        return new TraceIdHandlerInterceptor();
    }
}
