/*
 * The two kinds of applet mall tiered configuration, category and area, each with an Integer type
 * code. There is no lookup by code here.
 */
package com.syrizo.scrm.common.enums.applet;

/**
 * 小程序商城分级配置的类型
 */
public enum AppletLevelConfigTypeEnum {
    CATEGORY(1, "分类"),
    AREA(2, "地区");

    private final Integer type;
    private final String desc;

    AppletLevelConfigTypeEnum(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
