package com.syrizo.scrm.dal.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标在返回 Map 的 mapper 方法上：查询的第一列为 key、第二列为 value，每行一个条目
 * （由 {@link MapResultInterceptor} 组装，类型取自方法返回值的泛型）。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MapF2F {
}
