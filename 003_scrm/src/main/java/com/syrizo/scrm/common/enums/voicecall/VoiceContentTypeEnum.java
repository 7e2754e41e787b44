/*
 * Defines the three kinds of voice content, text, voice file and voice material, each with a
 * numeric code and a label. A map filled once when the enum loads turns a code back into its
 * constant.
 */
package com.syrizo.scrm.common.enums.voicecall;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

/**
 * 语音内容类型
 */
public enum  VoiceContentTypeEnum implements EnumService {

    TEXT(1, "文本"),
    VOICE_URL(2, "语音文件"),
    VOICE_MATERIAL_ID(3, "语音素材");

    private final int value;
    private final String name;
    private static final Map<Integer, VoiceContentTypeEnum> CACHE = new HashMap<>();
    static {
        // Codes must stay distinct, because a duplicate code would make the later constant
        // overwrite the earlier one in the map.
        for (VoiceContentTypeEnum item : VoiceContentTypeEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }
    VoiceContentTypeEnum(int value, String name) {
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
     * Returns null for an unknown code, and also for null, since HashMap accepts null keys.
     */
    public static VoiceContentTypeEnum get(Integer value) {
        return CACHE.get(value);
    }

}
