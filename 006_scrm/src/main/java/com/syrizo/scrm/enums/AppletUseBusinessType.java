/*
 * Lists the applet business types with codes 0 to 2, each with a description, and looks a constant
 * up by its code.
 */
package com.syrizo.scrm.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 * 小程序应用业务类型
 * </p  >
 */
public enum AppletUseBusinessType {
    /**
     * 微信小商店
     */
    WX_SHOP(0, "微信小商店"),
    /**
     * 营销资料库
     */
    MARKETING_MATERIAL(1, "营销资料库"),
    /**
     * 直播带货
     */
    LIVE_DELIVERY(2, "直播带货");

    private Integer type;
    private String desc;

    AppletUseBusinessType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }
    /**
     * Keys are boxed Integer codes. get boxes its int argument to match and returns null for an
     * unknown code such as 3.
     */
    public static final Map<Integer, AppletUseBusinessType> CACHE = ImmutableMap.copyOf(Arrays.stream(AppletUseBusinessType.values())
            .collect(Collectors.toMap(AppletUseBusinessType::getType, Function.identity())));
    public static AppletUseBusinessType get(int type) {
        return CACHE.get(type);
    }
    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
