/*
 * Binding states with integer codes, 0 labelled bound and 1 labelled unbound, resolved from a code
 * through a map filled once when the enum loads.
 */
package com.syrizo.scrm.app.center.service.impl;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum  BindEnum  implements EnumService {
    //已激活
    ALREADY_ACTIVE(0, "已绑定"),
    //禁用
    DISABLED(1, "未绑定");
    private int value;
    private String name;


    BindEnum(int value,String name) {
        this.value = value;
        this.name = name;
    }


    /**
     * Returns null for any code other than 0 or 1, including null.
     */
    public static BindEnum get(Integer value) {
        return cache.get(value);
    }

    private static final Map<Integer, BindEnum> cache = new HashMap();

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return name;
    }

    static {
        for (BindEnum item : BindEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    
}
