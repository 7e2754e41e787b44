/*
 * Keeps the Spring ApplicationContext in a static field when Spring creates this component, so
 * static code can look up beans by name and type.
 */
package com.syrizo.scrm.common.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有 Spring 容器，供非 Spring 管理的代码按名称取 bean
 */
@Component
public class ApplicationContextUtils implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static <T> T getBean(String name, Class<T> requiredType) {
        // Before Spring has set the context, the field is null and this throws
        // NullPointerException; an unknown name or a wrong type makes the context throw
        // BeansException.
        return applicationContext.getBean(name, requiredType);
    }
}
