/*
 * Maps promotion channel kinds across three forms: a numeric code, a Chinese label and an English
 * key. Two static maps filled at class load let a caller convert between code and key in either
 * direction.
 */
package com.syrizo.scrm.shop.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum WxShopPromoteType {

    PROMOTE_TYPE_SHOP(1, "店铺内推广","PROMOTE_TYPE_SHOP"),
    PROMOTE_TYPE_CUSTOMIZE(2, "自定义推广渠道","PROMOTE_TYPE_CUSTOMIZE"),
    PROMOTE_TYPE_TARGET(3, "定向优惠","PROMOTE_TYPE_TARGET");


    private Integer type;

    private String desc;

    private String enDesc;

    private static Map<Integer,WxShopPromoteType> map = Maps.newHashMap();

    private static Map<String,WxShopPromoteType> enMap = Maps.newHashMap();

    static {
        // Each English key here equals the constant's name, yet lookups go through enMap, so
        // changing a key string changes what getTypeByEnDesc accepts.
        for(WxShopPromoteType wxShopPromoteType : WxShopPromoteType.values()) {
            map.put(wxShopPromoteType.type,wxShopPromoteType);
            enMap.put(wxShopPromoteType.enDesc,wxShopPromoteType);
        }
    }

    WxShopPromoteType(Integer type, String desc, String enDesc){
        this.type = type ;
        this.desc = desc ;
        this.enDesc = enDesc;
    }

    public static boolean isExistByType(int type){
        return map.containsKey(type);
    }

    public static String getDescByType(int type){
        return (map.containsKey(type) ? map.get(type).getDesc() : null);
    }
    public static Integer getTypeByEnDesc(String enDesc){
        // Answers -1 for an unknown key, while the code-based lookups answer null;
        // getTypeByEnDesc(getEnDescByType(2)) gives back 2.
        return (enMap.containsKey(enDesc) ? enMap.get(enDesc).getType() : -1);
    }

    public static String getEnDescByType(int type){
        return (map.containsKey(type) ? map.get(type).getEnDesc() : null);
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
