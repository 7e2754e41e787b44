package com.syrizo.scrm.roc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 授权组件注解
 * @see RocAuthConfiguration
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import(value = {RocAuthConfiguration.class})
public @interface EnableRocAuthSupport {
}
