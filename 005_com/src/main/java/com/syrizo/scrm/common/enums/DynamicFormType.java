/*
 * Dynamic form types, 1 custom and 2 template, with a lookup from the stored int value.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 动态表单类型
 */
public enum DynamicFormType {
    CUSTOM(1, "自定义表单"),
    TEMPLATE(2, "模板表单");

    private final int value;
    private final String desc;

    DynamicFormType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Index from value to type, filled once in the static block after all constants exist; it is a
     * HashMap, so looking up null just misses.
     */
    private final static Map<Integer, DynamicFormType> CACHE = new HashMap<>();

    static {
        for (DynamicFormType each : values()) {
            CACHE.put(each.getValue(), each);
        }
    }

    /**
     * 未知类型返回null
     */
    public static DynamicFormType get(Integer value) {
        // For example, get(2) gives TEMPLATE, while 3 or null gives null.
        return CACHE.get(value);
    }
}
