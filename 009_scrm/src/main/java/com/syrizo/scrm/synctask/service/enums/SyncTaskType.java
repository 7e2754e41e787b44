/*
 * Kinds of sync task, each pairing an integer code with a Chinese label, plus a static map built
 * at class load that resolves a code back to its constant.
 */
package com.syrizo.scrm.synctask.service.enums;

import java.util.HashMap;
import java.util.Map;

public enum SyncTaskType {
    CONTACT(1, "通讯录"),
    EXTERNAL_CONTACT(2, "客户"),
    EXTERNAL_CHAT(3, "客户群"),
    EXTERNAL_TAG(4, "企业标签"),
    /**
     * Deprecated constants still enter the cache, so get(5) still returns AGENT.
     */
    @Deprecated AGENT(5, "自建应用"),
    @Deprecated SUITE(6, "第三方应用"),
    GROUP_MSG(7, "群发消息"),
    @Deprecated USER_ID(8, "成员ID"),
    CONTACT_MOBILE(9, "客户备注手机号"),
    CUSTOMIZED_APP(10, "代开发自建应用"),
    VIP_WEWORK_CONTACT(11, "增强版客户ID打通"),
    VIP_WEWORK_CHAT_ROOM(12, "增强版客户群ID打通"),
    AGENT_ID_CONVERT(13, "自建应用2"),
    ALL_GROUP_MSG(14, "全量群发消息"),
    ;

    private static final Map<Integer, SyncTaskType> CACHE = new HashMap<>();
    static{
        for (SyncTaskType e : SyncTaskType.values()) {
            CACHE.put(e.value, e);
        }
    }

    private int value;
    private String desc;

    SyncTaskType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Unknown codes such as 15, and null, return null rather than throwing.
     */
    public static SyncTaskType get(Integer value){
        return CACHE.get(value);
    }
}
