package com.syrizo.trace.registrar;

import com.syrizo.trace.config.EnableTraceId;

import java.util.Map;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;

/**
 * 处理 {@link EnableTraceId}：扫描basePackages下的组件注册到spring容器
 */
public class TraceIdScanRegistrar implements ImportBeanDefinitionRegistrar {

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        Map<String, Object> attrs = metadata.getAnnotationAttributes(EnableTraceId.class.getName());
        if (attrs == null) {
            return;
        }
        String[] basePackages = (String[]) attrs.get("basePackages");
        new ClassPathBeanDefinitionScanner(registry).scan(basePackages);
    }
}
