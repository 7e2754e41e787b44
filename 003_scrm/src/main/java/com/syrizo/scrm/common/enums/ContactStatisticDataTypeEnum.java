/*
 * Three statistic kinds (total, added and lost) with codes 1 to 3 that implement EnumService,
 * overriding getValue and getDesc. get resolves a code through a static map filled from values().
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ContactStatisticDataTypeEnum implements EnumService {
    TOTAL(1, "客户总数"),
    ADD(2, "新增客户数"),
    DEL(3, "流失客户数");

    private final int value;
    private final String desc;

    private static final Map<Integer, ContactStatisticDataTypeEnum> CACHE;

    static {
        CACHE = new HashMap<>(2);
        for (ContactStatisticDataTypeEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    ContactStatisticDataTypeEnum(int value, String desc) {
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
     * Returns null for any code other than 1, 2 or 3.
     */
    public static ContactStatisticDataTypeEnum get(int status) {
        return CACHE.get(status);
    }
}
