/*
 * Chooses whether update tags are added on top of the existing ones (1, overlay) or replace them
 * (2). A map filled once when the class loads turns a stored code back into a constant.
 */
package com.syrizo.scrm.customerupdate.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

/**
 * @description:客户更新标签处理方式
 **/

public enum TagHandlerType implements EnumService {
    /**
     * 叠加
     */
    OVERLAY(1 , "叠加"),
    /**
     * 替换
     */
    REPLACE(2 , "替换");

    private final int id;
    private final String desc;

    TagHandlerType(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    public int getValue() {
        return this.id;
    }

    public String getDesc() {
        return this.desc;
    }

    private static final Map<Integer, TagHandlerType> CACHE = new HashMap<>();

    static {
        for (TagHandlerType item : TagHandlerType.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * Unknown codes such as 0 give null rather than an exception.
     */
    public static TagHandlerType get(int id) {
        return CACHE.get(id);
    }
}
