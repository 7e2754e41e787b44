/*
 * Numbers the weekdays from Monday as 1 to Sunday as 7 with labels, and offers lookups by number
 * that return either the constant or only its label.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum WeekDayEnums implements EnumService {
    MON(1,"周一"),
    TUES(2,"周二"),
    WED(3,"周三"),
    THRU(4,"周四"),
    FRI(5,"周五"),
    SAT(6,"周六"),
    SUN(7,"周日");



    private final int id;
    private final String desc;

    WeekDayEnums(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    public int getValue() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    private final static Map<Integer, WeekDayEnums> CACHE = new HashMap<>(3);
    static {
        for (WeekDayEnums item : WeekDayEnums.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    public static WeekDayEnums get(Integer status) {
        return CACHE.get(status);
    }

    /**
     * For example, 3 yields the WED label, while 0, 8 or null yields null instead of throwing.
     */
    public static String getWeekDayDesc(Integer status){
        return Optional.ofNullable(CACHE.get(status)).map(WeekDayEnums::getDesc).orElse(null);
    }
}
