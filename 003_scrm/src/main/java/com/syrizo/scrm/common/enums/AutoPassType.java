/*
 * Two auto-pass modes with codes 1 and 2. The static block fills a map keyed by code when the
 * class loads, and get turns a code back into its mode.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum AutoPassType {
    DAY_PASS_TYPE(1, "全天候自动通过"),
    TIME_PASS_TYPE(2, "分时段自动通过");

    private final int value;

    private final String desc;



    AutoPassType(int vaule, String desc) {
        this.value = vaule;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }
    public String getDesc() {
        return desc;
    }

    /**
     * A duplicate code would silently overwrite the earlier entry rather than fail; get returns
     * null for any code other than 1 or 2.
     */
    private static final Map<Integer, AutoPassType> cache;
    static {
        cache = new HashMap(2);
        for (AutoPassType item : AutoPassType.values())
            cache.put(item.getValue(), item);
    }

    public static AutoPassType get(int value) {
        return cache.get(value);
    }
}
