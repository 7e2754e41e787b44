/*
 * Two channel constants with codes 1 and 2 that implement EnumService. A static block runs after
 * the constants are built, so values() is complete when it fills the map that get reads.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum BizChannel implements EnumService {

    /**
     * 主页扫码安装
     */
    HOME_PAGE(1, "主页扫码安装"),

    APP_STORE(2, "企业微信应用市场");

    private final int id;
    private final String desc;

    private static final Map<Integer, BizChannel> cache;

    static {
        cache = new HashMap(3);
        for (BizChannel item : BizChannel.values()) {
            cache.put(item.getValue(), item);
        }
    }

    BizChannel(int id, String desc) {
        this.id = id;
        this.desc = desc;

    }

    public int getValue() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns null for any code other than 1 or 2, so callers must check the result before using
     * it.
     */
    public static BizChannel get(int status) {
        return cache.get(status);
    }
}
