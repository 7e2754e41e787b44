/*
 * Names the call outcomes a voice SMS notice covers: 1 for a connected call, 2 for an unconnected
 * one and 3 for both. UN_LINK's label ends with a space, which getDesc returns as is.
 */
package com.syrizo.scrm.call.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum VoiceSmsNoticeTypeEnum implements EnumService{
    /**
     * 电话接通
     */
    LINK(1, "电话接通"),
    /**
     * 电话未接通
     */
    UN_LINK(2, "电话未接通 "),
    /**
     * 全部
     */
    ALL(3, "全部");




    private int value;

    private String name;

    VoiceSmsNoticeTypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }


    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return name;
    }

    private static final Map<Integer, VoiceSmsNoticeTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (VoiceSmsNoticeTypeEnum t : VoiceSmsNoticeTypeEnum.values()) {
            cache.put(t.getValue(), t);
        }
    }

    /**
     * Looks up a map built at class load. Numbering starts at 1, so 0, any value above 3, and null
     * all give null.
     */
    public static VoiceSmsNoticeTypeEnum get(Integer value) {
        return cache.get(value);
    }
}
