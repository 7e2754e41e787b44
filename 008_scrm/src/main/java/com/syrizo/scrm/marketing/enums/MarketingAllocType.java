/*
 * Maps the plan allocation codes -1 and 1 to their two constants, and keeps a lookup table from
 * code to constant that is filled once when the class loads.
 */
package com.syrizo.scrm.marketing.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 营销计划分配方式
 * </p>
 */
public enum MarketingAllocType {

    NO_ALLOC(-1, "默认分配"),
    WEIGHT(1, "按权重分配");

    private final Integer type;

    private final String desc;

    MarketingAllocType(Integer type, String desc){
        this.type = type;
        this.desc = desc;
    }

    private static final Map<Integer, MarketingAllocType> CACHE = new HashMap<>();

    static {
        for (MarketingAllocType item : values()) {
            CACHE.put(item.getType(), item);
        }
    }

    /**
     * Returns null for any code other than -1 or 1, including null; get(1) yields WEIGHT.
     */
    public static MarketingAllocType get(Integer type) {
        return CACHE.get(type);
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
