/*
 * Holds whether viewing materials needs authorization: 0 means not needed and 1 means needed, and
 * get looks a constant up by code.
 */
package com.syrizo.scrm.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 *  小程序资料授权配置
 * </p  >
 */
public enum AuthConfigEnum {
    /**
     * 不需要
     */
    NOT_NEED(0, "不需要授权即可查看资料"),
    /**
     * 需要
     */
    NEED(1, "需要授权才能查看资料");

    private final int value;
    private final String desc;

    AuthConfigEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
    /**
     * Immutable lookup from code to constant. get returns null for codes other than 0 and 1, so
     * callers must handle that case.
     */
    public static final Map<Integer, AuthConfigEnum> CACHE = ImmutableMap.copyOf(Arrays.stream(AuthConfigEnum.values())
            .collect(Collectors.toMap(AuthConfigEnum::getValue, Function.identity())));
    public static AuthConfigEnum get(int value) {
        return CACHE.get(value);
    }
    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
