/*
 * Maps the codes 0, 1 and 2 to sex constants with labels, and resolves a stored code back to its
 * constant through a map filled once when the class loads.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 性别
 */
public enum SexEnum implements EnumService {

    UNKNOWN(0,"未知"),
    MALE(1,"男"),
    FEMALE(2,"女");


    private final int value;
    private final String desc;

    SexEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    private final static Map<Integer, SexEnum> CACHE = new HashMap<>(2);
    static {
        for (SexEnum item : SexEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }
    /**
     * Returns null for any code other than 0, 1 or 2; the int is boxed for the lookup.
     */
    public static SexEnum get(int status) {
        return CACHE.get(status);
    }
}
