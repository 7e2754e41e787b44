/*
 * Corp sync stages numbered 1 to 3 in the order the comment lists them, so a larger value means a
 * later stage. There is no lookup by value here.
 */
package com.syrizo.scrm.common.enums;

/**
 * 企业微信企业的同步状态: 第三方应用授权后, 依次匹配企业id、成员id
 */
public enum WeworkCorpSyncStatus {
    INIT_SUITE(1, "第三方应用已授权"),
    MATCH_CORP_ID(2, "已匹配企业id"),
    MATCH_USER_ID(3, "已匹配成员id");

    private final int value;
    private final String desc;

    WeworkCorpSyncStatus(int value, String desc) {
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
