/*
 * Maps coupon kinds to numeric codes and Chinese labels and indexes them by code in a static map
 * filled at class load, which backs the existence and label lookups.
 */
package com.syrizo.scrm.shop.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum WxShopCouponType {

    PRODUCT_CONDITION_DISCOUNT(1,"商品条件折扣券"),
    PRODUCT_FULL_DISCOUNT(2,"商品满减券"), // 指定商品满减
    PRODUCT_FLAT_DISCOUNT(3,"商品统一折扣券"), // 指定商品打一个折扣，所有商品都打这个力度的折扣
    PRODUCT_DIRECT_DISCOUNT(4,"商品直减券"),  // 指定商品直减金额

    /**
     * Store-wide kinds reuse the product kinds' numbering plus 100, so 2 (product full discount)
     * pairs with 102 (store full discount).
     */
    STORE_CONDITION_DISCOUNT(101,"店铺条件折扣券"),
    STORE_FULL_DISCOUNT(102,"店铺满减券"), // 店铺满减
    STORE_FLAT_DISCOUNT(103,"店铺统一折扣券"),  // 店铺所有商品都打这个力度的折扣
    STORE_DIRECT_DISCOUNT(104,"店铺直减券");  // 店铺直减金额


    private Integer type;

    private String desc;

    private static Map<Integer,WxShopCouponType> map = Maps.newHashMap();

    static {
        for(WxShopCouponType type : WxShopCouponType.values()) {
            map.put(type.type,type);
        }
    }

    WxShopCouponType(Integer type, String desc){
        this.type = type ;
        this.desc = desc ;
    }

    public static boolean isExistByType(int type){
        return map.containsKey(type);
    }

    public static String getDescByType(int type){
        // Returns null, not an empty string, for a code outside both ranges, such as 5.
        return (map.containsKey(type) ? map.get(type).getDesc() : null);
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
