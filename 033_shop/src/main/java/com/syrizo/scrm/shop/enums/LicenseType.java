/*
 * Licence types keyed by code; the static block fills MAP from values() when the class loads,
 * before isExistByType can be called.
 */
package com.syrizo.scrm.shop.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 营业执照类型
 */
public enum LicenseType {
    BUSINESS_LICENSE(1, "营业执照"),
    INSTITUTION_LICENSE(2, "事业单位法人证书"),
    OTHER(3, "其他");

    private final Integer type;
    private final String desc;

    private static final Map<Integer, LicenseType> MAP = new HashMap<>();

    static {
        for (LicenseType e : values()) {
            MAP.put(e.type, e);
        }
    }

    LicenseType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Returns false for null and for any code other than 1, 2 or 3.
     */
    public static boolean isExistByType(Integer type) {
        return type != null && MAP.containsKey(type);
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
