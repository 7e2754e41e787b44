/*
 * Maps the stored channel codes 0 and 1 to a marketing and a notice constant, each with a display
 * name. A static map filled once at class load gives the reverse lookup from the stored integer,
 * mirroring the audit status enum.
 */
package com.syrizo.scrm.sms.service.impl;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

/**
 * Descriptions: 短信渠道
 */
public enum SmsChannelEnum implements EnumService {

    /**
     * 营销
     */
    MARKETING(0, "营销"),

    /**
     * 通知
     */
    NOTICE(1, "通知");

    private int value;

    private String name;

    /**
     * Keyed by each constant's integer value, so adding a constant with an existing value would
     * overwrite the earlier entry.
     */
    private static final Map<Integer, SmsChannelEnum> cache;

    static {
        cache = new HashMap<>();
        for (SmsChannelEnum item : SmsChannelEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    SmsChannelEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return name;
    }

    /**
     * Returns null for any code other than 0 or 1, including null.
     */
    public static SmsChannelEnum get(Integer value) {
        return cache.get(value);
    }
}
