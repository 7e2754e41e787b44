/*
 * Placeholders for each stage's remaining prize count in a friend-fission welcome text, with a
 * shared map from stage number to placeholder.
 */
package com.syrizo.scrm.common.enums;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 好友裂变欢迎语中各阶奖品剩余数量的占位符，按阶梯编号取
 */
public enum FriendFissionRestBonus {
    STAGE_1(1, "${restBonus1}"),
    STAGE_2(2, "${restBonus2}"),
    STAGE_3(3, "${restBonus3}");

    private final int stage;
    private final String placeholder;

    FriendFissionRestBonus(int stage, String placeholder) {
        this.stage = stage;
        this.placeholder = placeholder;
    }

    public int getStage() {
        return stage;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * Built once in the static block in declaration order, stages 1 to 3, and wrapped as
     * unmodifiable so no caller can change the shared map.
     */
    private static final Map<Integer, String> cache;

    static {
        Map<Integer, String> map = new LinkedHashMap<>();
        for (FriendFissionRestBonus item : values()) {
            map.put(item.stage, item.placeholder);
        }
        cache = Collections.unmodifiableMap(map);
    }

    /** Stage number to its placeholder. */
    public static Map<Integer, String> getCache() {
        // Returns the same read-only map on every call; put throws UnsupportedOperationException,
        // and get(4) returns null.
        return cache;
    }
}
