/*
 * Lists the send states of an SMS message by numeric code: 0 awaiting callback, 1 sent, 2 failed,
 * 3 awaiting send and 4 cancelled. A code is resolved back to its constant through a table filled
 * once at class load.
 */
package com.syrizo.scrm.sms.service.impl;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum StatusEnum implements EnumService {
    WAIT(0,"待回调"),
    SUCCESS(1,"发送成功"),
    FAIL(2,"发送失败"),
    WAIT_SEND(3,"待发送"),
    CANCEL(4,"取消发送");

    private int value;
    private String name;
    /**
     * The static block fills this from values(), keyed by code; after that it is only read.
     */
    private final static Map<Integer, StatusEnum> cache = new HashMap<>();
    static {
        for (StatusEnum item : StatusEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    StatusEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }


    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return name;
    }

    /**
     * Yields null for an unknown code such as 5, or for null, so callers must handle a missing
     * status.
     */
    public static StatusEnum get(Integer value) {
        return cache.get(value);
    }
}
