/*
 * Defines the call interface kinds, each with a numeric value, a short string name and a Chinese
 * description. It offers two lookups: by value through a map built once at class load, and by name
 * through a linear scan.
 */
package com.syrizo.scrm.call.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

/**
 * 调用接口类型
 *
 */
public enum ApiTypeEnum implements EnumService {
    LOCAL(0, "local", "双呼回显"),
    AT_TABLE(1, "exten", "坐席"),
    LOCAL_WEB(2, "local_web", "容联直连"),
    SIP(3, "sip", "网络电话"),
    VOICE(4, "voice", "语音外呼");

    private int value;
    private String name;
    private String desc;

    ApiTypeEnum(int value, String name, String desc) {
        this.value = value;
        this.name = name;
        this.desc = desc;
    }

    public int getValue() {
        return this.value;
    }

    public String getName() {
        return this.name;
    }

    public String getDesc() {
        return this.desc;
    }

    /**
     * Maps each constant's value to its constant. The static block fills it once, so get is a
     * single hash lookup.
     */
    private static final Map<Integer, ApiTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (ApiTypeEnum t : ApiTypeEnum.values()) {
            cache.put(t.getValue(), t);
        }
    }

    public static ApiTypeEnum get(Integer value) {
        return cache.get(value);
    }

    /**
     * Scans the constants for an exact, case-sensitive name match. For example "sip" gives 3,
     * while an unknown name or null gives 0, which is also LOCAL's value.
     */
    public static int ofValue(String name) {
        for (ApiTypeEnum value : values()) {
            if (value.getName().equals(name)) {
                return value.value;

            }

        }
        return 0;
    }
}
