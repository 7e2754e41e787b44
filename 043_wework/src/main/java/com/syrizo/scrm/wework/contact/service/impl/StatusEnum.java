/*
 * Maps the integer codes -1 through 7 to StatusEnum constants with descriptions, and finds a
 * constant by its code through a map filled when the class loads.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum StatusEnum implements EnumService {

    NOT_SUPPORT(-1, "无法接通"),
    START(0, "通话开始"),
    SUCCESS(1, "通话成功"),
    NOBODY(2, "无人接听"),
    EMPTY(3, "空号"),
    DOWN(4, "停机"),
    BUSY(5, "用户忙"),
    HANG(6, "挂断"),
    CLOSE(7, "关机");

    private int value;
    private String name;
    /**
     * Filled once in the static block; the codes are distinct, so no entry is overwritten.
     */
    private static final Map<Integer, StatusEnum> cache = new HashMap<>();

    static {
        for (StatusEnum item : StatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    StatusEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return this.value;
    }

    public String getDesc() {
        return this.name;
    }

    /**
     * Returns null for a code with no constant and for a null argument.
     */
    public static StatusEnum get(Integer value) {
        return cache.get(value);
    }
}
