/*
 * Lists three tag rules for friend fission, codes 1 to 3, and maps a code back to its constant
 * through a cache filled once from values().
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum FriendFissionTagRule implements EnumService {
    ALL(1, "全部"),
    INVITE_NUM(2, "邀请人数"),
    STAGE(3, "达成阶梯");

    private final int value;
    private final String desc;

    FriendFissionTagRule(int value, String desc) {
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

    private static final Map<Integer, FriendFissionTagRule> cache = new HashMap<>(3);

    static {
        for(FriendFissionTagRule item : FriendFissionTagRule.values()) {
            cache.put(item.getValue(), item);
        }
    }
    /**
     * Returns null for any code other than 1, 2 or 3, so callers must handle a missing rule.
     */
    public static FriendFissionTagRule get(int status) {
        return cache.get(status);
    }
}
