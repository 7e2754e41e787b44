/*
 * Tags what a group send belongs to with a numeric type code. The getInstance method resolves a
 * code through MAP, which is built by streaming values() when the class loads.
 */
package com.syrizo.scrm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum GroupSendFkType {
    DEFAULT(0,"默认"),
    MEETING(1, "会议"),
    QRCODE_PULL(2, "活码拉群"),
    FRIEND_FISSION(3, "好友裂变"),
    /**
     * Codes are neither in declaration order nor contiguous: M_SOP is 11 and UN_ARRIVE_MEETING is
     * 15, so ordinal() does not match type.
     */
    SOP(10, "SOP"),
    UN_ARRIVE_MEETING(15, "未到课通知群发"),
    M_SOP(11, "营销SOP"),

    ;

    private final int type;
    private final String desc;

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    GroupSendFkType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    private final static Map<Integer, GroupSendFkType> MAP = Arrays.stream(values()).collect(Collectors.toMap(GroupSendFkType::getType, Function.identity()));

    public static GroupSendFkType getInstance(int type) {
        return MAP.get(type);
    }
}
