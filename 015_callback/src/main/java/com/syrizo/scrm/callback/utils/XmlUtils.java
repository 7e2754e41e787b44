/*
 * Parses XML text into an instance of a given class with one Jackson XmlMapper shared through the
 * single enum constant; failures are logged and yield null.
 */
package com.syrizo.scrm.callback.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum  XmlUtils {

    INSTANCE;
    private static final Logger log = LoggerFactory.getLogger(XmlUtils.class);

    private XmlMapper xmlMapper = new XmlMapper();

    XmlUtils() {
        xmlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Unknown XML elements are skipped rather than raising errors, so extra fields in a
        // payload don't break parsing.
        xmlMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }


    public static <T> T xml2Obj(String content, Class<T> valueType) {
        try {
            return INSTANCE.xmlMapper.readValue(content, valueType);
        } catch (IOException e) {
            e.printStackTrace();
            log.error("Parse xml failed, content={}", content, e);
        }
        // Reached after any IOException, including malformed XML, so callers must handle null.
        return null;
    }
}
