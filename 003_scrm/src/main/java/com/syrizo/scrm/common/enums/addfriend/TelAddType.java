/*
 * Lists the six sources a phone number can come from when adding friends, codes 1 to 6. A stored
 * code resolves back to its constant through a map filled once in the static block.
 */
package com.syrizo.scrm.common.enums.addfriend;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

/**
 * 电话号码加好友的来源类型
 **/
public enum TelAddType implements EnumService {
    MANUAL(1, "手动"),
    EXCEL(2, "excel导入"),
    CLOUD_ORDER(3, "云订单"),
    VIP_CHAT_ROOM(4, "加群好友"),
    LEADS(5, "crm-线索加微信"),
    ONE_CLICK(6, "一键加好友");

    private final int type;
    private final String name;

    TelAddType(int type, String name) {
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

    private static final Map<Integer, TelAddType> CACHE = new HashMap<>(5);

    static {
        for (TelAddType item : values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * Codes outside 1 to 6, such as 0, return null, so the caller decides how to handle an unknown
     * source.
     */
    public static TelAddType get(int status) {
        return CACHE.get(status);
    }

}
