package com.syrizo.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 摘要
 */
public final class MD5Utils {

    private MD5Utils() {
    }

    /** 字符串（UTF-8）的 MD5，32 位小写十六进制；null 得 null */
    public static String MD5(String text) {
        // An empty string hashes normally. Only null maps to null.
        return text == null ? null : DigestUtils.md5Hex(text);
    }
}
