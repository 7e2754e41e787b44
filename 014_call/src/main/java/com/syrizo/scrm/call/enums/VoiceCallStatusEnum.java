/*
 * Tracks the execution state of a voice outbound call, from 0 (not executed) to 5 (material
 * missing). Values 3 to 5 cover a timeout, over-long text and missing material.
 */
package com.syrizo.scrm.call.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum VoiceCallStatusEnum implements EnumService {
    /**
     * 未执行
     */
    NOT_EXECUTE(0, "未执行"),
    /**
     * 拨打中
     */
    EXECUTING(1, "拨打中"),
    /**
     * 已完成
     */
    COMPLETED(2, "已完成"),
    /**
     * 超时
     */
    TIMEOUT(3, "超时"),
    /**
     * 文案超出长度限制
     */
    CONTENT_OVER_LENGTH(4, "文案超出长度限制"),
    /**
     * 语音外呼素材不存在
     */
    MATERIAL_NOT_EXIST(5, "语音外呼素材不存在");

    private int value;

    private String name;
    VoiceCallStatusEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Filled in the static block once the constants exist, mapping each value from 0 to 5 to
     * exactly one constant.
     */
    private static final Map<Integer, VoiceCallStatusEnum> cache;

    static {
        cache = new HashMap<>();
        for (VoiceCallStatusEnum t : VoiceCallStatusEnum.values()) {
            cache.put(t.getValue(), t);
        }
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return this.name;
    }

    /**
     * Gives null for null or for any value outside 0 to 5.
     */
    public static VoiceCallStatusEnum get(Integer value) {
        return cache.get(value);
    }

}
