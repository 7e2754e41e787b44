/*
 * Identifies three kinds of parameter encryption, for meetings, order details and meeting
 * playback, coded 1 to 3; get resolves a code via a map presized to the constant count.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ParamEncryTypeEnum implements EnumService {
    MEETING_TYPE(1, "直播加密"),
    ORDER_TYPE(2, "订单详情加密"),
    MEETING_PAYBACK_TYPE(3, "直播回放加密");
    private final int id;

    private final String desc;

    ParamEncryTypeEnum(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    private final static Map<Integer, ParamEncryTypeEnum> CACHE = new HashMap<>(ParamEncryTypeEnum.values().length);

    static {
        // getValue reads the id field, so the map is keyed by 1, 2 and 3.
        for (ParamEncryTypeEnum each : ParamEncryTypeEnum.values()) {
            CACHE.put(each.getValue(), each);
        }
    }

    public static ParamEncryTypeEnum get(int status) {
        return CACHE.get(status);
    }

    @Override
    public int getValue() {
        return id;
    }

    @Override
    public String getDesc() {
        return desc;
    }
}
