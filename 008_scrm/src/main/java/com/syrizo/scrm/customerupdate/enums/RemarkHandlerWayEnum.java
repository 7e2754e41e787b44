/*
 * Lists how a customer's remark is set during an update: replaced outright (1), nickname before
 * remark name (2), or remark name before nickname (3). A table built at class load maps a stored
 * code back to its constant.
 */
package com.syrizo.scrm.customerupdate.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户更新备注处理方式
 */
public enum RemarkHandlerWayEnum implements EnumService {

    /**
     * 替换备注
     */
    REPLACE(1,"替换"),

    /**
     * 昵称+备注名
     */
    PREFIX_REMARK(2,"昵称+备注名"),

    POST_REMARK(3,"备注名+昵称");
    ;
    private final int id;
    private final String desc;


    RemarkHandlerWayEnum(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return this.id;
    }

    @Override
    public String getDesc(){
        return this.desc;
    }

    private static final Map<Integer, RemarkHandlerWayEnum> CACHE = new HashMap<Integer, RemarkHandlerWayEnum>();

    static {
        for (RemarkHandlerWayEnum item : RemarkHandlerWayEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for codes other than 1 to 3.
     */
    public static RemarkHandlerWayEnum get(int id) {
        return CACHE.get(id);
    }
}
