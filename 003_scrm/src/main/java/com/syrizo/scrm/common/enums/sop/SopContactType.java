/*
 * Lists the contact channels an SOP can use, codes 1 to 3, and resolves a code back to its
 * constant through a map filled once in the static block.
 */
package com.syrizo.scrm.common.enums.sop;

import java.util.HashMap;
import java.util.Map;

/**
 * sop联系方式类型
 **/
public enum SopContactType {

    WECHAT(1, "微信"),
    WEWORK(2, "企业微信"),
    CRM(3, "crm或其他");

    private final Integer value;
    private final String desc;

    SopContactType(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    private static final Map<Integer, SopContactType> CACHE = new HashMap<>();

    static {
        for (SopContactType item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for codes outside 1 to 3.
     */
    public static SopContactType get(int value) {
        return CACHE.get(value);
    }
}
