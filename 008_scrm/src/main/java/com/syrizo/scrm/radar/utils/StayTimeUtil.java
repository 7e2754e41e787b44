/*
 * Formats a millisecond stay duration as a Chinese minutes-and-seconds label.
 */
package com.syrizo.scrm.radar.utils;

/**
 * 停留时长转换工具
 *
 */
public final class StayTimeUtil {

    private StayTimeUtil() {
    }

    public static String transTime(Long stayTime) {
        String timeStr;
        // Integer division drops leftover milliseconds, so 1999 gives 1秒.
        long second = stayTime / 1000;
        if (second < 60) {
            timeStr = second + "秒";
        } else {
            long min = second / 60;
            long sec = second % 60;
            // Whole minutes omit the seconds: 120000 gives 2分, while 125000 gives 2分5秒.
            if (sec == 0) {
                timeStr = min + "分";
            } else {
                timeStr = min + "分" + sec + "秒";
            }
        }
        return timeStr;
    }
}
