/*
 * Classifies group-send tasks by code 0 to 5, from manual and enterprise sends to VIP sends to
 * customers, groups or group notices. The getType method reads MAP, which is built from values()
 * at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum  GroupSendTaskType implements EnumService {
    SIDEBAR(0, "手动群发"),
    QYAPI(1, "企业群发"),
    CLIENT(2, "成员个人群发"),

    VIP_GROUP_SEND_CUSTOMER(3, "vip群发客户"),
    VIP_GROUP_SEND_CHATROOM(4, "vip群发群"),
    VIP_GROUP_SEND_NOTICE(5, "vip群发群公告"),

    ;

    private final int value;
    private final String desc;


    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    GroupSendTaskType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Class initialization fails if two constants share a code, and getType returns null for an
     * unknown code.
     */
    private final static Map<Integer, GroupSendTaskType> MAP = Arrays.stream(values()).collect(Collectors.toMap(GroupSendTaskType::getValue, a -> a));
    public static GroupSendTaskType getType(int value) {
        return MAP.get(value);
    }

}
