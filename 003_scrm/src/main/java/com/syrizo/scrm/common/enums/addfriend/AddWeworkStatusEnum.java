/*
 * Maps integer add-status codes 0, 1 and 2 to enum constants through a static map filled once at
 * class load.
 */
package com.syrizo.scrm.common.enums.addfriend;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

/**
 * 企微添加状态
 */
public enum  AddWeworkStatusEnum implements EnumService {

    NOT_ADD(0, "未添加"),
    ADD(1, "已添加"),
    DEL(2, "已流失"),
    ;

    private Integer value;

    private String desc;

    private static final Map<Integer, AddWeworkStatusEnum> cache;

    static {
        cache = new HashMap<>();
        for (AddWeworkStatusEnum item : AddWeworkStatusEnum.values()) {
            // Each code is unique here, so no constant overwrites another.
            cache.put(item.getValue(), item);
        }
    }

    AddWeworkStatusEnum(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc(){
        return desc;
    }

    public static AddWeworkStatusEnum get(int value) {
        // The int is boxed to match the Integer keys, and any code other than 0, 1 or 2 returns
        // null.
        return cache.get(value);
    }
}
