/*
 * Makes a string usable as an Excel sheet name.
 */
package com.syrizo.scrm.common.utils;

/**
 * Excel 工具
 */
public final class ExcelUtil {

    private ExcelUtil() {
    }

    /**
     * 把 sheet 名里不允许的字符（\ / ? * [ ] :）换成 replacement；空名为 "Sheet1"，超过 31 个字符的截断
     */
    public static String replaceSpecialChar(String name, String replacement) {
        if (name == null || name.isEmpty()) {
            return "Sheet1";
        }
        // replacement goes through replaceAll, so $ and \ in it act as group references and
        // escapes. "a/b:c" with "_" gives "a_b_c".
        String result = name.replaceAll("[\\\\/?*\\[\\]:]", replacement);
        // The cut happens after replacing, so a multi-character replacement can push text past 31
        // and lose the tail.
        return result.length() > 31 ? result.substring(0, 31) : result;
    }
}
