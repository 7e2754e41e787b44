/*
 * Message types of the uniform message, each with its wire value and description, plus a lookup by
 * value.
 */
package com.syrizo.scrm.common.enums;

/**
 * 统一消息（UniformMsgDto）的消息类型
 */
public enum JsMsgType {
    TEXT("text", "文本"),
    IMAGE("image", "图片"),
    VIDEO("video", "视频"),
    FILE("file", "文件"),
    VOICE("voice", "语音"),
    NEWS("news", "图文链接"),
    MINI_PROGRAM("miniprogram", "小程序"),
    MEETING("meeting", "会议"),
    NOTICE("notice", "群公告"),
    FRIEND_FISSION_WORDS("friend_fission_words", "裂变话术");

    private final String value;
    private final String desc;

    JsMsgType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * True only for TEXT.
     */
    public boolean isText() {
        return this == TEXT;
    }

    /** 按类型值查找，未知类型返回null */
    public static JsMsgType get(String value) {
        // Case-sensitive scan using item.value.equals(value): miniprogram gives MINI_PROGRAM,
        // while MiniProgram or null gives null.
        for (JsMsgType item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
