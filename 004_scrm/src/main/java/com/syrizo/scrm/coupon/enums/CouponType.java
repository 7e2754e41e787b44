/*
 * Enumerates coupon kinds by numeric code. A static code-to-constant map supports existence checks
 * and description lookups.
 */
package com.syrizo.scrm.coupon.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum CouponType {
    PRODUCT_CONDITION_DISCOUNT(1, "商品条件折扣券"),
    PRODUCT_FULL_DISCOUNT(2, "商品满减券"),
    PRODUCT_FLAT_DISCOUNT(3, "商品统一折扣券"),
    PRODUCT_DIRECT_DISCOUNT(4, "商品直减券"),

    /**
     * Store-level kinds use codes 101–104, which are the product kinds 1–4 plus 100; for example,
     * full discount 2 becomes 102.
     */
    STORE_CONDITION_DISCOUNT(101, "店铺条件折扣券"),
    STORE_FULL_DISCOUNT(102, "店铺满减券"),
    STORE_FLAT_DISCOUNT(103, "店铺统一折扣券"),
    STORE_DIRECT_DISCOUNT(104, "店铺直减券"),
    ;

    private Integer type;
    private String desc;
    private static Map<Integer, CouponType> map = Maps.newHashMap();

    static{
        for(CouponType type : CouponType.values()){
            map.put(type.type, type);
        }
    }


    CouponType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public static boolean isExistByType(int type) {
        return map.containsKey(type);
    }

    /**
     * Returns null for codes not in the map, such as 5 or 100.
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
