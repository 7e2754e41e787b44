/*
 * Labels three kinds of published change payload, covering the archive private key and the quality
 * check words and behaviors, coded 1 to 3; getByType turns a received code back into its kind.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum PublishPayloadType {

    CONVERSATION_MSG_SAVE_PRIVATE_KEY_CHANGE(1, "会话存档私钥更新"),
    QUALITY_CHECK_WORD_CHANGE(2, "质检敏感词更新"),
    QUALITY_CHECK_BEHAVIOR_CHANGE(3, "质检敏感行为更新");

    private final int type;

    private final String desc;

    PublishPayloadType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    private final static Map<Integer, PublishPayloadType> CACHE = new HashMap<>();

    static {
        for (PublishPayloadType each : values()) {
            CACHE.put(each.getType(), each);
        }
    }

    /**
     * Unknown codes return null.
     */
    public static PublishPayloadType getByType(int type) {
        return CACHE.get(type);
    }
}
