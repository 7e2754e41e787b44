/*
 * Splits quality checks into two kinds, sensitive words coded 0 and sensitive behaviors coded 1,
 * and maps a code back to its kind through a map built at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum  QualityCheckType {
    WORD(0, "敏感词"), BEHAVIOR(1, "敏感行为"),;

    private final Integer type;
    private final String desc;

    private static final Map<Integer, QualityCheckType> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(QualityCheckType::getType, Function.identity()));

    QualityCheckType(Integer type, String desc) {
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
     * Any code other than 0 or 1 returns null.
     */
    public static QualityCheckType getByType(int type) {
        return MAP.get(type);
    }
}
