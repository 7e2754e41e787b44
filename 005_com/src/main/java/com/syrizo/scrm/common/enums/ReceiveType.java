/*
 * The two receiver kinds for a message, customer or customer group, each with an int code.
 */
package com.syrizo.scrm.common.enums;

/**
 * 消息接收方类型
 */
public enum ReceiveType {
    CONTACT(1, "客户"),
    CHATROOM(2, "客户群");

    private final int type;
    private final String desc;

    ReceiveType(int type, String desc) {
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
