/*
 * Defines the two kinds of voice material, text and voice, with numeric codes and labels. A map
 * built once at class load resolves a code back to its constant.
 */
package com.syrizo.scrm.common.enums.voicecall;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum VoiceMaterialTypeEnum implements EnumService {

    TEXT(1, "文本"),
    VOICE(2, "语音");

    private final int value;
    private final String name;
    /**
     * The map is declared before the static block, so it exists when the block fills it. The enum
     * constants are built earlier still, so values() is complete there.
     */
    private static final Map<Integer, VoiceMaterialTypeEnum> CACHE = new HashMap<>();
    static {
        for (VoiceMaterialTypeEnum item : VoiceMaterialTypeEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }
    VoiceMaterialTypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return name;
    }

    /**
     * An unknown or null code gives null rather than an exception, so callers must check the
     * result.
     */
    public static VoiceMaterialTypeEnum get(Integer value) {
        return CACHE.get(value);
    }
}
