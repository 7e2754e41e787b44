/*
 * Defines two online modes coded 1 and 2, with getters for code and description and a get method
 * that resolves a code through a map filled once at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum OnLineType {
    DAY_LINE_TYPE(1, "全天候在线"),
    TIME_LINE_TYPE(2, "分时段在线");


    private final int value;

    private final String desc;

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

     OnLineType(int vaule, String desc) {
        this.value = vaule;
        this.desc = desc;
    }

    private static final Map<Integer, OnLineType> CACHE = new HashMap<>(OnLineType.values().length);

    static {
        for (OnLineType each : OnLineType.values()) {
            CACHE.put(each.getValue(), each);
        }
    }

    /**
     * Any other code returns null.
     */
    public static OnLineType get(int value) {
        return CACHE.get(value);
    }

}
