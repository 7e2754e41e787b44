/*
 * Application codes of the app center, each a stored code string with a display description; only
 * one app is listed.
 */
package com.syrizo.scrm.common.enums;

/**
 * 应用中心的应用编码(app 表的 code)
 */
public enum AppCodeEnum {
    BAI_JIA_YUN_WANG_XIAO("baijiayunwangxiao", "百家云网校");

    private final String code;
    private final String desc;

    AppCodeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
