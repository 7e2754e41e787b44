/*
 * A built-in or not-built-in flag stored as an Integer status of 0 or 1. There is no lookup by
 * status here.
 */
package com.syrizo.scrm.common.enums;

/**
 * 是否系统内置(如角色)
 */
public enum SystemEnum {
    NOT_SYSTEM(0, "非内置"),
    SYSTEM(1, "内置");

    private final Integer status;
    private final String desc;

    SystemEnum(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
