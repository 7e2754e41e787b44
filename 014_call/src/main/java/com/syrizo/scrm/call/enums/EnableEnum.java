/*
 * Models a disabled/enabled switch as 0 or 1 with a Chinese label, and maps a stored number back
 * to its constant.
 */
package com.syrizo.scrm.call.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum EnableEnum implements EnumService {

    /**
     * 禁用
     */
    DISABLE(0, "禁用"),
    /**
     * 启用
     */
    ENABLE(1, "启用");

    private int value;

    private String name;

    EnableEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }


    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return name;
    }

    private static final Map<Integer, EnableEnum> cache;

    static {
        cache = new HashMap<>();
        for (EnableEnum t : EnableEnum.values()) {
            cache.put(t.getValue(), t);
        }
    }

    /**
     * Reads from a map built once when the class loads. Any value other than 0 or 1, and null,
     * yields null rather than an exception.
     */
    public static EnableEnum get(Integer value) {
        return cache.get(value);
    }


}
