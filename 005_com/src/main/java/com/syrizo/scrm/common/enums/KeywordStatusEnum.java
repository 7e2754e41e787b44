/*
 * Status of a live-room keyword: 0 deleted, 1 in use, 2 synced. It implements EnumService, so
 * EnumDto can present it.
 */
package com.syrizo.scrm.common.enums;

/**
 * 直播间关键词的状态
 */
public enum KeywordStatusEnum implements EnumService {
    DELETED(0, "已删除"),
    IN_USED(1, "使用中"),
    SYNECED(2, "已同步百家云");

    private final int value;
    private final String desc;

    KeywordStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }
}
