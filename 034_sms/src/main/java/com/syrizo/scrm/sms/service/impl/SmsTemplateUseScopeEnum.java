/*
 * Maps the numeric use-scope codes of an SMS template, 1 for staff and 2 for department, to enum
 * constants, with a lookup table built once when the enum class loads.
 */
package com.syrizo.scrm.sms.service.impl;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum SmsTemplateUseScopeEnum implements EnumService {
    USER(1,"员工"),
    DEPT(2,"部门");

    private final int value;
    private final String name;
    /**
     * The static block below fills this from values(), keyed by each constant's value; afterwards
     * it is only read.
     */
    private final static Map<Integer, SmsTemplateUseScopeEnum> CACHE = new HashMap<>();
    static {
        for (SmsTemplateUseScopeEnum item : SmsTemplateUseScopeEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    SmsTemplateUseScopeEnum(int value, String name) {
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

    /**
     * Returns null for a code with no constant, such as 3, and for a null argument.
     */
    public static SmsTemplateUseScopeEnum get(Integer value) {
        return CACHE.get(value);
    }
}
