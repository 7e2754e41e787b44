/*
 * Id document types with their numeric codes; a static map built once from values() lets
 * isExistByType check a code without scanning the constants.
 */
package com.syrizo.scrm.shop.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 证件类型
 */
public enum IdCardType {
    MAINLAND_ID_CARD(1, "中国大陆居民身份证"),
    OVERSEA_PASSPORT(2, "其他国家或地区居民护照"),
    HONGKONG_PASSPORT(3, "中国香港居民来往内地通行证"),
    MACAO_PASSPORT(4, "中国澳门居民来往内地通行证"),
    TAIWAN_PASSPORT(5, "中国台湾居民来往大陆通行证");

    private final Integer type;
    private final String desc;

    private static final Map<Integer, IdCardType> MAP = new HashMap<>();

    static {
        for (IdCardType e : values()) {
            MAP.put(e.type, e);
        }
    }

    IdCardType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Null-tolerant check: null returns false without a lookup, and so does any code outside 1 to
     * 5.
     */
    public static boolean isExistByType(Integer type) {
        return type != null && MAP.containsKey(type);
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
