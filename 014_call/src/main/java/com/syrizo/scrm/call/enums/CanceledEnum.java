/*
 * Gives a call's cancel state as a numeric value and a Chinese label: 0 for not cancelled, 1 for
 * cancelled by the user.
 */
package com.syrizo.scrm.call.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum CanceledEnum implements EnumService {

    /**
     * 未取消
     */
    START(0, "未取消"),
    /**
     * 用户取消
     */
    SUCCESS(1, "用户取消");

    private int value;

    private String name;

    CanceledEnum(int value, String name) {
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

    private static final Map<Integer, CanceledEnum> cache;

    static {
        cache = new HashMap<>();
        for (CanceledEnum t : CanceledEnum.values()) {
            cache.put(t.getValue(), t);
        }
    }

    /**
     * Resolves a stored value through a map filled once at class load. Any value other than 0 or
     * 1, and null, gives null.
     */
    public static CanceledEnum get(Integer value) {
        return cache.get(value);
    }


}
