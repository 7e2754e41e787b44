/*
 * Formats amounts stored as whole li as yuan strings with two decimals.
 */
package com.syrizo.scrm.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额换算: 厘(千分之一元)与元
 */
public final class MoneyConverterUtil {

    private MoneyConverterUtil() {
    }

    /** 厘转为两位小数的元, 如 liToStr(12345L) 为 "12.35"; null 为 "0.00" */
    public static String liToStr(Long li) {
        long value = li == null ? 0L : li;
        // Only the final scale step rounds, half up, so 5 becomes 0.005 and then "0.01".
        return BigDecimal.valueOf(value).movePointLeft(3).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
