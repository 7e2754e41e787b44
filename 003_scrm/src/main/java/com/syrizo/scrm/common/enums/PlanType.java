/*
 * Lists four plan kinds coded 1 to 4, with getters and a get method that resolves a code through a
 * map filled once at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum  PlanType {
    CHANNEL_PLAN(1, "渠道活码"),
    REGION_PLAN(2, "区域活码"),
    FRIEND_FISSION_PLAN(3, "助力裂变"),
    ROOM_PLAN(4, "群活码"),
    ;


    private final int value;

    private final String desc;

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

     PlanType(int vaule, String desc) {
        this.value = vaule;
        this.desc = desc;
    }

    /**
     * Starts at capacity 3 and grows as needed to hold all four entries.
     */
    private static final Map<Integer, PlanType> CACHE = new HashMap<>(3);

    static {
        for (PlanType each : PlanType.values()) {
            CACHE.put(each.getValue(), each);
        }
    }

    public static PlanType get(int status) {
        return CACHE.get(status);
    }

}
