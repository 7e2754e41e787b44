/*
 * Maps the activation codes 1, 2, 4 and 5 to member states with labels, and looks a code up in a
 * map built at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum WeworkActiveStatusEnum implements EnumService{
    ALREADY_ACTIVE(1, "已激活"),
    DISABLED(2, "已禁用"),
    NOT_ACTIVE(4, "未激活"),
    QUIT_CORP(5, "退出企业");

    /***
     * 激活状态
     */
    private final int value;

    /**
     * 中文名
     */
    private final String name;

    WeworkActiveStatusEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return name;
    }

    private final static Map<Integer, WeworkActiveStatusEnum> CACHE = new HashMap<>();
    static {
        for (WeworkActiveStatusEnum item : WeworkActiveStatusEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }
    /**
     * No constant uses 3, so get(3) returns null like any other unmatched code; a null argument
     * also returns null.
     */
    public static WeworkActiveStatusEnum get(Integer value) {
        return CACHE.get(value);
    }
}
