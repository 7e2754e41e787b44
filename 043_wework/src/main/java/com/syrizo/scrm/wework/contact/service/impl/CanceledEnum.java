/*
 * Defines two constants with codes 0 and 1, each with a display label, and looks a code up through
 * a map filled once when the enum loads.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum  CanceledEnum implements EnumService {

    START(0, "未取消"),
    SUCCESS(1, "用户取消");

    private int value;

    private String name;

    private static final Map<Integer, CanceledEnum> cache;

    static {
        cache = new HashMap<>();
        for (CanceledEnum item : CanceledEnum.values()) {
            cache.put(item.getValue(),item);
        }
    }

    CanceledEnum(int value, String name){
        this.value=value;
        this.name=name;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return name;
    }

    public static  CanceledEnum get(Integer value){

        // Returns null for a null argument or for any code other than 0 or 1.
        return cache.get(value);
    }
}
