/*
 * Lists coupon lifecycle states by numeric code. A code-to-constant map built once at class load
 * backs the existence and description lookups.
 */
package com.syrizo.scrm.coupon.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum CouponStatus {
    NOT_EFFECT_EDITING(1, "未生效，编辑中"),
    EFFECTIVE(2, "生效"),
    EXPIRED(3, "已过期"),
    INVALIDATED(4, "已作废"),
    DELETED(5, "删除"),

    /**
     * Code 200 stands apart from the 1–5 lifecycle codes but is registered in the lookup map like
     * the rest.
     */
    EXPIRED_OR_VOIDED(200, "过期 or 作废的券"),
    ;

    private Integer status;
    private String desc;
    private static Map<Integer, CouponStatus> map = Maps.newHashMap();

    static {
        for(CouponStatus couponStatus : CouponStatus.values()){
            map.put(couponStatus.status, couponStatus);
        }
    }


    CouponStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public static boolean isExistByStatus(int status) {
        return map.containsKey(status);
    }

    /**
     * Unlike the other enums' lookups, an unknown code here yields an empty string, not null.
     */
    public static String getDescByStatus(int status) {
        return map.containsKey(status) ? map.get(status).getDesc() : "";
    }


    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

}
