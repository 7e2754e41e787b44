/*
 * Parses, formats and shifts java.util.Date values in the default time zone and builds lists of
 * days. Parsing and formatting create a SimpleDateFormat on each call, so the methods keep no
 * shared state. The start of a day comes from the common DateUtil.getStartOfDay, and the end of a
 * day is derived from it. String helpers that take yyyy-MM-dd... text read only its first ten
 * characters.
 */
package com.syrizo.scrm.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 日期工具
 */
public final class DateUtil {
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtil() {
    }

    public static Date getDate() {
        return new Date();
    }

    /** 按 yyyy-MM-dd HH:mm:ss 解析 */
    public static Date getDate(String str) {
        return getDate(str, DATE_TIME_FORMAT);
    }

    /** 按格式解析，空串返回null，格式不符抛IllegalArgumentException */
    public static Date getDate(String str, String format) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            // parse reads a leading match and ignores trailing text. SimpleDateFormat is also
            // lenient, so out-of-range fields roll over instead of failing.
            return new SimpleDateFormat(format).parse(str.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式错误:" + str + ", 应为:" + format, e);
        }
    }

    /** 按 yyyy-MM-dd HH:mm:ss 格式化 */
    public static String dateToDateString(Date date) {
        return dateToDateString(date, DATE_TIME_FORMAT);
    }

    public static String dateToDateString(Date date, String format) {
        return date == null ? null : new SimpleDateFormat(format).format(date);
    }

    /** 当天日期 yyyy-MM-dd */
    public static String getCurDate() {
        return getCurDate(DATE_FORMAT);
    }

    public static String getCurDate(String format) {
        return dateToDateString(new Date(), format);
    }

    /** 当前时间 yyyy-MM-dd HH:mm:ss */
    public static String getCurDateTime() {
        return dateToDateString(new Date(), DATE_TIME_FORMAT);
    }

    public static String getCurTimeString(String format) {
        return dateToDateString(new Date(), format);
    }

    public static String getCurTimeString(Date date, String format) {
        return dateToDateString(date, format);
    }

    /** 当前unix时间戳（秒） */
    public static Integer getCurTimeInt() {
        // Seconds are truncated from milliseconds and then cast to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static Date getDateAddDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getDateAddMin(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addMonthsToDate(Date date, Integer months) {
        // A null months value leaves the date's value unchanged.
        return add(date, Calendar.MONTH, months == null ? 0 : months);
    }

    private static Date add(Date date, int field, int amount) {
        // A null date makes setTime throw NullPointerException.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** 当天0点 */
    public static Date getDateBegin(Date date) {
        return com.syrizo.common.utils.DateUtil.getStartOfDay(date);
    }

    /** 当天23:59:59.999 */
    public static Date getDateEnd(Date date) {
        // The end is the start plus one day in milliseconds minus one, that is 86,399,999 ms after
        // the start.
        return new Date(getDateBegin(date).getTime() + TimeUnit.DAYS.toMillis(1) - 1);
    }

    /** 当天0点的毫秒数 */
    public static long getTheDateBegin(Date date) {
        return getDateBegin(date).getTime();
    }

    /** yyyy-MM-dd 当天0点的毫秒数 */
    public static long getTheDateBegin(String date) {
        return getTheDateBegin(getDate(date, DATE_FORMAT));
    }

    /** yyyy-MM-dd 当天结束的毫秒数 */
    public static long getTheDateEnd(String date) {
        return getDateEnd(getDate(date, DATE_FORMAT)).getTime();
    }

    /** yyyy-MM-dd 当天0点 */
    public static Date getTheDateBeginFromString(String date) {
        return getDateBegin(getDate(date, DATE_FORMAT));
    }

    /** yyyy-MM-dd 当天结束 */
    public static Date getTheDateEndFromString(String date) {
        return getDateEnd(getDate(date, DATE_FORMAT));
    }

    public static Date getTodayStartTime() {
        return getDateBegin(new Date());
    }

    public static Date getTodayEndTime() {
        return getDateEnd(new Date());
    }

    /** 今天星期几，周一为1，周日为7 */
    public static int getTodayOfWeek() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 and Saturday as 7. Subtracting one turns Monday 2 into 1 and
        // Saturday 7 into 6, and Sunday maps to 7.
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    /** first 是否早于 second */
    public static boolean isTimeBefor(Date first, Date second) {
        return first != null && second != null && first.before(second);
    }

    /** 从start到end经过的整天数 */
    public static int getQuotByDays(Date start, Date end) {
        // toDays truncates toward zero, so 47 hours gives 1, and an end before the start gives a
        // negative count.
        return (int) TimeUnit.MILLISECONDS.toDays(end.getTime() - start.getTime());
    }

    /** 两个日期（yyyy-MM-dd...）相差的天数：second - first */
    public static long compareDateDay(String first, String second) {
        // Strings shorter than ten characters throw StringIndexOutOfBoundsException. The time part
        // is ignored, so the result counts calendar days.
        long begin = getTheDateBegin(first.substring(0, 10));
        long end = getTheDateBegin(second.substring(0, 10));
        return TimeUnit.MILLISECONDS.toDays(end - begin);
    }

    /** 两个时间（yyyy-MM-dd HH:mm:ss 或 yyyyMMddHHmmss）相差的毫秒数：second - first */
    public static long compareDateSecond(String first, String second) {
        return parseTime(second).getTime() - parseTime(first).getTime();
    }

    private static Date parseTime(String str) {
        String s = str.trim();
        // Exactly fourteen digits selects the compact yyyyMMddHHmmss form; anything else is parsed
        // as yyyy-MM-dd HH:mm:ss.
        return getDate(s, s.length() == 14 && s.chars().allMatch(Character::isDigit) ? "yyyyMMddHHmmss" : DATE_TIME_FORMAT);
    }

    /** start到end（含）每天0点的毫秒数 */
    public static List<Long> betweenDays(Date start, Date end) {
        List<Long> days = new ArrayList<>();
        // Only the start is moved to midnight and the end is compared as it is. Start 10:00 on day
        // 1 and end 09:00 on day 3 give the midnights of days 1, 2 and 3.
        for (Date d = getDateBegin(start); !d.after(end); d = getDateAddDay(d, 1)) {
            days.add(d.getTime());
        }
        return days;
    }

    /** start到end（含）每天的 yyyy-MM-dd */
    public static List<String> betweenDayStr(String start, String end) {
        List<String> days = new ArrayList<>();
        Date last = getDate(end.substring(0, 10), DATE_FORMAT);
        // Both ends are cut to their date, so the list includes both end dates and is empty when
        // the start is after the end.
        for (Date d = getDate(start.substring(0, 10), DATE_FORMAT); !d.after(last); d = getDateAddDay(d, 1)) {
            days.add(dateToDateString(d, DATE_FORMAT));
        }
        return days;
    }

    /** 某天的时刻（HH:mm 或 HH:mm:ss）对应的时间 */
    public static Date stringTimeToDate(String time, Date day) {
        String[] parts = time.trim().split(":");
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        // Missing minutes or seconds become zero, so "9:30" gives 09:30:00.000 on that day;
        // milliseconds are always cleared.
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        c.set(Calendar.MINUTE, parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        c.set(Calendar.SECOND, parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
