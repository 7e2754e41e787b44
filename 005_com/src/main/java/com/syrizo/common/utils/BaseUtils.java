package com.syrizo.common.utils;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 通用小工具
 */
public final class BaseUtils {

    private BaseUtils() {
    }

    /** 各元素的文字以 separator 连接; 空集合为 "" */
    public static String listToStr(Collection<?> list, String separator) {
        if (list == null) {
            return "";
        }
        return list.stream().map(Objects::toString).collect(Collectors.joining(separator));
    }
}
