/*
 * Five conversation kinds with codes 0 to 4, read through getStatus and getDesc. There is no
 * reverse lookup from a code to its constant.
 */
package com.syrizo.scrm.common.enums;

public enum ConversationTypeEnum{


    WECHAT_CONTACT(0, "个微客户"),

    WEWORK_CONTACT(1, "企微客户"),

    INNER_CONTACT(2, "内部成员"),

    EXTERNAL_ROOM(3, "外部群"),
    INNER_ROOM(4, "内部群");



    public int getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }


    private final int status;
    private final String desc;


    ConversationTypeEnum( int status, String desc) {
        this.status = status;
        this.desc = desc;
    }
}
