/*
 * Two kinds of customer-acquisition link, each with an int code and a label. There is no lookup by
 * code here, so callers compare getValue() themselves.
 */
package com.syrizo.scrm.common.enums;

/**
 * 获客链接类型：1 多人一条链接；2 一人一条链接（范围内每个成员各建一条）
 */
public enum LinkTypeEnum {
    MANY_TO_LINK(1, "多人一链"),
    ONE_TO_LINK(2, "一人一链");

    private final int value;
    private final String desc;

    LinkTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
