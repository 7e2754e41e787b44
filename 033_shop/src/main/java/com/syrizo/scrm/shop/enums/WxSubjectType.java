/*
 * Lists business subject types with codes 2 and 4 and Chinese labels, indexed by code in a static
 * map filled at class load.
 */
package com.syrizo.scrm.shop.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum WxSubjectType {

    ENTERPRISE(2, "企业"),
    INDIVIDUAL_BUSINESSES(4, "个体工商户");


    private Integer type;

    private String desc;

    private static Map<Integer,WxSubjectType> map = Maps.newHashMap();

    static {
        for(WxSubjectType type : WxSubjectType.values()) {
            map.put(type.type,type);
        }
    }

    WxSubjectType(Integer type, String desc){
        this.type = type ;
        this.desc = desc ;
    }

    /**
     * Only the listed codes pass; 1 or 3, for example, return false.
     */
    public static boolean isExistByType(int type){
        return map.containsKey(type);
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
