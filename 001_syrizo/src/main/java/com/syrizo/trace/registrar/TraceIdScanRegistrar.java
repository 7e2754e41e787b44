/*
 * Handles the EnableTraceId annotation while bean definitions are being registered. It adds a
 * lowest-priority property source that holds web.traceId.prefix, taken from the annotation's
 * webPrefix. It then scans the annotation's basePackages and registers the components found there.
 * Because the source is added last, a prefix set in regular configuration overrides the annotation
 * value.
 */
package com.syrizo.trace.registrar;

import com.syrizo.trace.config.EnableTraceId;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.type.AnnotationMetadata;

/**
 * 处理 {@link EnableTraceId}：webPrefix 作为 web.traceId.prefix 的默认值，扫描basePackages下的组件注册到spring容器
 */
public class TraceIdScanRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {

    private ConfigurableEnvironment environment;

    @Override
    public void setEnvironment(Environment environment) {
        // The cast requires the context to supply a ConfigurableEnvironment, which is needed to
        // add property sources.
        this.environment = (ConfigurableEnvironment) environment;
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        Map<String, Object> attrs = metadata.getAnnotationAttributes(EnableTraceId.class.getName());
        // Nothing is registered when the importing class carries no EnableTraceId attributes.
        if (attrs == null) {
            return;
        }
        environment.getPropertySources().addLast(new MapPropertySource("enableTraceId",
                Collections.singletonMap("web.traceId.prefix", String.valueOf(attrs.get("webPrefix")))));
        String[] basePackages = (String[]) attrs.get("basePackages");
        // The true flag applies the default filters, so classes annotated with @Component or its
        // stereotypes are picked up.
        new ClassPathBeanDefinitionScanner(registry, true, environment).scan(basePackages);
    }
}
