/*
 * Pairs the two super-admin roles with codes 65 and 66 and Chinese labels, indexing them by code
 * in a static map filled when the enum loads.
 */
package com.syrizo.scrm.shop.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 企业超管类型
 */
public enum WxSuperAdminType {

    LEGAL_PERSON_OR_OPERATOR(65, "法人/经营者"),
    CHARGE(66, "负责人");

    private Integer type;

    private String desc;

    private static Map<Integer,WxSuperAdminType> map = Maps.newHashMap();

    static {
        for(WxSuperAdminType type : WxSuperAdminType.values()) {
            map.put(type.type,type);
        }
    }

    WxSuperAdminType(Integer type, String desc){
        this.type = type ;
        this.desc = desc ;
    }

    /**
     * The int argument is boxed to match the Integer keys, so 65 and 66 are the only accepted
     * values.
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
