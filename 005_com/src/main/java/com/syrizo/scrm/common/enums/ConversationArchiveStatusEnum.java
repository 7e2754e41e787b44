/*
 * Statuses of a session archive opening record, stored as ids 1 to 4: pending confirmation, trial,
 * opened and closed.
 */
package com.syrizo.scrm.common.enums;

/**
 * 会话存档开通登记的状态
 */
public enum ConversationArchiveStatusEnum {
    CONFIRM(1, "待确认"),
    TRIAL(2, "试用中"),
    OPENED(3, "已开通"),
    CLOSED(4, "已关闭");

    private final Integer id;
    private final String name;

    ConversationArchiveStatusEnum(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** 状态值对应的状态, 没有时为 null */
    public static ConversationArchiveStatusEnum getEnumBy(Integer id) {
        // Linear scan using item.id.equals(id), so a null or unknown id returns null instead of
        // throwing; for example, 3 gives OPENED.
        for (ConversationArchiveStatusEnum item : values()) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }
}
