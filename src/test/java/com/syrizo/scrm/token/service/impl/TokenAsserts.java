package com.syrizo.scrm.token.service.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

/** Checks shared by the token tests: an access token of the WeChat Work stand-in names its corp, and lives two hours. */
public final class TokenAsserts {

    private TokenAsserts() {
    }

    public static String uid() {
        // A UUID without dashes has 32 hex digits; the first 16 are kept. That is short enough to
        // sit inside ids such as "wwa" + uid.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** Asserts that token is an access token of corpId (the stand-in's tokens carry their corp id in hex); answers it. */
    public static String assertTokenOf(String kind, String corpId, String token) {
        // The corp id's UTF-8 bytes are read as one positive number and printed in hex. For
        // example, kind "wwat" and corpId "ab" (bytes 0x61 0x62) give the prefix "wwat_6162_".
        String prefix = kind + "_" + String.format("%x", new BigInteger(1, corpId.getBytes(StandardCharsets.UTF_8))) + "_";
        assertTrue(token != null && token.startsWith(prefix), token + " is no " + kind + " token of " + corpId);
        return token;
    }

    /** Asserts that expireTime lies two hours (the stand-in's expires_in 7200) from now. */
    public static void assertExpiresInTwoHours(Date expireTime) {
        long inTwoHours = System.currentTimeMillis() + 7200_000L;
        // One minute of slack either way covers the time between the write and this check.
        assertTrue(expireTime != null && Math.abs(expireTime.getTime() - inTwoHours) < 60_000L, "expires " + expireTime);
    }
}
