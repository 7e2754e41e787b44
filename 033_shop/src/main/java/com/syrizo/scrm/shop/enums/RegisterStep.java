/*
 * Shop-opening steps numbered 1 to 3, each with a description; MAP is filled from values() in the
 * static block and backs the code check in isExistByType.
 */
package com.syrizo.scrm.shop.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 开店步骤
 */
public enum RegisterStep {
    ONE_REGISTER_SHOP_AND_AUTHORIZE(1, "注册小店并授权"),
    TWO_SUBMIT_PAYMENT_QUALIFICATION_VERIFY_ACCOUNT(2, "提交支付资质、核实账户"),
    THREE_SHOP_BASIC_INFO_PAYMENT_SIGNING(3, "小店基本信息、支付签约");

    private final Integer type;
    private final String desc;

    /**
     * Written only in the static block below.
     */
    private static final Map<Integer, RegisterStep> MAP = new HashMap<>();

    static {
        for (RegisterStep e : values()) {
            MAP.put(e.type, e);
        }
    }

    RegisterStep(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * A step code such as 2 returns true; null, 0 or 4 return false.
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
