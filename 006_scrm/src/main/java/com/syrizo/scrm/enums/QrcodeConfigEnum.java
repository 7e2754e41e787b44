/*
 * Sets how a QR code is shown: 0 by allocation rules, 1 the promoting staff member's code and 2 no
 * code, each with a description and lookup by code.
 */
package com.syrizo.scrm.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 * 二维码显示规则设置
 * </p  >
 */
public enum  QrcodeConfigEnum {
    /**
     * 使用分配规则显示
     */
    ALLOC_RULE(0, "分配规则"),
    /**
     * 显示推广员工的二维码
     */
    SPREAD_STAFF_CODE(1, "显示推广员工的二维码"),
    /**
     * 不显示
     */
    NOT_DISPLAY(2, "不显示二维码");

    private final int value;
    private final String desc;

    QrcodeConfigEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
    /**
     * Immutable code lookup; get returns null outside 0 to 2. The same constant name ALLOC_RULE
     * carries code 2 in the global marketing material setting.
     */
    public static final Map<Integer, QrcodeConfigEnum> CACHE = ImmutableMap.copyOf(Arrays.stream(QrcodeConfigEnum.values())
            .collect(Collectors.toMap(QrcodeConfigEnum::getValue, Function.identity())));
    public static QrcodeConfigEnum get(int value) {
        return CACHE.get(value);
    }
    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
