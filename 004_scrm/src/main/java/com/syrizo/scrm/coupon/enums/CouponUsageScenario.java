/*
 * Separates normal coupons (code 1) from live-selling coupons (code 2), with a static code map for
 * validity checks and description lookups.
 */
package com.syrizo.scrm.coupon.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum CouponUsageScenario {
    NORMAL(1, "普通优惠券"),
    MEETING(2, "直播带货优惠券"),
    ;

    private Integer type;
    private String desc;
    private static Map<Integer, CouponUsageScenario> map = Maps.newHashMap();

    static {
        // Registers each constant under its code; a repeated code would let the later constant
        // overwrite the earlier one.
        for (CouponUsageScenario type : CouponUsageScenario.values()) {
            map.put(type.type, type);
        }
    }

    CouponUsageScenario(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public static boolean isExistByType(int type) {
        return map.containsKey(type);
    }

    /**
     * Any code other than 1 or 2 gives null.
     */
    public static String getDescByType(int type) {
        return map.containsKey(type) ? map.get(type).getDesc() : null;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

}
