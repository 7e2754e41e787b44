/*
 * Business system types, each with an int value, a permission-code prefix name and a label. get()
 * resolves a value by scanning the five constants.
 */
package com.syrizo.scrm.common.enums;

/**
 * 业务系统类型，name为权限码前缀
 */
public enum SystemTypeEnum {
    SCRM(1, "scrm", "SCRM"),
    CRM(2, "crm", "CRM"),
    TRADE(3, "trade", "交易"),
    PAY(4, "pay", "支付"),
    AD(5, "ad", "广告");

    private final int value;
    private final String name;
    private final String desc;

    SystemTypeEnum(int value, String name, String desc) {
        this.value = value;
        this.name = name;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    /** 按值查找，未知返回null */
    public static SystemTypeEnum get(int value) {
        for (SystemTypeEnum item : values()) {
            // The comparison is between two primitive ints, so there is no unboxing and no null
            // risk. Any value from 1 to 5 matches, and all others give null.
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
