/*
 * Marks a resource as not on shelf with 0 or on shelf with 1, each with a description and lookup
 * by code.
 */
package com.syrizo.scrm.enums;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 * 资源上下架状态
 * </p  >
 */
public enum  ShelvesStatusEnum {
    /**
     * 未上架
     */
    NOT_ON(0, "未上架"),
    /**
     * 已上架
     */
    ON(1, "已上架");

    private final int status;
    private final String desc;

    ShelvesStatusEnum(int status, String desc) {
        this.status = status;
        this.desc = desc;
    }
    /**
     * Immutable map built at class load. get returns null for any code but 0 or 1, so an
     * unexpected stored status is not caught here.
     */
    public static final Map<Integer, ShelvesStatusEnum> CACHE = ImmutableMap.copyOf(Arrays.stream(ShelvesStatusEnum.values())
            .collect(Collectors.toMap(ShelvesStatusEnum::getStatus, Function.identity())));
    public static ShelvesStatusEnum get(int status) {
        return CACHE.get(status);
    }
    public int getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
