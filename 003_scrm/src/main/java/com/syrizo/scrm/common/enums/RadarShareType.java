/*
 * Defines three radar share modes coded 0 to 2 and resolves a code to its mode through a map built
 * by streaming values() at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum RadarShareType {
    NOT_LIMIT(0, "无游客限制"),
    ADD_SHARE(1, "按分享人加好友"),
    ADD_WEWORKUSER(2, "按指定成员加好友"),
    ;

    private final int value;
    private final String desc;

    private static final Map<Integer, RadarShareType> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(RadarShareType::getValue, Function.identity()));

    RadarShareType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Despite its name, returns the constant for a code rather than a code; 3 or any other unknown
     * code gives null.
     */
    public static RadarShareType getType(Integer value) {
        return MAP.get(value);
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
