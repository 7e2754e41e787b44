/*
 * Lists the four task kinds a template node can carry, coded 1 to 4, and maps a stored code back
 * to its constant.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum SopTemplateTaskTypeEnum implements EnumService {
    /**
     * 节点任务类型
     */
    WEWORK_GROUP_SEND(1, "企微群发"),
    MANUAL_CALL(2, "人工外呼"),
    SMS(3, "短信"),
    BATCH_ADD_FRIEND(4, "批量加好友");


    private final int type;
    private final String desc;

    SopTemplateTaskTypeEnum(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return type;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    /**
     * Filled from values() in the static block below; the enum constants are created before this
     * field, so the loop sees all four.
     */
    private final static Map<Integer, SopTemplateTaskTypeEnum> CACHE = new HashMap<>(4);
    static {
        for (SopTemplateTaskTypeEnum item : SopTemplateTaskTypeEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }
    /**
     * Returns null for codes outside 1 to 4.
     */
    public static SopTemplateTaskTypeEnum get(int type) {
        return CACHE.get(type);
    }
}
