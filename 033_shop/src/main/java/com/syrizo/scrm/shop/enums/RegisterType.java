/*
 * Ways to open a shop, where 0 marks that none was chosen; MAP indexes the constants by code for
 * both the existence check and getByType.
 */
package com.syrizo.scrm.shop.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 开店方式
 */
public enum RegisterType {
    NEVER(0, "未选择"),
    CREATE_SHOP(1, "新开小商店"),
    BIND_SHOP(2, "绑定已有小商店"),
    AUTHORIZE_APPLET(3, "授权已有小程序"),
    REGISTER_APPLET(4, "快速注册小程序");

    private final Integer type;
    private final String desc;

    private static final Map<Integer, RegisterType> MAP = new HashMap<>();

    static {
        for (RegisterType e : values()) {
            MAP.put(e.type, e);
        }
    }

    RegisterType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public static boolean isExistByType(Integer type) {
        return type != null && MAP.containsKey(type);
    }

    public static RegisterType getByType(Integer type) {
        // Returns null for an unknown code such as 7, and also for null, since a HashMap lookup
        // accepts a null key.
        return MAP.get(type);
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
