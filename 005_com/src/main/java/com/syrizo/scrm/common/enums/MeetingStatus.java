/*
 * Meeting lifecycle states, each keyed by an int code. A static map is built once from values() so
 * that get() resolves a code with one hash lookup instead of a scan.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 会议状态；新建会议为未开始(0)
 */
public enum MeetingStatus implements EnumService {
    UN_START(0, "未开始"),
    MEETING(1, "进行中"),
    FINISHED(2, "已结束"),
    CANCELED(3, "已取消");

    private final int value;
    private final String desc;

    MeetingStatus(int value, String desc) {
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

    /**
     * The static block below fills this map. The field is declared first, so it already exists
     * when that loop runs.
     */
    private final static Map<Integer, MeetingStatus> CACHE = new HashMap<>();

    static {
        for (MeetingStatus each : values()) {
            CACHE.put(each.getValue(), each);
        }
    }

    /**
     * 未知状态返回null
     */
    public static MeetingStatus get(Integer value) {
        // HashMap accepts a null key on lookup, so get(null) returns null instead of throwing.
        return CACHE.get(value);
    }
}
