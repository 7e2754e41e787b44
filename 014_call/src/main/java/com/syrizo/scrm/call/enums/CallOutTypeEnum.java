/*
 * Enumerates the outbound-call suppliers by numeric code and display name, and turns a stored code
 * back into its constant.
 */
package com.syrizo.scrm.call.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum CallOutTypeEnum implements EnumService {

    /**
     * 朱雀
     */
    ZHU_QUE(0, "朱雀"),
    /**
     * 容联
     */
    RONG_LIAN(1, "容联"),

    /**
     * 融营
     */
    RONG_YING(2, "融营"),

    /**
     * 中通天鸿
     */
    ZHONG_TONG(4, "中通天鸿");

    private int value;

    private String name;

    CallOutTypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }


    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return name;
    }

    private static final Map<Integer, CallOutTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (CallOutTypeEnum t : CallOutTypeEnum.values()) {
            cache.put(t.getValue(), t);
        }
    }

    /**
     * Looks the code up in a map built once at class load from all constants. A code with no
     * constant, such as 3, and null both give null; the call facades answer that with a warning
     * and a null service.
     */
    public static CallOutTypeEnum get(Integer value) {
        return cache.get(value);
    }


}
