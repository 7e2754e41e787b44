/*
 * Turns an object into a field-name-to-value map by reflection over the fields its own class
 * declares, so inherited fields are left out and static fields are included. Keys are kept sorted
 * by a TreeMap.
 */
package com.syrizo.scrm.friendfission.utils;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Object2MapUtils {
    private static final Logger log = LoggerFactory.getLogger(Object2MapUtils.class);

    private Object2MapUtils() {

    }

    public static Map<String, Object> object2Map(Object o) {
        // A null input gives an empty HashMap instead of a TreeMap.
        if (Objects.isNull(o)) {
            return Maps.newHashMap();
        }

        Map<String, Object> map = Maps.newTreeMap();
        for (Field field : o.getClass().getDeclaredFields()) {
            boolean accessFlag = field.isAccessible();
            // Access is forced so private fields can be read. A field whose read fails is logged
            // and left out of the map.
            field.setAccessible(true);

            String key = field.getName();
            try {
                Object value = field.get(o);
                field.setAccessible(accessFlag);
                map.put(key, value);
            } catch (IllegalAccessException e) {
                log.error("读取对象属性失败, object={}", o, e);
            }
        }
        return map;
    }
}
