/*
 * Lists three shop item kinds whose codes are not consecutive; Lombok's @Getter supplies getValue
 * and getDesc, and the static block uses getValue to key the lookup map.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public enum NetSchoolShopTypeEnum {
    //1：课程 19：班级 17：课时包
    COURSE(1, "普通课程"),
    CLASS(19, "班级"),
    CLASS_PACK(17, "课时包");

    private final int value;

    private final String desc;

    NetSchoolShopTypeEnum(int id, String name) {
        this.value = id;
        this.desc = name;

    }

    private static final Map<Integer, NetSchoolShopTypeEnum> CACHE = new HashMap<>(NetSchoolShopTypeEnum.values().length);

    static {
        for (NetSchoolShopTypeEnum each : NetSchoolShopTypeEnum.values()) {
            CACHE.put(each.getValue(), each);
        }
    }

    /**
     * Keys are boxed Integers, so get(19) returns CLASS, while an unlisted code such as 2 returns
     * null.
     */
    public static NetSchoolShopTypeEnum get(Integer status) {
        return CACHE.get(status);
    }

}
