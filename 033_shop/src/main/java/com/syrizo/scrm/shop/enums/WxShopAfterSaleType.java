/*
 * Maps each after-sale kind to a numeric code, a Chinese label and an English key. Two static
 * maps, filled once when the enum class loads, index the constants by code and by key, and every
 * lookup reads only those maps.
 */
package com.syrizo.scrm.shop.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum WxShopAfterSaleType {

    REFUND(1,"退款","REFUND"),
    RETURN(2, "退货退款","RETURN");



    private Integer type;

    private String desc;

    private String enDesc;

    private static Map<Integer,WxShopAfterSaleType> map = Maps.newHashMap();

    private static Map<String,WxShopAfterSaleType> enDescMap = Maps.newHashMap();


    static {
        // This block runs after the constants and the map fields above exist; a constant that
        // repeated a code or key would silently overwrite the earlier entry.
        for(WxShopAfterSaleType type : WxShopAfterSaleType.values()) {
            map.put(type.type,type);
            enDescMap.put(type.getEnDesc(), type);
        }
    }

    WxShopAfterSaleType(Integer type, String desc,String enDesc){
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


    /**
     * The lookup is case-sensitive: "RETURN" gives RETURN, while "return" or null gives null.
     */
    public static WxShopAfterSaleType getByEnDesc(String enDesc){
        return enDescMap.getOrDefault(enDesc,null);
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
