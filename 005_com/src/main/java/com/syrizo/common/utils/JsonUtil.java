/*
 * Delegates to JacksonUtil.obj2Str, so null input or a serialisation failure yields null.
 */
package com.syrizo.common.utils;

/**
 * json 工具
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    /** 对象转json字符串，失败时返回null */
    public static String toStr(Object obj) {
        return JacksonUtil.obj2Str(obj);
    }
}
