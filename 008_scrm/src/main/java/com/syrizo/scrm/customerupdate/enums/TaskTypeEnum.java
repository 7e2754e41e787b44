/*
 * Distinguishes the two kinds of customer-update task, WeChat customer updates (1) and
 * mobile-number lead updates (2). A lookup table built once at class load maps a stored code to
 * its constant.
 */
package com.syrizo.scrm.customerupdate.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

/**
 * @description:客户更新类型
 **/

public enum TaskTypeEnum implements EnumService {

    /**
     * 微信客户更新
     */
    WEWORK_CUSTOMER_UPDATE(1, "微信客户更新"),

    /**
     * 手机线索更新
     */
    MOBILE_CUSTOMER_UPDATE(2, "手机线索更新");

    private final int id;
    private final String desc;


    TaskTypeEnum(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return this.id;
    }

    @Override
    public String getDesc() {
        return this.desc;
    }

    private static final Map<Integer, TaskTypeEnum> CACHE = new HashMap<Integer, TaskTypeEnum>();

    static {
        for (TaskTypeEnum item : TaskTypeEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * Any code other than 1 or 2 returns null rather than throwing, so check before use.
     */
    public static TaskTypeEnum get(int id) {
        return CACHE.get(id);
    }

}
