/*
 * Selects which QR code marketing materials show globally: 1 for the promoter's code and 2 for the
 * code chosen by allocation rules, with lookup by code.
 */
package com.syrizo.scrm.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 * 营销资料二维码全局配置
 * </p  >
 */
public enum MarketingMaterialGlobalQrcodeConfigEnum {
    /**
     * 显示推广人的二维码
     */
    SPREAD_USER(1, "显示推广人二维码"),
    /**
     * 按照分配规则显示二维码
     */
    ALLOC_RULE(2, "按照分配规则设置显示");

    private final int value;
    private final String desc;

    MarketingMaterialGlobalQrcodeConfigEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
    /**
     * Built from values() once the constants exist. An unknown code such as 0 makes get return
     * null, unlike QrcodeConfigEnum, where 0 means allocation rules.
     */
    public static final Map<Integer, MarketingMaterialGlobalQrcodeConfigEnum> CACHE = ImmutableMap.copyOf(Arrays.stream(MarketingMaterialGlobalQrcodeConfigEnum.values())
            .collect(Collectors.toMap(MarketingMaterialGlobalQrcodeConfigEnum::getValue, Function.identity())));
    public static MarketingMaterialGlobalQrcodeConfigEnum get(int value) {
        return CACHE.get(value);
    }
    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
