/*
 * A yes/no flag stored as an Integer, 1 or 0. YES is declared first, so ordinal order is the
 * reverse of value order.
 */
package com.syrizo.scrm.common.enums;

/**
 * 是/否
 */
public enum YnEnum {
    YES(1, "是"),
    NO(0, "否");

    private final Integer value;
    private final String desc;

    YnEnum(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
