/*
 * Maps the applet configuration type codes 1 and 2 to constants, each with a description, and
 * looks a constant up by its code.
 */
package com.syrizo.scrm.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 *  小程序配置类型
 * </p  >
 */
public enum  AppletConfigTypeEnum {
    /**
     * 界面设置
     */
    VIEW_SETTING(1, "界面设置"),
    /**
     * 二维码显示规则设置
     */
    QRCODE_DISPLAY_RULE(2, "二维码显示规则设置");

    private final int type;
    private final String desc;

    AppletConfigTypeEnum(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }
    /**
     * Built after the constants exist. toMap would throw at class load on a duplicate code, and
     * get returns null for any code not listed.
     */
    public static final Map<Integer, AppletConfigTypeEnum> CACHE = ImmutableMap.copyOf(Arrays.stream(AppletConfigTypeEnum.values())
            .collect(Collectors.toMap(AppletConfigTypeEnum::getType, Function.identity())));
    public static AppletConfigTypeEnum get(int type) {
        return CACHE.get(type);
    }
    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
