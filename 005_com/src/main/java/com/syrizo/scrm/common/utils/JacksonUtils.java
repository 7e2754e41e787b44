/*
 * Shares one ObjectMapper that skips JSON properties missing from the target class instead of
 * failing on them. Any reconfiguration affects every caller.
 */
package com.syrizo.scrm.common.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 共享的 ObjectMapper
 */
public final class JacksonUtils {
    private static final ObjectMapper INSTANCE = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JacksonUtils() {
    }

    public static ObjectMapper getInstance() {
        return INSTANCE;
    }
}
