/*
 * Pairs role codes 1 and 2 with labels and looks a code up in a map built once at class load; it
 * shares its codes with SystemRoleEnum but has its own constants.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum SystemRoleType implements EnumService {

    ADMIN(1, "系统管理员"),
    NORMAL(2, "普通用户");

    private final int value;
    private final String desc;

    SystemRoleType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    private final static Map<Integer, SystemRoleType> CACHE = new HashMap<>(2);
    static {
        for (SystemRoleType item : SystemRoleType.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for unknown codes; the int parameter is boxed for the map lookup.
     */
    public static SystemRoleType get(int status) {
        return CACHE.get(status);
    }
}
