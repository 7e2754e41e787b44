package com.syrizo.scrm.common.utils;

import java.util.Collection;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 哈希工具
 */
public final class HashUtils {
    private HashUtils() {
    }

    /** 按顺序拼接后的md5 */
    public static String hash(Collection<String> keys) {
        return DigestUtils.md5Hex(keys == null ? "" : String.join("\u0001", keys));
    }
}
