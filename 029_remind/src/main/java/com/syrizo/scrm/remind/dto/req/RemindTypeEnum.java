/*
 * Each constant wraps the integer code returned by getValue; 1 and 2 are the only codes defined.
 */
package com.syrizo.scrm.remind.dto.req;

/**
 * 提醒类型 (qy_remind.remind_type): 1-单次提醒, 2-按成员汇总的提醒
 */
public enum RemindTypeEnum {
    SINGLE_REMIND(1),
    MULTI_REMIND(2);

    private final Integer value;

    RemindTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
