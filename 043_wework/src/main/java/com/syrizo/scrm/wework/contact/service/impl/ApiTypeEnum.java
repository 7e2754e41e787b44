/*
 * Defines five constants, each pairing a fixed integer code from 0 to 4 with a display label. A
 * code is turned back into its constant through a map that is filled once when the enum loads.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum  ApiTypeEnum implements EnumService {

    LOCAL(0, "双呼回显"),
    AT_TABLE(1, "坐席"),
    LOCAL_WEB(2, "容联直连"),
    SIP(3, "网络电话"),
    VOICE(4, "语音电话");

    private int value;

    private String name;

    private static final Map<Integer, ApiTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (ApiTypeEnum item : ApiTypeEnum.values()) {
            cache.put(item.getValue(),item);
        }
    }

    ApiTypeEnum(int value, String name){
        this.value=value;
        this.name=name;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return name;
    }

    public static  ApiTypeEnum get(Integer value){

        // Returns null for a null argument or for any code outside 0 to 4.
        return cache.get(value);
    }
}
