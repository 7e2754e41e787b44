/*
 * Logical operators OR, AND and NOT with integer codes 0 to 2, each carrying its lowercase word as
 * desc. getByOp finds the constant for a code through a map built from values() at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum  ConditionOpEnum {

    OR(0, "or"),
    AND(1, "and"),
    NOT(2, "not"),
    ;
    private Integer opType;

    private String desc;

    ConditionOpEnum(Integer opType, String desc) {
        this.opType = opType;
        this.desc = desc;
    }

    public Integer getOpType() {
        return opType;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * toMap throws IllegalStateException on duplicate codes during class initialization; getByOp
     * with null or with a code outside 0 to 2 returns null.
     */
    private static final Map<Integer, ConditionOpEnum> MAP =
            Arrays.stream(ConditionOpEnum.values()).collect(Collectors.toMap(ConditionOpEnum::getOpType, Function.identity()));
    public static ConditionOpEnum getByOp(Integer opType) {
        return MAP.get(opType);
    }
}
