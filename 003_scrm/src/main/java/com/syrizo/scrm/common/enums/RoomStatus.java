/*
 * Gives two room states, normal coded 1 and disbanded coded 2; get resolves a stored code through
 * a map filled once at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum RoomStatus implements EnumService {
    NORMAL(1,"正常"),
    BREAK_UP(2, "解散");

    private final int value;
    private final String desc;

    RoomStatus(int value, String desc) {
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

    private final static Map<Integer, RoomStatus> cache = new HashMap<>(RoomStatus.values().length);

    static {
        for (RoomStatus each : RoomStatus.values()) {
            cache.put(each.getValue(), each);
        }
    }

    /**
     * get(0) and any other unlisted code return null.
     */
    public static RoomStatus get(int status) {
        return cache.get(status);
    }
}
