/*
 * Holds the six states of a takeover detail, coded 0 to 5, and turns a stored code back into its
 * state through a map filled when the class loads.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 接替任务详情的状态
 */
public enum TakeoverStatus implements EnumService {

    FAIL(0, "失败"),
    FINISH(1,"接替完毕"),
    WAIT_TAKEOVER(2,"接替中"),
    REFUSED(3,"客户拒绝"),
    OVER_LIMIT(4,"接替成员客户达到上限"),
    NO_RECORD(5, "无接替记录");

    private final int value;
    private final String desc;

    TakeoverStatus(int value, String desc) {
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
     * The capacity of 2 is only a sizing hint; the map grows as the static block inserts all six
     * entries.
     */
    private final static Map<Integer, TakeoverStatus> CACHE = new HashMap<>(2);
    static {
        for (TakeoverStatus item : TakeoverStatus.values()) {
            CACHE.put(item.getValue(), item);
        }
    }
    /**
     * Code 0 maps to FAIL, not to a missing value; only codes outside 0 to 5 return null.
     */
    public static TakeoverStatus get(int status) {
        return CACHE.get(status);
    }
}
