/*
 * Source type of a customer acquisition link share record or share plan: 0 is a direct share with
 * no source business, 1 is SMS and 2 is advertising.
 */
package com.syrizo.scrm.common.enums;

/**
 * 获客链接分享记录/分享计划的来源类型（fk_type）；0 为直接分享，无来源业务
 */
public enum CustomerAcquisitionFkTypeEnum {
    DEFAULT(0, "直接分享"),
    SMS(1, "短信"),
    AD(2, "广告");

    private final int type;
    private final String desc;

    CustomerAcquisitionFkTypeEnum(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
