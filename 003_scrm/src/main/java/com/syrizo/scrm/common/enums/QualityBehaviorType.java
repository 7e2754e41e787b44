/*
 * Enumerates six quality check behaviors coded 0 to 5, with NONE as code 0, and resolves a code
 * through getByType using a map built by streaming values().
 */
package com.syrizo.scrm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum  QualityBehaviorType {
    NONE(0, "none"), RED_PACKAGE(1, "发红包"), CARD(2, "发名片"), DEL_CONTACT(3, "删除好友"),
    DEL_BY_CONTACT(4,"被好友删除"), TIMEOUT_UNREPLY(5,"超时未回复"),;

    private final Integer type;
    private final String desc;

    private static final Map<Integer, QualityBehaviorType> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(QualityBehaviorType::getType, Function.identity()));

    QualityBehaviorType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }
    public String getDesc() {
        return desc;
    }

    /**
     * The int argument is boxed to an Integer key, so getByType(3) returns DEL_CONTACT; codes
     * outside 0 to 5 return null.
     */
    public static QualityBehaviorType getByType(int type) {
        return MAP.get(type);
    }
}
