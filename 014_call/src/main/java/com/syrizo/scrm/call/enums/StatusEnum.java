/*
 * Lists call outcome states from -1 (unreachable) to 8 (connected). Each state has a numeric
 * value, a Chinese label from getDesc and an English code from getCode that repeats the constant's
 * name.
 */
package com.syrizo.scrm.call.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum StatusEnum implements EnumService {



    /**
     * 无法接通
     */
    NOT_SUPPORT(-1, "无法接通", "NOT_SUPPORT"),
    /**
     * 通话开始
     */
    START(0, "通话开始", "START"),
    /**
     * 通话成功
     */
    SUCCESS(1, "通话成功", "SUCCESS"),
    /**
     * 无人接听
     */
    NOBODY(2, "无人接听", "NOBODY"),
    /**
     * 空号
     */
    EMPTY(3, "空号", "EMPTY"),
    /**
     * 停机
     */
    DOWN(4, "停机", "DOWN"),
    /**
     * 用户忙
     */
    BUSY(5, "用户忙", "BUSY"),
    /**
     * 挂断
     */
    HANG(6, "挂断", "HANG"),
    /**
     * 关机
     */
    CLOSE(7, "关机", "CLOSE"),

    /**
     * 接通
     */
    LINK(8, "接通", "LINK");

    private int value;
    private String name;
    private String code;

    StatusEnum(int value, String name, String code) {
        this.value = value;
        this.name = name;
        this.code = code;
    }


    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Keyed by value and filled once at class load. Every value from -1 to 8 is distinct, so each
     * constant gets one entry; a repeated value would keep only the later constant.
     */
    private static final Map<Integer, StatusEnum> cache;

    static {
        cache = new HashMap<>();
        for (StatusEnum t : StatusEnum.values()) {
            cache.put(t.getValue(), t);
        }
    }

    /**
     * Returns null for null or for any number outside -1 to 8.
     */
    public static StatusEnum get(Integer value) {
        return cache.get(value);
    }

}
