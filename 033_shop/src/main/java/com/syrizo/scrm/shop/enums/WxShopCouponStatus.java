/*
 * Maps coupon states to numeric codes and Chinese labels, indexing the constants by code in a
 * static map filled when the enum loads.
 */
package com.syrizo.scrm.shop.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum WxShopCouponStatus {

    NOT_EFFECT_EDITING(1,"未生效，编辑中"),
    EFFECTIVE(2,"生效"),
    EXPIRED(3,"已过期"),
    INVALIDATED(4,"已作废"),
    DELETED(5,"删除"),
    /**
     * Code 200 stands apart from the 1–5 sequence and covers expired and voided coupons as one
     * value.
     */
    EXPIRED_OR_VOIDED(200, "过期 or 作废的券");


    private Integer status;

    private String desc;

    private static Map<Integer,WxShopCouponStatus> map = Maps.newHashMap();

    static {
        for(WxShopCouponStatus wxShopOrderStatus : WxShopCouponStatus.values()) {
            map.put(wxShopOrderStatus.status,wxShopOrderStatus);
        }
    }

    WxShopCouponStatus(Integer status, String desc){
        this.status = status ;
        this.desc = desc ;
    }

    public static boolean isExistByStatus(int status){
        return map.containsKey(status);
    }

    public static String getDescByStatus(int status){
        // Unlike the sibling enums, an unknown code yields an empty string rather than null; for
        // example, getDescByStatus(6) returns "".
        return (map.containsKey(status) ? map.get(status).getDesc() : "");
    }

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }


}
