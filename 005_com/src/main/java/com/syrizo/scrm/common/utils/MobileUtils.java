/*
 * Checks mainland mobile numbers and masks them for display, either one at a time or across a list
 * in place.
 */
package com.syrizo.scrm.common.utils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 手机号工具
 */
public final class MobileUtils {
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    private MobileUtils() {
    }

    /** 是否为大陆手机号 */
    public static boolean isPhone(String mobile) {
        // Surrounding spaces are trimmed before matching, so " 13812345678 " passes; null gives
        // false.
        return mobile != null && PHONE.matcher(mobile.trim()).matches();
    }

    /** 手机号脱敏：保留前3后4位，中间用*代替 */
    public static String encryptMobile(String mobile) {
        // null and strings shorter than seven characters come back unchanged.
        if (mobile == null || mobile.length() < 7) {
            return mobile;
        }
        // Example: "13812345678" keeps "138" and "5678" with four stars between them, giving
        // "138****5678".
        int end = mobile.length() - 4;
        StringBuilder sb = new StringBuilder(mobile.substring(0, 3));
        for (int i = 3; i < end; i++) {
            sb.append('*');
        }
        return sb.append(mobile.substring(end)).toString();
    }

    /** 列表中的手机号逐个脱敏（原地替换），返回该列表 */
    public static List<String> encryptMobile(List<String> mobiles) {
        if (mobiles != null) {
            // Modifies the caller's list; an unmodifiable list throws
            // UnsupportedOperationException.
            mobiles.replaceAll(MobileUtils::encryptMobile);
        }
        return mobiles;
    }
}
