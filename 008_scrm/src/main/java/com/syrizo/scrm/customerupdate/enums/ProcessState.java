/*
 * Three-step progress state, ready (0), ongoing (1) and finished (2), each with a Chinese label;
 * unlike the other enums here it has no code-to-constant lookup.
 */
package com.syrizo.scrm.customerupdate.enums;

public enum ProcessState {
    /**
     * 就绪
     */
    READY(0, "就绪"),
    /**
     * 处理中
     */
    ONGOING(1, "处理中"),
    /**
     * 已完成
     */
    FINISHED(2, "已完成");
    private final int value;
    private final String desc;

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
    ProcessState(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

}
