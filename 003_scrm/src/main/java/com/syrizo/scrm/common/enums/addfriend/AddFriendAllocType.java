/*
 * Maps the integer codes 1 and 2 to the two ways an add-friend task is split across accounts, and
 * back again. A static block fills the lookup map once at class load, so get can resolve a stored
 * code to its constant.
 */
package com.syrizo.scrm.common.enums.addfriend;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

/**
 * 加好友 任务分配账号- 分配类型
 **/
public enum AddFriendAllocType implements EnumService {

    /**
     * 平均分配
     */
    AVERAGE(1, "平均分配"),
    /**
     * 按权重分配
     */
    WEIGHT(2, "按权重分配")

    ;


    private final int type;
    private final String name;

    AddFriendAllocType(int type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public int getValue() {
        return type;
    }

    @Override
    public String getDesc() {
        return name;
    }

    private static final Map<Integer, AddFriendAllocType> CACHE = new HashMap<>(5);

    static {
        for (AddFriendAllocType item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for any code other than 1 or 2, so callers must check the result before use.
     */
    public static AddFriendAllocType get(int status) {
        return CACHE.get(status);
    }
}
