/*
 * Maps the integer codes of two meeting push modes to enum constants and back; get looks a code up
 * in a map that is filled once when the class loads.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum MeetingPushType implements EnumService{
    NORMAL_MEETING(0,"常规直播"),
    LIVE_MEETING(1,"推流直播");

    private final int value;
    private final String desc;

    MeetingPushType(int value, String desc) {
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

    private final static Map<Integer, MeetingPushType> CACHE = new HashMap<>();

    static {
        for (MeetingPushType each : values()) {
            CACHE.put(each.getValue(), each);
        }
    }


    /**
     * Returns null for any code other than 0 or 1, so callers must check before use.
     */
    public static MeetingPushType get(int value) {
        return CACHE.get(value);
    }

}
