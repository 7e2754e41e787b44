/*
 * Names the message content kinds a group send can carry, with no numeric codes.
 */
package com.syrizo.scrm.common.enums;

public enum GroupSendMsgType {
    TEXT,
    IMAGE,
    VIDEO,
    FILE,
    NEWS,
    MINIPROGRAM,
    //会议消息
    MEETING,
    ;
}
