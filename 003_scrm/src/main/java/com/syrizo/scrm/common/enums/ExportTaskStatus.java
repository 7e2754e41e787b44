/*
 * Names the four export-task states, codes 1 to 4, each with a text label; no code-to-constant
 * lookup is provided here.
 */
package com.syrizo.scrm.common.enums;

public enum ExportTaskStatus {

    TASK_RUNNING(1, "任务正在进行"),
    TASK_SUCCESS(2, "任务执行成功"),
    TASK_DELETED(3, "任务已过期"),
    TASK_FAIL(4, "任务失败"),

    ;

    private final int value;

    private final String desc;

    ExportTaskStatus(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Boxes the int code into an Integer on each call.
     */
    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

}
