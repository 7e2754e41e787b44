package com.syrizo.trace.config;

import com.syrizo.trace.registrar.TraceIdScanRegistrar;
import com.syrizo.trace.utils.TraceIdUtils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 生成traceId配置接口
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(TraceIdScanRegistrar.class)
public @interface EnableTraceId {
    /**
     * 设置traceId的前缀
     *
     * @return
     */
    TraceIdUtils.TraceType webPrefix();

    /**
     * 设置扫描包路径，通过该扫描，把需要生成traceId的类加入到spring容器内
     *
     * @return
     */
    String[] basePackages() default {"com.syrizo.trace"};
}
