/*
 * Creates a bean of the target type with Spring BeanUtils and copies matching readable properties
 * from the source onto it.
 */
package com.syrizo.common.utils.lang;

import org.springframework.beans.BeanUtils;

/**
 * 对象属性拷贝
 */
public final class BeanUtil {

    private BeanUtil() {
    }

    /**
     * 新建目标类型的对象并拷贝同名属性(ignoreProperties 除外)；源为 null 时返回 null
     */
    public static <T> T convert(Object source, Class<T> targetClass, String... ignoreProperties) {
        if (source == null) {
            return null;
        }
        // targetClass needs an accessible no-argument constructor; otherwise instantiateClass
        // throws BeanInstantiationException.
        T target = BeanUtils.instantiateClass(targetClass);
        BeanUtils.copyProperties(source, target, ignoreProperties);
        return target;
    }
}
