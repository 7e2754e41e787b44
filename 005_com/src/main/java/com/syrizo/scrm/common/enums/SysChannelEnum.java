package com.syrizo.scrm.common.enums;

/**
 * 系统内置渠道，code 为渠道编号
 */
public enum SysChannelEnum {
    QY_WEIXIN("qy_weixin", "企业微信");

    private final String code;
    private final String name;

    SysChannelEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
