/*
 * Flags whether a shop has finished opening, 0 for not yet and 1 for done. isExistByStatus tests a
 * raw integer against those codes through a map built once from the constants.
 */
package com.syrizo.scrm.common.enums.applet;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum ShopAvailableStatus {
    UNAVAILABLE(0, "未完成开店"),
    AVAILABLE(1, "完成开店"),;

    private final Integer status;
    private final String desc;

    ShopAvailableStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    private static final Map<Integer, ShopAvailableStatus> MAP = Arrays.stream(ShopAvailableStatus.values())
            .collect(Collectors.toMap(ShopAvailableStatus::getStatus, Function.identity()));

    /**
     * Returns false for any value but 0 or 1.
     */
    public static boolean isExistByStatus(int type) {
        return MAP.containsKey(type);
    }
}
