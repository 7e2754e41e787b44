package com.syrizo.scrm.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额换算：金额按 10 的 scale 次方倍存为整数（如 scale 4 时 12345 表示 1.2345 元）
 */
public final class PriceUtils {

    private PriceUtils() {
    }

    /** 整数金额转为两位小数的元，如 priceToStr(12345, 4) 为 "1.23" */
    public static String priceToStr(long price, int scale) {
        // A scale below 2 pads with zeros, e.g. priceToStr(5, 0) is "5.00". A negative scale moves
        // the point right.
        return BigDecimal.valueOf(price).movePointLeft(scale).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
