/*
 * Names six operation log kinds coded 1 to 6, exposes code and label through the EnumService
 * getters, and maps codes back to constants with get.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum OperateLogTypeEnum implements EnumService {
    LOGIN(1, "登录"),
    LOGOUT(2, "退出"),
    ADD(3, "添加"),
    EDIT(4, "修改"),
    DELETE(5, "删除"),
    EXPORT(6, "导出");

    private final int id;

    private final String name;


    OperateLogTypeEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The capacity of 2 is only a starting size; the map resizes as the static block adds all six
     * entries.
     */
    private static final Map<Integer, OperateLogTypeEnum> CACHE = new HashMap<>(2);

    static {
        for (OperateLogTypeEnum each : OperateLogTypeEnum.values()) {
            CACHE.put(each.getValue(), each);
        }
    }

    public static OperateLogTypeEnum get(int status) {
        return CACHE.get(status);
    }

    @Override
    public int getValue() {
        return id;
    }

    @Override
    public String getDesc() {
        return name;
    }
}
