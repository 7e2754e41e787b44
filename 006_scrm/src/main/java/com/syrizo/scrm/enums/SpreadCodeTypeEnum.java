/*
 * Tells channel promotion codes (1) from staff promotion codes (2), each with a description and
 * lookup by code.
 */
package com.syrizo.scrm.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 * 推广码,渠道活码类型
 * </p>
 */
public enum SpreadCodeTypeEnum {
    /**
     * 渠道推广码
     */
    CHANNEL_SPREAD_CODE(1, "渠道推广码"),
    /**
     * 员工推广码
     */
    STAFF_SPREAD_CODE(2, "员工推广码");

    private final int value;
    private final String desc;

    SpreadCodeTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Immutable map from type code to constant, built once the constants exist. get returns null
     * for any code but 1 or 2.
     */
    public static final Map<Integer, SpreadCodeTypeEnum> CACHE = ImmutableMap.copyOf(Arrays.stream(SpreadCodeTypeEnum.values())
            .collect(Collectors.toMap(SpreadCodeTypeEnum::getValue, Function.identity())));

    public static SpreadCodeTypeEnum get(int status) {
        return CACHE.get(status);
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
