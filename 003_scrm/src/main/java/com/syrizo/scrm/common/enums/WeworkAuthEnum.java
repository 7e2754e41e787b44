/*
 * Encodes authorized as 1 and not authorized as 0, each with a label, and maps a stored code back
 * to its constant.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum WeworkAuthEnum implements EnumService {
    /**
     * AUTH is declared first, so its ordinal is 0 while its code is 1; the code and the ordinal
     * differ for both constants.
     */
    AUTH(1, "已授权"),
    NOT_AUTH(0, "未授权");

    /***
     * 状态
     */
    private final int value;

    /**
     * 中文名
     */
    private final String name;

    WeworkAuthEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return name;
    }

    private final static Map<Integer, WeworkAuthEnum> CACHE = new HashMap<>();
    static {
        for (WeworkAuthEnum item : WeworkAuthEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }
    public static WeworkAuthEnum get(int value) {
        return CACHE.get(value);
    }
}
