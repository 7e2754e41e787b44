/*
 * Static date helpers built on Calendar in the default time zone: current Unix seconds,
 * comparison, day boundaries, day offsets and yyyy-MM-dd parsing.
 */
package com.syrizo.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public final class DateUtil {
    private DateUtil() {
    }

    /** 当前unix时间戳（秒） */
    public static long currentUnixTimestamp() {
        // Integer division drops the milliseconds, so 5,999 ms gives 5.
        return System.currentTimeMillis() / 1000;
    }

    /** 比较两个日期：first早于second返回1，相等返回0，晚于返回-1 */
    public static int dateCompare(Date first, Date second) {
        // Compares second to first, so the sign is the reverse of first.compareTo(second). An
        // earlier first gives 1. A null argument throws NullPointerException.
        return Integer.signum(second.compareTo(first));
    }

    /** 当天0点 */
    public static Date getStartOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 当天23:59:59.999 */
    public static Date getEndOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        // Goes to midnight, adds one day, then subtracts 1 ms. This gives the last millisecond
        // before the next midnight even on a day with a clock change.
        c.setTime(getStartOfDay(date));
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    /** 加减天数后的时间 */
    public static Date getDiffDateTime(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Negative days move backwards. Adding past a month's last day carries into the next month
        // and, if needed, the next year.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** 解析 yyyy-MM-dd 日期，格式不符抛IllegalArgumentException */
    public static Date getDateByStr(String day) {
        try {
            // The format is lenient, so an out-of-range day such as 30 in a 28-day month rolls
            // into the next month instead of failing. A null day throws NullPointerException, not
            // IllegalArgumentException.
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式错误:" + day, e);
        }
    }
}
