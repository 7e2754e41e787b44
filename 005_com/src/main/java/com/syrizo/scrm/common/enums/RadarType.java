/*
 * Radar content types keyed by an int code. A map built at class load from values() backs getType,
 * so a lookup is a single get.
 */
package com.syrizo.scrm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 雷达类型
 */
public enum RadarType {
    FILE_PDF(1, "文件"),
    WX_GZH(2, "公众号文章"),
    LINK(3, "链接"),
    ;

    private final int value;
    private final String desc;

    /**
     * Collectors.toMap throws IllegalStateException on duplicate keys, so two constants with the
     * same value would make class initialisation fail.
     */
    private static final Map<Integer, RadarType> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(RadarType::getValue, Function.identity()));

    RadarType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public static RadarType getType(Integer value) {
        // Any code without a constant, such as 4, yields null.
        return MAP.get(value);
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
