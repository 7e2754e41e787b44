/*
 * Maps the integer status codes 0, 1 and 2 to constants with display descriptions, and offers
 * reverse lookup by code.
 */
package com.syrizo.scrm.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum AddWeworkStatusEnum implements EnumService {
    NOT_ADD(0, "未添加"),
    ADD(1, "已添加"),
    DEL(2, "已流失"),
    ;
    private Integer value;
    private String desc;
    AddWeworkStatusEnum(Integer value, String desc) {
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

    /**
     * Filled once by the static block after all constants exist, keyed by each constant's code.
     */
    private static final Map<Integer, AddWeworkStatusEnum> cache = new HashMap<>();

    static {
        for (AddWeworkStatusEnum item : AddWeworkStatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for any code without a constant, for example 3.
     */
    public static AddWeworkStatusEnum get(int value) {
        return cache.get(value);
    }
}
