package com.syrizo.scrm.token.utils;

import java.security.SecureRandom;

/**
 * Random Token and EncodingAESKey for WeChat Work's callback settings: the Token is up to 32
 * letters and digits, the EncodingAESKey exactly 43.
 */
public class TokenGen {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private TokenGen() {
    }

    public static String getRandomToken() {
        return random(32);
    }

    public static String getRandomAESKey() {
        return random(43);
    }

    private static String random(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits. The lengths are 32
            // for the Token and 43 for the EncodingAESKey, which must be exactly 43.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
