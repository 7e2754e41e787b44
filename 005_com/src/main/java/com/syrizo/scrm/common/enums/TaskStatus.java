/*
 * Enabled or disabled state of mass-send tasks, including SOP sends. A static map built once from
 * values() resolves an int code to a state.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 群发任务（及 SOP 群发）的启用状态
 */
public enum TaskStatus implements EnumService {
    BANED(0, "已禁用"),
    NORMAL(1, "正常");

    private final int value;
    private final String desc;

    TaskStatus(int value, String desc) {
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
     * The static block below fills this map. The field is declared first, so it exists when that
     * loop runs.
     */
    private final static Map<Integer, TaskStatus> CACHE = new HashMap<>();

    static {
        for (TaskStatus each : values()) {
            CACHE.put(each.getValue(), each);
        }
    }

    /** 未知状态（含 null）返回 null */
    public static TaskStatus getType(Integer value) {
        // For example, getType(0) returns BANED, getType(1) returns NORMAL, and getType(2) or
        // getType(null) returns null.
        return CACHE.get(value);
    }
}
