/*
 * Maps the integer status codes of a customer-update sub-task, from 0 (not started) through 3
 * (failed), to enum constants and Chinese labels. A static lookup table filled once at class load
 * lets callers turn a stored code back into a constant or its label.
 */
package com.syrizo.scrm.customerupdate.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 客户更新处理子任务状态
 */
public enum CuHandlerStatusEnum implements EnumService {

    /**
     * 未开始
     */
    UN_START(0,"未开始"),

    /**
     * 进行中
     */
    RUNNING(1,"进行中"),

    /**
     * 成功
     */
    SUCCESS(2,"成功"),

    /**
     * 失败
     */
    FAIL(3,"失败");
    ;
    private final int id;
    private final String desc;


    CuHandlerStatusEnum(int id, String desc) {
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

    /**
     * Keyed by getValue; filled by the static block below, which runs only after every constant
     * has been constructed.
     */
    private static final Map<Integer, CuHandlerStatusEnum> CACHE = new HashMap<Integer, CuHandlerStatusEnum>();

    static {
        for (CuHandlerStatusEnum item : CuHandlerStatusEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    public static CuHandlerStatusEnum get(int id) {
        return CACHE.get(id);
    }
    /**
     * Returns null for codes outside 0 to 3, e.g. getDescById(4), instead of throwing.
     */
    public static String getDescById(int id){
        CuHandlerStatusEnum cuHandlerStatusEnum = CuHandlerStatusEnum.get(id);
        if (Objects.nonNull(cuHandlerStatusEnum)){
            return cuHandlerStatusEnum.getDesc();
        }
        return null;
    }
}
