/*
 * Business types of common groups, keyed by a string code; only the channel manager type exists.
 */
package com.syrizo.scrm.common.enums;

/**
 * 通用分组的业务类型
 */
public enum GroupTypeEnum {
    CAHNNEL_MANAGER("channel_manager", "渠道管理");

    private final String code;
    private final String desc;

    GroupTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** 按编码查找，未知编码返回null */
    public static GroupTypeEnum get(String code) {
        for (GroupTypeEnum item : values()) {
            // Compares with item.code.equals(code), so a null or unknown code returns null rather
            // than throwing; channel_manager gives CAHNNEL_MANAGER.
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
