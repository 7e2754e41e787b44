/*
 * Three add statuses with codes 0 to 2 and descriptions. The static block fills a HashMap from
 * values() at class load, and get resolves a code through it.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public enum AddWeworkStatusEnum {

    /**
     * 未添加
     */
    NOT_ADD(0, "未添加"),

    ADD(1, "已添加"),

    DEL(2, "已流失");

    private Integer value;
    private String desc;

    private static final Map<Integer, AddWeworkStatusEnum> cache;
    static {
        cache = new HashMap();
        for (AddWeworkStatusEnum item : AddWeworkStatusEnum.values())
            cache.put(item.getValue(), item);
    }

    AddWeworkStatusEnum(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * The int is boxed to match the Integer keys; any code outside 0 to 2 returns null.
     */
    public static AddWeworkStatusEnum get(int value) {
        return cache.get(value);
    }
}
