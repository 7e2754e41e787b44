/*
 * Maps integer score status codes to constants, with a lookup table filled once from all constants
 * when the class loads.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum ScoreStatusEnum implements EnumService {
    UNDER_EXAM(0, "正在考试中"),
    SUCCESS_HANDLE(1, "正常交卷"),
    OVERTIME_HANDLE(2, "超时自动交卷"),
    FORCE_HANDLE(3, "被管理员强制交卷"),
    SYSTEM_HANDLE(4, "系统执行交卷"),
    ;
    private final Integer value;
    private final String desc;

    /**
     * Keys are the codes, so getType finds a constant without scanning values().
     */
    private static final Map<Integer, ScoreStatusEnum> MAP = new HashMap<>();

    static {
        for (ScoreStatusEnum type : ScoreStatusEnum.values()) {
            MAP.put(type.value, type);
        }
    }

    @Override
    public int getValue() {
        // Unboxes the Integer field; every constant passes a literal, so this cannot throw.
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    ScoreStatusEnum(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public static ScoreStatusEnum getType(Integer type) {
        // Returns null for an unmapped code such as 5, or for null.
        return MAP.get(type);
    }
}
