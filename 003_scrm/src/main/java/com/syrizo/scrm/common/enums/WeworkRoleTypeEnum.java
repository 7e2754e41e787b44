/*
 * Codes member roles 1 to 3 with labels and resolves a code to its role through a map filled once
 * when the class loads.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 企微员工角色
 *
 */
public enum WeworkRoleTypeEnum implements EnumService {

    NORMAL(1,"普通员工"),
    ADMIN(2,"超级管理员"),
    PERSON_IN_CHARGE(3, "负责人");


    private final int id;
    private final String desc;

    WeworkRoleTypeEnum(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return id;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    private final static Map<Integer, WeworkRoleTypeEnum> CACHE = new HashMap<>(3);
    static {
        for (WeworkRoleTypeEnum item : WeworkRoleTypeEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for codes outside 1 to 3; the codes differ from SystemRoleType, where 1 is the
     * admin role and here 2 is.
     */
    public static WeworkRoleTypeEnum get(int id) {
        return CACHE.get(id);
    }
}
