/*
 * Holds whether materials are shown in groups: 0 means no grouping and 1 means grouped display,
 * and get looks a constant up by code.
 */
package com.syrizo.scrm.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 * 分组设置
 * </p  >
 */
public enum  GroupConfigEnum {
    /**
     * 无分组
     */
    NONE_GROUP(0, "无分组"),
    /**
     * 使用分组
     */
    GROUP(1, "分组显示资料");

    private final int value;
    private final String desc;

    GroupConfigEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
    /**
     * Immutable map from code to constant; get returns null for any code but 0 or 1.
     */
    public static final Map<Integer, GroupConfigEnum> CACHE = ImmutableMap.copyOf(Arrays.stream(GroupConfigEnum.values())
            .collect(Collectors.toMap(GroupConfigEnum::getValue, Function.identity())));
    public static GroupConfigEnum get(int value) {
        return CACHE.get(value);
    }
    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
