/*
 * Defines the two kinds of add-friend task under codes 0 and 1, exposing code and label through
 * the EnumService methods. A static block indexes every constant by its code, so get can turn a
 * stored integer back into a constant.
 */
package com.syrizo.scrm.common.enums.addfriend;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

/**
 * 加好友的任务种类
 **/
public enum AddFriendsTaskType implements EnumService {
    /**
     *  普通添加
     */
    NORMAL_ADD(0, "普通添加"),
    /**
     * 增强版添加
     */
    ENHANCE_ADD(1, "增强版添加")
    ;


    private final int type;
    private final String name;

    AddFriendsTaskType(int type, String name) {
        this.type =  type;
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

    private static final Map<Integer, AddFriendsTaskType> CACHE = new HashMap<>(5);

    static {
        for (AddFriendsTaskType item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * An unknown code such as 2 gives null rather than an exception.
     */
    public static AddFriendsTaskType get(int status) {
        return CACHE.get(status);
    }


}
