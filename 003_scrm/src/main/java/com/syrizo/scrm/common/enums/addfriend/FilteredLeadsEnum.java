/*
 * Names the two ways to treat a lead already bound to a member who was not selected: skip it (1)
 * or add it as a friend at random (2). Codes resolve back to constants through a map built at
 * class load.
 */
package com.syrizo.scrm.common.enums.addfriend;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum FilteredLeadsEnum implements EnumService {
    /**
     * 未绑定成员不加
     */
    NOT_ADD(1, "被未选中成员绑定，不进行添加好友"),
    /**
     * 未绑定成员随机
     */
    RANDOM_ADD(2, "被未选中成员绑定，随机添加好友"),
    ;

    private final int type;
    private final String name;

    FilteredLeadsEnum(int type, String name) {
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

    private static final Map<Integer, FilteredLeadsEnum> CACHE = new HashMap<>(5);

    static {
        for (FilteredLeadsEnum item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * Yields null for codes outside 1 and 2.
     */
    public static FilteredLeadsEnum get(int status) {
        return CACHE.get(status);
    }

}
