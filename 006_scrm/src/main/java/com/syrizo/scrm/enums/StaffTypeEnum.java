/*
 * Distinguishes regular staff (code 1) from part-time staff (code 2), each with a description and
 * lookup by code.
 */
package com.syrizo.scrm.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 *     员工类型
 * </p  >
 */
public enum StaffTypeEnum {
    EMPLOYEE(1, "正式"),
    PART_TIME(2, "兼职")
    ;
    private final int status;
    private final String desc;

    StaffTypeEnum(int status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    /**
     * Public immutable map from code to constant; get returns null for any code other than 1 or 2.
     */
    public static final Map<Integer, StaffTypeEnum> cache = ImmutableMap.copyOf(Arrays.stream(StaffTypeEnum.values())
            .collect(Collectors.toMap(StaffTypeEnum::getStatus, Function.identity())));
    public static StaffTypeEnum get(int status) {
        return cache.get(status);
    }

    public int getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
