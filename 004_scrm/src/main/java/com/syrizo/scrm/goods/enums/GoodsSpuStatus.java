/*
 * Maps integer SPU status codes to constants and descriptions; a static map built once from all
 * constants serves lookup by code and copies of the code set.
 */
package com.syrizo.scrm.goods.enums;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public enum GoodsSpuStatus {
    INIT(0,"初始值"),
    LISTING(5, "上架"),
    RECYCLE_BIN(6, "回收站"),
    LOGIC_DELETED(9, "逻辑删除"),
    SELF_DELISTING(11, "自主下架"),
    SOLD_OUT_DELISTING(12, "售罄下架"),
    VIOLATION_DELISTING(13, "违规下架/风控系统下架");

    private int status;
    private String desc;

    /**
     * Collectors.toMap throws on duplicate codes, so a new constant must not reuse an existing
     * one.
     */
    private static final Map<Integer, GoodsSpuStatus> MAP = Arrays.stream(GoodsSpuStatus.values())
            .collect(Collectors.toMap(GoodsSpuStatus::getStatus, value -> value));

    public int getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    GoodsSpuStatus(int status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    /**
     * Returns null for codes without a constant here, such as 21, which only GoodsSkuStatus
     * defines.
     */
    public static GoodsSpuStatus getByStatus(int status) {
        return MAP.get(status);
    }

    /**
     * Returns a new mutable set holding the seven codes 0, 5, 6, 9, 11, 12 and 13.
     */
    public static Set<Integer> getAllStatus() {
        return Sets.newHashSet(MAP.keySet());
    }
}
