/*
 * The two ways a customer watches a meeting, each with an int code and a label exposed through the
 * EnumService getters. There is no reverse lookup by code here.
 */
package com.syrizo.scrm.common.enums;

/**
 * 客户观看会议的方式：直播或回放
 */
public enum MeetingWatchType implements EnumService {
    LIVE(1, "直播"),
    PLAY_BACK(2, "回放");

    private final int value;
    private final String desc;

    MeetingWatchType(int value, String desc) {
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
}
