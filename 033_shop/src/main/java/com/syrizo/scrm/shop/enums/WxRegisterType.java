/*
 * Maps the integer store types 1 and 2 onto constants with a Chinese label, and checks whether a
 * given type is known.
 */
package com.syrizo.scrm.shop.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信开店类型
 */
public enum WxRegisterType {
    SIMPLE_STORE(1, "极简小店"),
    COMPLETE_STORE(2, "完整小店");

    private final Integer type;
    private final String desc;

    /**
     * Built once from values(); with only two constants, only keys 1 and 2 exist.
     */
    private static final Map<Integer, WxRegisterType> MAP = new HashMap<>();

    static {
        for (WxRegisterType e : values()) {
            MAP.put(e.type, e);
        }
    }

    WxRegisterType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Null or any other integer yields false.
     */
    public static boolean isExistByType(Integer type) {
        return type != null && MAP.containsKey(type);
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
