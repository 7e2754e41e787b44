/*
 * Wraps one shared ObjectMapper that ignores unknown JSON properties when reading. obj2Str logs
 * failures and returns null. The str2Obj and str2List readers pass parse errors on as IOException.
 * toMap accepts either a JSON string or an object. Every method returns null for null input.
 */
package com.syrizo.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * jackson 序列化工具
 */
public final class JacksonUtil {
    private static final Logger log = LoggerFactory.getLogger(JacksonUtil.class);

    /**
     * A configured ObjectMapper is thread-safe, so this single instance serves all callers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JacksonUtil() {
    }

    /** 对象转json字符串，失败时返回null */
    public static String obj2Str(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            log.error("obj2Str failed", e);
            return null;
        }
    }

    public static <T> T str2Obj(String json, Class<T> clazz) throws IOException {
        return json == null ? null : MAPPER.readValue(json, clazz);
    }

    public static <T> T str2Obj(String json, TypeReference<T> type) throws IOException {
        return json == null ? null : MAPPER.readValue(json, type);
    }

    public static <T> List<T> str2List(String json, Class<T> clazz) throws IOException {
        // Builds a List type of clazz at runtime because generic types are erased. For example,
        // str2List with Foo.class yields a List of Foo rather than a List of maps.
        return json == null ? null
                : MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
    }

    /** json字符串或对象转map，json格式错误时抛UncheckedIOException */
    public static Map<String, Object> toMap(Object obj) {
        if (obj == null) {
            return null;
        }
        TypeReference<Map<String, Object>> type = new TypeReference<Map<String, Object>>() {
        };
        // A non-string object is converted through the mapper without producing JSON text, so a
        // bean or map becomes a Map keyed by property names.
        if (!(obj instanceof String)) {
            return MAPPER.convertValue(obj, type);
        }
        try {
            // A String is parsed as JSON, not converted, so the text {"a":1} gives a map with key
            // a and value 1. A plain non-JSON string fails here.
            return MAPPER.readValue((String) obj, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
