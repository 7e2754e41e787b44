/*
 * Lists after-sale order states, codes 1 to 13, each with a Chinese label and an English key equal
 * to the constant's name. Lookups go through two maps built once when the class loads, one keyed
 * by the integer code and one by the English key. Lookups for unknown input return null or false
 * rather than throwing.
 */
package com.syrizo.scrm.shop.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信小商店售后单状态
 */
public enum WxShopAfterSaleStatus {
    USER_CANCELD(1, "用户取消申请", "USER_CANCELD"),
    MERCHANT_PROCESSING(2, "商家受理中", "MERCHANT_PROCESSING"),
    MERCHANT_REJECT_REFUND(3, "商家拒绝退款", "MERCHANT_REJECT_REFUND"),
    MERCHANT_REJECT_RETURN(4, "商家拒绝退货退款", "MERCHANT_REJECT_RETURN"),
    USER_WAIT_RETURN(5, "待买家退货", "USER_WAIT_RETURN"),
    RETURN_CLOSED(6, "退货退款关闭", "RETURN_CLOSED"),
    MERCHANT_WAIT_RECEIPT(7, "待商家收货", "MERCHANT_WAIT_RECEIPT"),
    MERCHANT_OVERDUE_REFUND(8, "商家逾期未退款", "MERCHANT_OVERDUE_REFUND"),
    MERCHANT_REFUND_SUCCESS(9, "退款完成", "MERCHANT_REFUND_SUCCESS"),
    MERCHANT_RETURN_SUCCESS(10, "退货退款完成", "MERCHANT_RETURN_SUCCESS"),
    PLATFORM_REFUNDING(11, "平台退款中", "PLATFORM_REFUNDING"),
    PLATFORM_REFUND_FAIL(12, "平台退款失败", "PLATFORM_REFUND_FAIL"),
    USER_WAIT_CONFIRM(13, "待用户确认", "USER_WAIT_CONFIRM");

    private final Integer status;
    private final String desc;
    private final String enDesc;

    /**
     * One entry per constant; codes 1 to 13 and the English keys are all distinct, so each map
     * holds thirteen entries.
     */
    private static final Map<Integer, WxShopAfterSaleStatus> MAP = new HashMap<>();
    private static final Map<String, WxShopAfterSaleStatus> EN_MAP = new HashMap<>();

    static {
        for (WxShopAfterSaleStatus e : values()) {
            MAP.put(e.status, e);
            EN_MAP.put(e.enDesc, e);
        }
    }

    WxShopAfterSaleStatus(Integer status, String desc, String enDesc) {
        this.status = status;
        this.desc = desc;
        this.enDesc = enDesc;
    }

    public static boolean isExistByStatus(Integer status) {
        return status != null && MAP.containsKey(status);
    }

    /**
     * Resolves the code through MAP and returns the Chinese label; 9 gives the label of
     * MERCHANT_REFUND_SUCCESS, and null or 14 gives null.
     */
    public static String getDescByStatus(Integer status) {
        WxShopAfterSaleStatus e = MAP.get(status);
        return e == null ? null : e.desc;
    }

    /**
     * The English key is the constant's name, so "RETURN_CLOSED" returns RETURN_CLOSED; an unknown
     * or null key gives null where valueOf would throw.
     */
    public static WxShopAfterSaleStatus getByEnDesc(String enDesc) {
        return EN_MAP.get(enDesc);
    }

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    public String getEnDesc() {
        return enDesc;
    }
}
