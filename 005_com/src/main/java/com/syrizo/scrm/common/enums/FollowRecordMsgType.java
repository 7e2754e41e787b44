/*
 * Source type of a follow-up record message, stored as 1 for enterprise WeChat chat, 2 for calls
 * and 3 for SMS.
 */
package com.syrizo.scrm.common.enums;

/**
 * 跟进记录消息的来源类型
 */
public enum FollowRecordMsgType {
    WEWORK_CHAT(1, "企业微信聊天"),
    CALL(2, "通话"),
    SMS(3, "短信");

    private final Integer value;
    private final String desc;

    FollowRecordMsgType(Integer value, String desc) {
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
