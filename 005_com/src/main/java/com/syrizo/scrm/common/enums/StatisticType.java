/*
 * The two pv/uv statistics modes for a plan, each with an int code. There is no reverse lookup by
 * code here.
 */
package com.syrizo.scrm.common.enums;

/**
 * 计划的 pv/uv 统计方式（marketing_plan.stats_type）：只计 pv/uv，或经网页授权记下每个访客
 */
public enum StatisticType {
    STATISTIC_PV_UV(1, "统计pv/uv"),
    STATISTIC_UV_DETAIL(2, "统计uv详情");

    private final int value;

    private final String desc;

    StatisticType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
