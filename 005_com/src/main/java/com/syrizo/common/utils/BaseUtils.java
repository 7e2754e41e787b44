/*
 * Small helpers that join a collection into text and parse a date string.
 */
package com.syrizo.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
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
        // Null elements become the text null through Objects.toString. For example, [1, null]
        // joined with "," gives "1,null", and an empty collection gives "".
        return list.stream().map(Objects::toString).collect(Collectors.joining(separator));
    }

    /** 按格式解析时间; 空串或格式不符时为 null */
    public static Date getDate(String str, String format) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            // A new SimpleDateFormat is made on each call because that class is not thread-safe.
            // Parsing is lenient and may ignore text after a valid date.
            return new SimpleDateFormat(format).parse(str.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
