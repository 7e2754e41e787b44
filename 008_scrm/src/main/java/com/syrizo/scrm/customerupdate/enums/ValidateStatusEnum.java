/*
 * Gives the outcome of a validation step, success (1) or failure (2), with Chinese labels. A map
 * built once when the class loads resolves stored codes to constants or labels.
 */
package com.syrizo.scrm.customerupdate.enums;

import com.syrizo.scrm.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum ValidateStatusEnum implements EnumService {

    /**
     * 成功
     */
    SUCCESS(1, "成功"),

    /**
     * 失败
     */
    FAIL(2, "失败");
    ;
    private final int id;
    private final String desc;


    ValidateStatusEnum(int id, String desc) {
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

    /**
     * Static fields initialise in textual order after the enum constants, so the static block
     * below can safely iterate values() to fill this map.
     */
    private static final Map<Integer, ValidateStatusEnum> CACHE = new HashMap<>();

    static {
        for (ValidateStatusEnum item : ValidateStatusEnum.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    public static ValidateStatusEnum get(int id) {
        return CACHE.get(id);
    }

    /**
     * Returns null for codes other than 1 or 2, e.g. 0.
     */
    public static String getDescById(int id) {
        ValidateStatusEnum cuHandlerStatusEnum = ValidateStatusEnum.get(id);
        if (Objects.nonNull(cuHandlerStatusEnum)) {
            return cuHandlerStatusEnum.getDesc();
        }
        return null;
    }
}
