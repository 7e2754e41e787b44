/*
 * Names three organization levels coded 1 to 3 and maps codes back to constants through a HashMap
 * filled at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum OrgTypeEnum implements EnumService{
    HEAD_OFFICE(1, "总部"),
    BRANCH_SCHOOL(2, "分校"),
    PROVINCE_OFFICE(3, "省级"),
    ;

    private final int value;
    private final String desc;

    OrgTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    private final static Map<Integer, OrgTypeEnum> CACHE = new HashMap<>(OrgTypeEnum.values().length);

    static {
        for (OrgTypeEnum each : OrgTypeEnum.values()) {
            CACHE.put(each.getValue(), each);
        }
    }

    /**
     * The parameter is named status but takes the org type code; unknown codes return null.
     */
    public static OrgTypeEnum get(int status) {
        return CACHE.get(status);
    }
}
