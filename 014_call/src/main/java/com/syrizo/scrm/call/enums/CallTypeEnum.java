/*
 * Lists three call kinds, each with an integer code and a display name, and finds one by code
 * through a map filled once when the class loads.
 */
package com.syrizo.scrm.call.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum CallTypeEnum implements EnumService {

    MANUAL(0, "人工外呼"),
    AI(1, "AI外呼"),
    VOICE(2, "语音外呼")
    ;

    private int value;
    private String name;

    CallTypeEnum(int value, String name) {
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

    private static final Map<Integer, CallTypeEnum> cache = new HashMap<>();

    static {
        for (CallTypeEnum item : CallTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for a code with no entry, such as 3, or for a null argument.
     */
    public static CallTypeEnum get(Integer value) {
        return cache.get(value);
    }
}
