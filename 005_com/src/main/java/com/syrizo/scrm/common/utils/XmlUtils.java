/*
 * Serializes objects to XML with one shared XmlMapper that leaves out null fields.
 */
package com.syrizo.scrm.common.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

/**
 * xml 工具，按对象上的jackson xml注解序列化
 */
public final class XmlUtils {
    private static final XmlMapper MAPPER = XmlMapper.builder()
            .serializationInclusion(JsonInclude.Include.NON_NULL).build();

    private XmlUtils() {
    }

    public static String obj2Xml(Object obj) throws JsonProcessingException {
        // Serialization failures are thrown to the caller as JsonProcessingException.
        return MAPPER.writeValueAsString(obj);
    }
}
