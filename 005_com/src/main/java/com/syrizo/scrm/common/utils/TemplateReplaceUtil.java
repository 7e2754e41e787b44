/*
 * Fills message templates by plain substring replacement, with no pattern syntax.
 */
package com.syrizo.scrm.common.utils;

import java.util.Map;

/**
 * 消息模板的占位符替换: 占位符原样(含 ${} 或 {})作为 key
 */
public final class TemplateReplaceUtil {

    private TemplateReplaceUtil() {
    }

    /** 把模板中每个 key 的所有出现替换为对应的值; 模板为 null 时返回 null */
    public static String render(String template, Map<String, String> params) {
        if (template == null || params == null) {
            // A null params map returns the template unchanged.
            return template;
        }
        String result = template;
        // Pairs are applied in the map's iteration order. Later keys also match text inserted by
        // earlier values, so a value containing another key gets replaced too.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            result = replace(result, entry.getKey(), entry.getValue());
        }
        return result;
    }

    /** 把模板中 placeholder 的所有出现替换为 value(null 视作 "") */
    public static String replace(String template, String placeholder, String value) {
        if (template == null || placeholder == null) {
            return template;
        }
        return template.replace(placeholder, value == null ? "" : value);
    }
}
