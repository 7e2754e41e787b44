/*
 * Joins a base URL and a path so that exactly one slash separates them.
 */
package com.syrizo.scrm.common.utils;

/**
 * url 工具
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /** 拼接url，两段之间只保留一个/；前段以://结尾时直接拼接 */
    public static String assembleUrl(String prefix, String path) {
        if (prefix == null || prefix.isEmpty()) {
            return path;
        }
        if (path == null || path.isEmpty()) {
            return prefix;
        }
        if (prefix.endsWith("://")) {
            return prefix + (path.startsWith("/") ? path.substring(1) : path);
        }
        boolean slashEnd = prefix.endsWith("/");
        boolean slashStart = path.startsWith("/");
        if (slashEnd && slashStart) {
            return prefix + path.substring(1);
        }
        // Examples: ("a", "b") and ("a/", "b") both give "a/b".
        return slashEnd || slashStart ? prefix + path : prefix + "/" + path;
    }
}
