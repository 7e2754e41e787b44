/*
 * Gives the two goods sources for dynamic forms, codes 1 and 2, and resolves a stored code to its
 * constant through cache.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Description:动态表单商品来源
 **/
public enum GoodsSourceEnum implements EnumService {
    ONLINE_SCHOOL(1, "示例网校"),

    OTHER(2, "其他来源"),

    ;

    private final int value;
    private final String desc;

    GoodsSourceEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    private static final Map<Integer, GoodsSourceEnum> cache = new HashMap<>(2);

    static {
        for(GoodsSourceEnum item : GoodsSourceEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }
    /**
     * Looks up the boxed code; 0 or any code above 2 returns null rather than falling back to
     * OTHER.
     */
    public static GoodsSourceEnum get(int status) {
        return cache.get(status);
    }
}
