/*
 * Gives two system roles the codes 1 and 2 with display names, and resolves a code back to its
 * role through a map built at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 系统角色
 *
 */
public enum SystemRoleEnum implements EnumService {

    ADMIN_USER(1,"管理员"),
    NORMAL(2,"普通员工");


    private final int value;
    /**
     * 中文名
     */
    private final String name;

    SystemRoleEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Returns the name field, so the label reaches callers through the shared description
     * accessor.
     */
    @Override
    public String getDesc() {
        return name;
    }

    private final static Map<Integer, SystemRoleEnum> CACHE = new HashMap<>();
    static {
        for (SystemRoleEnum item : SystemRoleEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }
    /**
     * Any code other than 1 or 2 gives null.
     */
    public static SystemRoleEnum get(int value) {
        return CACHE.get(value);
    }
}
