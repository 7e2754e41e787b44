/*
 * Lists department and member change messages with codes 1 to 5. The static block fills cache from
 * values() once, after the constants exist, and get maps a code back to its constant.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum DeptModMsgType implements EnumService {

    CREATE_DEPT(1, "新增部门"),
    DELETE_DEPT(2, "删除部门"),
    CREATE_USER(3, "新增成员"),
    UPDATE_USER(4, "更新成员"),
    DELETE_USER(5, "删除成员");

    private final int id;
    private final String name;

    DeptModMsgType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getValue() {
        return id;
    }

    @Override
    public String getDesc() {
        return name;
    }

    private static final Map<Integer, DeptModMsgType> cache = new HashMap<>();

    static {
        for(DeptModMsgType item : DeptModMsgType.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Returns null when no constant has the code, for example get(6).
     */
    public static DeptModMsgType get(int status) {
        return cache.get(status);
    }

}
