/*
 * Enumerates delayed-call kinds by integer code; getByType turns a stored code back into its
 * constant through a map built from values() when the class loads.
 */
package com.syrizo.scrm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Description:  延时调用类型
 **/
public enum DelayHandleType {

    SOP_CAL_TASK_DETAIL_REQUEST_ID(1, "sopCalTaskDetail requestId回调处理"),

    ;

    private Integer type;
    private String desc;

    /**
     * Collectors.toMap fails on duplicate keys, so two constants sharing a code would break class
     * loading; an unknown code later looks up as null.
     */
    private final static Map<Integer, DelayHandleType> MAP = Arrays.stream(values()).collect(Collectors.toMap(DelayHandleType::getType, Function.identity()));

    DelayHandleType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }


    public static DelayHandleType getByType(Integer type){
        return MAP.get(type);
    }

}
