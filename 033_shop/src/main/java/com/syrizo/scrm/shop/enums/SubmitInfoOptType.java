/*
 * Save-as-draft or submit choice for entry data, indexed by code in MAP so isExistByType can test
 * a value.
 */
package com.syrizo.scrm.shop.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 入驻资料提交方式
 */
public enum SubmitInfoOptType {
    SAVE(1, "保存草稿"),
    SUBMIT(2, "提交");

    private final Integer type;
    private final String desc;

    private static final Map<Integer, SubmitInfoOptType> MAP = new HashMap<>();

    static {
        for (SubmitInfoOptType e : values()) {
            MAP.put(e.type, e);
        }
    }

    SubmitInfoOptType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public static boolean isExistByType(Integer type) {
        // Returns true only for 1 or 2; null short-circuits to false before the map is read.
        return type != null && MAP.containsKey(type);
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
