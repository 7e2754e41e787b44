/*
 * Builds the sorted query-string form of parameters used when signing.
 */
package com.syrizo.scrm.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 签名参数拼接
 */
public final class SignUtil {
    private SignUtil() {
    }

    /**
     * 参数按key的ASCII升序拼成 key1=value1&key2=value2
     *
     * @param paraMap    参数，null值按空串
     * @param urlEncode  是否对value做UTF-8 URL编码
     * @param keyToLower key是否转小写
     */
    public static String formatUrlMap(Map<String, Object> paraMap, boolean urlEncode, boolean keyToLower) {
        // TreeMap orders keys by String comparison, which for ASCII keys is ASCII order. A null
        // map or a null key throws NullPointerException.
        Map<String, Object> sorted = new TreeMap<>(paraMap);
        List<String> pairs = new ArrayList<>(sorted.size());
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            // Lowercasing happens after sorting, so {"a":1,"B":2} with keyToLower gives "b=2&a=1",
            // because "B" sorts before "a".
            String key = keyToLower ? entry.getKey().toLowerCase(Locale.ROOT) : entry.getKey();
            String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
            if (urlEncode) {
                try {
                    // URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
                    value = URLEncoder.encode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            pairs.add(key + "=" + value);
        }
        return String.join("&", pairs);
    }
}
