/*
 * Defines two meeting kinds coded 1 and 2, and a static map that get uses to resolve a stored code
 * to its constant.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum MeetingType implements EnumService {
    EXTERNAL_MEETING(1,"外部培训"),
    INTERNAL_MEETING(2,"内部直播");

    private final int value;
    private final String desc;

    MeetingType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    private final static Map<Integer, MeetingType> CACHE = new HashMap<>();

    static {
        for (MeetingType each : values()) {
            CACHE.put(each.getValue(), each);
        }
    }


    /**
     * No constant has code 0, so get(0) returns null, as does any other unknown code.
     */
    public static MeetingType get(int value) {
        return CACHE.get(value);
    }

}
