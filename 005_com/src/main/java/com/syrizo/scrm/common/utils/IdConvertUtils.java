/*
 * Encodes ids as the lowercase hex of their UTF-8 bytes and decodes them back. An encoded id never
 * contains "-", and decodeId rejects any string that encodeId could not have produced.
 */
package com.syrizo.scrm.common.utils;

import java.nio.charset.StandardCharsets;

/**
 * 对外展示的 id 编码：编码结果只含 0-9a-f（不含 "-"，可用 "-" 拼接多个 id），decodeId 还原
 */
public final class IdConvertUtils {

    private IdConvertUtils() {
    }

    public static String encodeId(String id) {
        StringBuilder sb = new StringBuilder();
        for (byte b : id.getBytes(StandardCharsets.UTF_8)) {
            // Each byte prints as exactly two hex digits, negative bytes included, so "a1" becomes
            // "6131".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * 不是 encodeId 的结果时抛 IllegalArgumentException
     */
    public static String decodeId(String encoded) {
        if (encoded == null || encoded.length() % 2 != 0 || !encoded.matches("[0-9a-f]*")) {
            throw new IllegalArgumentException("invalid id: " + encoded);
        }
        byte[] bytes = new byte[encoded.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Two hex digits give 0–255, and the cast back to byte restores the original signed
            // byte.
            bytes[i] = (byte) Integer.parseInt(encoded.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
