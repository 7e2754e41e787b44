/*
 * Names the two ways a main customer-update task's input arrives, manual entry (1) or Excel import
 * (2). A map built once at class load resolves a stored code back to its constant.
 */
package com.syrizo.scrm.customerupdate.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户更新主任务的录入方式
 */
public enum InputTypeEnum implements EnumService {

    /**
     * 手工输入
     */
    MANUAL_INPUT(1, "手工输入"),

    /**
     * excel导入
     */
    EXCEL_IMPORT(2, "excel导入");
    ;
    private final int id;
    private final String desc;


    InputTypeEnum(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return this.id;
    }

    @Override
    public String getDesc(){
        return this.desc;
    }

    private static final Map<Integer, InputTypeEnum> CACHE = new HashMap<Integer, InputTypeEnum>();

    static {
        for (InputTypeEnum item : InputTypeEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * Yields null for any code other than 1 or 2, so callers must check the result.
     */
    public static InputTypeEnum get(int id) {
        return CACHE.get(id);
    }

}
