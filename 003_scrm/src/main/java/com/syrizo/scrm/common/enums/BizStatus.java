/*
 * Three business states with codes 1 to 3 that implement EnumService. getValue returns the code
 * and getDesc returns the stored name. get resolves a code through a map that a static block
 * builds from values() at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum BizStatus implements EnumService {

    /**
     * 正常
     */
    NORMAL(1, "正常"),

    /**
     * 禁用
     */
    FORBID(2, "禁用"),

    /**
     * 过期
     */
    INVALID(3, "过期");

    private final int id;
    private final String name;

    private static final Map<Integer, BizStatus> cache;
    static {
        cache = new HashMap(3);
        for (BizStatus item : BizStatus.values()) {
            cache.put(item.getValue(), item);
        }
    }

    BizStatus(int id, String name) {
        this.id = id;
        this.name = name;

    }

    public int getValue() {
        return id;
    }

    public String getDesc() {
        return name;
    }

    /**
     * Unmatched codes such as 0 or 4 return null rather than a default state.
     */
    public static BizStatus get(int status) {
        return cache.get(status);
    }
}
