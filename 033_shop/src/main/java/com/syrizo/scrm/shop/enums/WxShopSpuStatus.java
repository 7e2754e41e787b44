/*
 * Lists product listing states with codes and Chinese labels, indexed by code in a final map that
 * a stream builds when the enum loads.
 */
package com.syrizo.scrm.shop.enums;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public enum WxShopSpuStatus {
    INIT(0, "初始值"),
    LISTING(5, "上架"),
    RECYCLE_BIN(6, "回收站"),
    LOGIC_DELETED(9, "逻辑删除"),
    SELF_DELISTING(11, "自主下架"),
    SOLD_OUT_DELISTING(12, "售罄下架"),
    VIOLATION_DELISTING(13, "违规下架/风控系统下架");
    private int status;
    private String desc;

    /**
     * Collectors.toMap throws IllegalStateException on a repeated key, so giving two constants the
     * same code would make class initialization fail.
     */
    private static final Map<Integer, WxShopSpuStatus> MAP = Arrays.stream(WxShopSpuStatus.values()).collect(Collectors.toMap(WxShopSpuStatus::getStatus, spuStatus -> spuStatus));

    public int getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    WxShopSpuStatus(int status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public static WxShopSpuStatus getByStatus(int status) {
        return MAP.get(status);
    }


    public static Set<Integer> getAllStatus() {
        // Returns a fresh copy of the codes, so callers may change it without touching MAP.
        return Sets.newHashSet(MAP.keySet());
    }
}
