/*
 * Built-in channels keyed by a string code. getInnerChannelByCode tells whether a channel code
 * belongs to one of them.
 */
package com.syrizo.scrm.common.enums;

/**
 * 系统内置渠道，code 为渠道编号
 */
public enum SysChannelEnum {
    QY_WEIXIN("qy_weixin", "企业微信"),
    DYNAMIC_FORM("dynamic_form", "动态表单"),
    APPLET_SHOP("applet_shop", "小程序商城"),
    ORDER_CENTER("order_center", "订单中心"),
    LIVE_COMMERCE("live_commerce", "直播带货");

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

    /**
     * 编号对应的内置渠道，不是内置渠道时为 null
     */
    public static SysChannelEnum getInnerChannelByCode(String code) {
        for (SysChannelEnum item : values()) {
            // The match is exact and case-sensitive, and because the constant's code is never
            // null, a null code returns null instead of throwing.
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
