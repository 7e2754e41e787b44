/*
 * Lists after-sale reasons, each with an integer code, a Chinese label and an English key equal to
 * the constant's name. Two static maps resolve a reason either from its code or from its English
 * key.
 */
package com.syrizo.scrm.shop.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信小商店售后原因
 */
public enum WxShopAfterSaleReason {
    INCORRECT_SELECTION(1, "拍错/多拍", "INCORRECT_SELECTION"),
    NO_LONGER_NEED(2, "不想要了", "NO_LONGER_NEED"),
    NO_STOCK(3, "缺货", "NO_STOCK"),
    DELIVERY_FAIL(4, "快递问题", "DELIVERY_FAIL"),
    LATE_DISPATCH(5, "发货慢", "LATE_DISPATCH"),
    INCORRECT_ITEM(6, "商品与描述不符", "INCORRECT_ITEM"),
    DAMAGED_ITEM(7, "商品破损", "DAMAGED_ITEM"),
    NOT_RECEIVE(8, "未收到货", "NOT_RECEIVE"),
    UNKNOWN(9, "其他", "UNKNOWN");

    private final Integer type;
    private final String desc;
    private final String enDesc;

    /**
     * Both maps are filled together in the static block, one entry per constant under its code and
     * under its English key.
     */
    private static final Map<Integer, WxShopAfterSaleReason> MAP = new HashMap<>();
    private static final Map<String, WxShopAfterSaleReason> EN_MAP = new HashMap<>();

    static {
        for (WxShopAfterSaleReason e : values()) {
            MAP.put(e.type, e);
            EN_MAP.put(e.enDesc, e);
        }
    }

    WxShopAfterSaleReason(Integer type, String desc, String enDesc) {
        this.type = type;
        this.desc = desc;
        this.enDesc = enDesc;
    }

    public static boolean isExistByType(Integer type) {
        return type != null && MAP.containsKey(type);
    }

    /**
     * Returns only the Chinese label: 5 gives the label of LATE_DISPATCH, while null or an
     * unlisted code such as 10 gives null.
     */
    public static String getReasonByType(Integer type) {
        WxShopAfterSaleReason e = MAP.get(type);
        return e == null ? null : e.desc;
    }

    /**
     * Because each English key equals the constant's name, this resolves like valueOf but returns
     * null for an unknown or null key instead of throwing.
     */
    public static WxShopAfterSaleReason getByEnReason(String enDesc) {
        return EN_MAP.get(enDesc);
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public String getEnDesc() {
        return enDesc;
    }
}
