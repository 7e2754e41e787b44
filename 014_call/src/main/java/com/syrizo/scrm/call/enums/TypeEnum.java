/*
 * Marks a call's direction as outgoing (0) or incoming (1) with a Chinese label, and converts a
 * stored number back to its constant.
 */
package com.syrizo.scrm.call.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum TypeEnum implements EnumService {

    /**
     * 呼出
     */
    CALL_OUT(0, "呼出"),
    /**
     * 呼入
     */
    CALL_IN(1, "呼入");

    private int value;

    private String name;

    TypeEnum(int value, String name) {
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

    private static final Map<Integer, TypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (TypeEnum t : TypeEnum.values()) {
            cache.put(t.getValue(), t);
        }
    }

    /**
     * Uses a map built once at class load. A value other than 0 or 1, or null, returns null.
     */
    public static TypeEnum get(Integer value) {
        return cache.get(value);
    }


}
