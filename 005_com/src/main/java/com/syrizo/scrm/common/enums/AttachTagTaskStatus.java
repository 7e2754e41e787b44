/*
 * Status of a batch tagging task: 0 not run, 1 running, 2 done. It implements EnumService, so
 * EnumDto can present it.
 */
package com.syrizo.scrm.common.enums;

/**
 * 批量打标签任务状态
 */
public enum AttachTagTaskStatus implements EnumService {
    NOT_RUN(0, "未执行"),
    IS_RUNNING(1, "执行中"),
    FINISH(2, "已完成");

    private final int value;
    private final String desc;

    AttachTagTaskStatus(int value, String desc) {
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
