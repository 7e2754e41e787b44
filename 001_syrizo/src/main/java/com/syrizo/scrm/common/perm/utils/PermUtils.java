/*
 * Builds permission codes and request paths that carry an optional prefix; a blank prefix leaves
 * the code or path unchanged.
 */
package com.syrizo.scrm.common.perm.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 权限码、权限路径工具
 */
public final class PermUtils {
    private PermUtils() {
    }

    /** 权限码：[前缀:]模块id:方法id */
    public static String getCodeWithPrefix(String prefix, Integer moduleId, Integer methodId) {
        // Example: prefix "crm", module 3 and method 7 give "crm:3:7", and a blank prefix gives
        // "3:7"; a null id is concatenated as "null".
        String code = moduleId + ":" + methodId;
        return StringUtils.isBlank(prefix) ? code : prefix + ":" + code;
    }

    /** 带前缀的请求路径：/前缀/路径 */
    public static String getPathWithPrefix(String prefix, String path) {
        String p = path == null ? "" : path;
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        if (StringUtils.isBlank(prefix)) {
            return p;
        }
        // Slashes are stripped from both ends of the prefix, and a path already under the prefix
        // is kept as is. With prefix "/crm/", "/crm/a" stays "/crm/a" and "a" becomes "/crm/a"; a
        // null path becomes "/crm/".
        String pre = StringUtils.strip(prefix, "/");
        return p.startsWith("/" + pre + "/") ? p : "/" + pre + p;
    }
}
