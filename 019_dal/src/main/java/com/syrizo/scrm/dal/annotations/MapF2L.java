package com.syrizo.scrm.dal.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标在返回 Map&lt;K, List&lt;V&gt;&gt; 的 mapper 方法上：查询的第一列为 key，同一 key 的各行第二列
 * 按顺序收集为 value 列表（由 {@link MapResultInterceptor} 组装）。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MapF2L {
}
