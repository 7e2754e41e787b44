/*
 * Two business types, trial with code 1 and normal with code 2, that implement EnumService. A
 * static block fills a code-to-constant map at class load, and get reads from that map.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum BizType implements EnumService {

    /**
     * 试用
     */
    TRIAL(1, "试用"),

    /**
     * 正式
     */
    NORMAL(2, "正式");

    private final int id;
    private final String desc;

    private static final Map<Integer, BizType> cache;

    static {
        cache = new HashMap(3);
        for (BizType item : BizType.values()) {
            cache.put(item.getValue(), item);
        }
    }

    BizType(int id, String desc) {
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
     * Although the parameter is named status, it is matched against the type codes; any code other
     * than 1 or 2 yields null.
     */
    public static BizType get(int status) {
        return cache.get(status);
    }
}
