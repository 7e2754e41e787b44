/*
 * Maps coupon validity modes (a fixed time range or a number of days) to a numeric code, a Chinese
 * label and an English key. Static maps filled at class load serve conversions between code and
 * key.
 */
package com.syrizo.scrm.shop.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum WxShopValidType {

    COUPON_VALID_TYPE_TIME(1, "指定时间范围生效","COUPON_VALID_TYPE_TIME"),
    COUPON_VALID_TYPE_DAY(2, "生效天数","COUPON_VALID_TYPE_DAY");


    private Integer type;

    private String desc;

    private String enDesc;

    private static Map<Integer,WxShopValidType> map = Maps.newHashMap();

    private static Map<String,WxShopValidType> enMap = Maps.newHashMap();

    static {
        // A repeated code or key would silently replace the earlier entry in its map.
        for(WxShopValidType wxShopValidType : WxShopValidType.values()) {
            map.put(wxShopValidType.type,wxShopValidType);
            enMap.put(wxShopValidType.enDesc,wxShopValidType);
        }
    }

    WxShopValidType(Integer type, String desc, String enDesc){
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
        // Returns -1 when the key is absent, including a null or differently cased key; the
        // code-based lookups return null instead.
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
