/*
 * Names the two ways an SMS body is supplied, coded 1 and 2, each with a label; get turns a stored
 * code back into its constant through a lookup map built at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum SmsContentTypeEnum implements EnumService {

    CUSTOMER_DEFINE_SMS(1, "自定义短信"),
    SMS_TEMPLATE(2, "使用短信模板");

    private final int type;
    private final String desc;

    SmsContentTypeEnum(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return type;
    }

    @Override
    public String getDesc() {
        return desc;
    }
    private final static Map<Integer, SmsContentTypeEnum> CACHE = new HashMap<>();
    static {
        for (SmsContentTypeEnum item : SmsContentTypeEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }
    /**
     * An unmatched code such as 0 or 3 yields null rather than an exception.
     */
    public static SmsContentTypeEnum get(int type) {
        return CACHE.get(type);
    }
}
