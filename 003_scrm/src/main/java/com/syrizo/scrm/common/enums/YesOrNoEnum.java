/*
 * Maps the flag codes 0 and 1 to no and yes with labels, and resolves a code back through a map
 * built at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum YesOrNoEnum implements EnumService{

    NO(0,"否"),
    YES(1,"是");


    private final Integer value;
    private final String desc;

    YesOrNoEnum(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * The boxed field is unboxed here; it is set only from the literals 0 and 1, so it is never
     * null.
     */
    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    private final static Map<Integer, YesOrNoEnum> CACHE = new HashMap<>();
    static {
        for (YesOrNoEnum item : YesOrNoEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }
    public static YesOrNoEnum get(int value) {
        return CACHE.get(value);
    }
}
