/*
 * Match state of a WeChat Work member between the third-party app grant and the address book, with
 * 3 meaning matched. There is no reverse lookup here.
 */
package com.syrizo.scrm.common.enums;

/**
 * 企业微信成员的同步状态: 第三方应用授权的成员与通讯录成员是否已匹配
 */
public enum WeworkUserSyncStatus {
    ONLY_SUITE(1, "仅存在于第三方应用授权"),
    ONLY_CORP(2, "仅存在于通讯录"),
    SYNCHRONIZED(3, "已匹配");

    private final int value;
    private final String desc;

    WeworkUserSyncStatus(int value, String desc) {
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
