/*
 * Records a verified state as 0 for not yet verified and 1 for verified, with a Chinese label and
 * a lookup from the stored number.
 */
package com.syrizo.scrm.call.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum ValidateEnum implements EnumService {

    /**
     * 未验证
     */
    UNVALIDATED(0, "未验证"),
    /**
     * 已验证
     */
    VALIDATED(1, "已验证");

    private int value;

    private String name;

    ValidateEnum(int value, String name) {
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

    private static final Map<Integer, ValidateEnum> cache;

    static {
        cache = new HashMap<>();
        for (ValidateEnum t : ValidateEnum.values()) {
            cache.put(t.getValue(), t);
        }
    }

    /**
     * Answers from a map built once when the class loads, so each lookup takes constant time.
     * Unknown values and null give null.
     */
    public static ValidateEnum get(Integer value) {
        return cache.get(value);
    }


}
