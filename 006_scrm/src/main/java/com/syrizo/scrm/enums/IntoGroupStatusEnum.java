/*
 * Records group membership state, with 0 for not joined, 1 for joined and 2 for left. It exposes
 * code and description through EnumService and looks a constant up by code.
 */
package com.syrizo.scrm.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum IntoGroupStatusEnum implements EnumService {
    NOT_JOIN_GROUP(0, "未入群"),
    JOIN_GROUP(1, "已入群"),
    QUIT_GROUP(2, "已退群");

    private Integer value;

    private String desc;

    IntoGroupStatusEnum(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    private static final Map<Integer, IntoGroupStatusEnum> cache;

    static {
        cache = new HashMap<>();
        for (IntoGroupStatusEnum item : values()) {
            cache.put(item.getValue(), item);
        }
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public static IntoGroupStatusEnum get(int value) {
        return cache.get(value);
    }
}
