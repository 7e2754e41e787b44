/*
 * Single-constant EnumService enum with code 1 and a description. A static initializer builds a
 * code-to-constant cache from values() for get to read.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum CallTaskFkTypeEnum implements EnumService {

    NO_ARRIVE_MEETING(1, "直播未到客通知");

    private final int id;
    private final String desc;

    private static final Map<Integer, CallTaskFkTypeEnum> cache;

    static {
        cache = new HashMap(3);
        for (CallTaskFkTypeEnum item : CallTaskFkTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    CallTaskFkTypeEnum(int id, String desc) {
        this.id = id;
        this.desc = desc;

    }

    public int getValue() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Only code 1 resolves, to NO_ARRIVE_MEETING; every other int returns null.
     */
    public static CallTaskFkTypeEnum get(int status) {
        return cache.get(status);
    }
}
