/*
 * Names the SOP condition types by the string code stored on each condition, and offers a lookup
 * from that code back to the constant.
 */
package com.syrizo.scrm.sop.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * SOP 阶段进入条件(算子)的类型, 存在 SopCondition.conditionType 中
 */
public enum ConditionTypeEnum {
    CUSTOMER_TAG("customerTag", "客户标签"),
    CUSTOMER_STAGE("customerStage", "客户阶段"),
    NEW_CUSTOMER("newCustomer", "企业新客/新绑定线索"),
    ;

    private final String type;
    private final String desc;

    /**
     * Built once from values(); Collectors.toMap throws on duplicate keys, so the class would fail
     * to load if two constants shared a type code.
     */
    private static final Map<String, ConditionTypeEnum> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(ConditionTypeEnum::getType, Function.identity()));

    ConditionTypeEnum(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns null for a null or unknown type.
     */
    public static ConditionTypeEnum get(String type) {
        // Matching is exact and case-sensitive: "customerTag" gives CUSTOMER_TAG, but
        // "CustomerTag" gives null.
        return type == null ? null : MAP.get(type);
    }
}
