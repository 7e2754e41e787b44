/*
 * Whether an enterprise group send that cannot reach a restricted customer turns into a manual
 * send by the member: type 0 records it as failed, type 1 converts it.
 */
package com.syrizo.scrm.common.enums;

/**
 * 企业群发发不出时（客户被限制接收）是否自动转为成员手动群发
 */
public enum AutoChangeTaskType {
    /** 不转，记为发送失败 */
    DEFAULT(0, "不转换"),
    /** 转为手动群发，提醒成员发送 */
    CHANGE(1, "转为手动群发");

    private final int type;
    private final String desc;

    AutoChangeTaskType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
