/*
 * Enumerates coupon promotion channels, each with a numeric code, a Chinese description and an
 * English name. Two static maps, filled once when the class loads, let callers look a channel up
 * by code or by English name.
 */
package com.syrizo.scrm.coupon.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Description:推广渠道
 */
public enum CouponPromoteType {
    PROMOTE_TYPE_SHOP(1, "店铺内推广", "PROMOTE_TYPE_SHOP"),
    PROMOTE_TYPE_CUSTOMIZE(2, "自定义推广渠道", "PROMOTE_TYPE_CUSTOMIZE"),
    PROMOTE_TYPE_TARGET(3, "定向优惠", "PROMOTE_TYPE_TARGET"),
    ;

    private Integer type;
    private String desc;
    private String enDesc;
    /**
     * The static block fills both maps after every constant has been constructed, so the lookups
     * below see all three channels.
     */
    private static Map<Integer, CouponPromoteType> map = Maps.newHashMap();
    private static Map<String, CouponPromoteType> enMap = Maps.newHashMap();

    static{
        for(CouponPromoteType type : CouponPromoteType.values()){
            map.put(type.type, type);
            enMap.put(type.enDesc, type);
        }
    }

    CouponPromoteType(Integer type, String desc, String enDesc){
        this.type = type;
        this.desc = desc;
        this.enDesc = enDesc;
    }

    /**
     * Codes outside 1–3 return false.
     */
    public static boolean isExistByType(int type) {
        return map.containsKey(type);
    }

    public static String getDescByType(int type) {
        return map.containsKey(type) ? map.get(type).getDesc() : null;
    }

    /**
     * Returns -1 rather than null when the English name is unknown; a null name also yields -1.
     */
    public static Integer getTypeByEnDesc(String enDesc) {
        return enMap.containsKey(enDesc) ? enMap.get(enDesc).getType() : -1;
    }

    /**
     * Unknown codes yield null.
     */
    public static String getEnDescByType(int type) {
        return map.containsKey(type) ? map.get(type).getEnDesc() : null;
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
