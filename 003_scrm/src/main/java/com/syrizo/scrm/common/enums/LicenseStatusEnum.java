/*
 * Lists account license states, codes 1 to 6, from unbound through assigned downstream. A code
 * maps back to its constant through CACHE, which is filled once from values().
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: 账号许可状态枚举
 **/
public enum LicenseStatusEnum implements EnumService {
    UNBIND(1, "未绑定"),
    BINDING(2, "已绑定且有效"),
    OVERDUE(3, "已过期"),
    TO_TRANSFER(4, "待转移"),
    MERGED(5, "已合并"),
    TO_DOWNSTREAM(6, "已分配给下游");

    private final int value;
    private final String desc;

    LicenseStatusEnum(int value, String desc) {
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

    private static final Map<Integer, LicenseStatusEnum> CACHE = new HashMap<>();

    static {
        for (LicenseStatusEnum item : LicenseStatusEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * The int argument is boxed before the lookup, and a code outside 1 to 6, for example 0,
     * returns null.
     */
    public static LicenseStatusEnum get(int value) {
        return CACHE.get(value);
    }
}
