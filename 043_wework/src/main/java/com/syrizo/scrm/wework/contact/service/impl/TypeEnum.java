/*
 * Pairs codes 0 and 1 with TypeEnum constants and descriptions, and looks a constant up by code
 * through a map built when the class loads.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum TypeEnum implements EnumService {

    ALREADY_ACTIVE(0, "呼出"),
    DISABLED(1, "呼入");

    private int value;
    private String name;
    private static final Map<Integer, TypeEnum> cache = new HashMap<>();

    static {
        for (TypeEnum item : TypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    TypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return this.value;
    }

    public String getDesc() {
        return this.name;
    }

    /**
     * Any code other than 0 or 1, or a null argument, returns null.
     */
    public static TypeEnum get(Integer value) {
        return cache.get(value);
    }
}
