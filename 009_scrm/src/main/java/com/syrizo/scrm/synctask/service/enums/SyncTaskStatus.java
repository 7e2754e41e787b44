/*
 * Sync task states, each pairing an integer code with a Chinese label; a static map filled at
 * class load resolves codes back to constants.
 */
package com.syrizo.scrm.synctask.service.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum SyncTaskStatus implements EnumService {
    START(0, "开始"),
    RUNNING(1, "执行中"),

    SUCCESS(2, "成功"),
    FAILED(3, "失败"),

    ;

    private static final Map<Integer, SyncTaskStatus> CACHE = new HashMap<>();
    static{
        for (SyncTaskStatus e : SyncTaskStatus.values()) {
            CACHE.put(e.value, e);
        }
    }

    private int value;
    private String desc;

    SyncTaskStatus(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Looks the code up in the map, so get(3) yields FAILED while an unknown code or null yields
     * null.
     */
    public static SyncTaskStatus get(Integer value){
        return CACHE.get(value);
    }
}
