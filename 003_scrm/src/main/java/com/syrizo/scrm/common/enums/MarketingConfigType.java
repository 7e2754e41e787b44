/*
 * Names the marketing configuration items, codes 1 to 9, from auto remark through friend fission
 * settings. The get method resolves a stored code through CACHE.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum  MarketingConfigType {
    AUTO_REMARK(1, "自动备注"),
    FRIEND_WELCOME(2, "好友欢迎语"),
    SPREAD_REPLY(3, "好友裂变推广话术"),
    SUCCESS_INVITE_REPLY(4, "成功推广话术"),
    REPEAT_INVITE_REPLY(5, "重复助力话术"),
    FINISH_REPLY(6, "活动结束话术"),
    LIMIT_NEW_CUSTOMER_REPLY(7, "新好友才能助力回复话术"),
    FISSION_BILL_BOARD(8, "海报配置"),
    FISSION_SWITCH(9, "好友裂变配置")
    ;

    private final int value;
    private final String desc;

    /**
     * Declared after the constants, so the static block below can iterate values(). Because put
     * keeps only the last constant for a repeated code, each code must stay unique.
     */
    private static final Map<Integer, MarketingConfigType> CACHE = new HashMap<>();

    static {
        for (MarketingConfigType item : MarketingConfigType.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public static MarketingConfigType get(int status) {
        return CACHE.get(status);
    }

    MarketingConfigType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
