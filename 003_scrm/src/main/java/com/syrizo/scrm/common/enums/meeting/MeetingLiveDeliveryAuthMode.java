/*
 * Names the two authorization channels for meeting live delivery, official account (1) and applet
 * (2). A stored code maps back to its constant through a map keyed by value.
 */
package com.syrizo.scrm.common.enums.meeting;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum MeetingLiveDeliveryAuthMode {

    /**
     * 公众号
     */
    OFFICIAL_ACCOUNT(1, "公众号"),

    /**
     * 小程序
     */
    APPLET(2, "小程序");

    private final Integer value;
    private final String desc;

    MeetingLiveDeliveryAuthMode(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    private static final Map<Integer, MeetingLiveDeliveryAuthMode> MAP = Arrays.stream(MeetingLiveDeliveryAuthMode.values())
            .collect(Collectors.toMap(MeetingLiveDeliveryAuthMode::getValue, Function.identity()));

    /**
     * Returns null when the value matches no constant, for example 3, so callers must handle a
     * missing mode.
     */
    public static MeetingLiveDeliveryAuthMode getByMode(Integer value) {
        return MAP.get(value);
    }

}
