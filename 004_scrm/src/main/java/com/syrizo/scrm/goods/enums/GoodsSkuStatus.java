/*
 * Maps integer SKU status codes to constants; a static map built from all constants backs lookup
 * by code and the set of all codes.
 */
package com.syrizo.scrm.goods.enums;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public enum GoodsSkuStatus {

    LISTING(5, "上架"),
    FAKE_DELETED(21, "假删除");

    private int status;
    private String desc;

    /**
     * Collectors.toMap throws on a duplicate code, which would make class initialization fail.
     */
    private static final Map<Integer, GoodsSkuStatus> MAP = Arrays.stream(GoodsSkuStatus.values())
            .collect(Collectors.toMap(GoodsSkuStatus::getStatus, value -> value));

    public int getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    GoodsSkuStatus(int status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    /**
     * Returns null for an unknown code, such as 6.
     */
    public static GoodsSkuStatus getByStatus(int status) {
        return MAP.get(status);
    }

    /**
     * Each call gives callers a new set they may modify without touching MAP.
     */
    public static Set<Integer> getAllStatus() {
        return Sets.newHashSet(MAP.keySet());
    }
}
