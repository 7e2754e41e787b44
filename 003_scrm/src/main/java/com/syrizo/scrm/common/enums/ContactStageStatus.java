/*
 * Three follow-up states for a contact, with codes 0 to 2, that implement EnumService. getValue
 * gives the code and getDesc gives the name. get resolves a code through a HashMap that a static
 * initializer fills from values().
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户跟进状态
 *
 **/
public enum ContactStageStatus implements EnumService {

    /**
     * 未跟进
     */
    UN_FLOWING(0, "未跟进"),

    /**
     * 跟进中
     */
    FLOWING(1, "跟进中"),

    /**
     * 跟进结束
     */
    END(2, "跟进结束");

    private final int id;
    private final String name;

    private static final Map<Integer, ContactStageStatus> cache;
    static {
        cache = new HashMap(3);
        for (ContactStageStatus item : ContactStageStatus.values()) {
            cache.put(item.getValue(), item);
        }
    }

    ContactStageStatus(int id, String name) {
        this.id = id;
        this.name = name;

    }

    public int getValue() {
        return id;
    }

    public String getDesc() {
        return name;
    }

    /**
     * Code 0 returns UN_FLOWING rather than null, so an unset zero still maps to a real state;
     * negative codes or codes above 2 give null.
     */
    public static ContactStageStatus get(int status) {
        return cache.get(status);
    }
}
