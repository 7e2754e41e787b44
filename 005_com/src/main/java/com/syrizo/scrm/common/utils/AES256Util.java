/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode with PKCS5 padding, using a key derived
 * from a shared secret, and carries the ciphertext as URL-safe Base64. Both directions build a
 * fresh Cipher on each call and get the key from key(secret), so both sides must use the same
 * secret string.
 */
package com.syrizo.scrm.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 与对接方交换参数用的 AES-256 加解密：密钥为 secret 的 SHA-256，AES/ECB/PKCS5Padding，密文为 URL 安全的 Base64
 */
public final class AES256Util {

    private AES256Util() {
    }

    public static String encode(String content, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(secret));
        return Base64.getUrlEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decode(String content, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(secret));
        // The URL decoder rejects text containing + or / from a standard Base64 encoder with
        // IllegalArgumentException. A different secret usually fails in doFinal on the padding
        // check.
        return new String(cipher.doFinal(Base64.getUrlDecoder().decode(content)), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String secret) throws Exception {
        // SHA-256 gives 32 bytes for a secret of any length, which makes the key an AES-256 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
