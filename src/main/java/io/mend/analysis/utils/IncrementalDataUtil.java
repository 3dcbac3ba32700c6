/*
 * Converts between JsonNode trees and typed objects through one shared Jackson ObjectMapper. Both
 * directions return null on null input and on conversion failure, logging only the failure.
 */
package io.mend.analysis.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IncrementalDataUtil {

    /**
     * Jackson's ObjectMapper is thread-safe once configured, so one static instance serves all
     * callers.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static <T> T convertFromJsonNodeOrNull(JsonNode jsonNodeOrNull, Class<T> tgtType) {
        // Null input returns null without logging.
        if (null == jsonNodeOrNull) {
            return null;
        }
        try {
            return OBJECT_MAPPER.convertValue(jsonNodeOrNull, tgtType);
        } catch (Exception e) {
            log.warn("Failed to convert JsonNode to {}", tgtType, e);
            return null;
        }
    }

    public static JsonNode convertToJsonNodeOrNull(Object objectOrNull) {
        if (null == objectOrNull) {
            return null;
        }
        try {
            return OBJECT_MAPPER.convertValue(objectOrNull, JsonNode.class);
        } catch (Exception e) {
            log.warn("Failed to convert {} to JsonNode", objectOrNull.getClass().getName(), e);
            return null;
        }
    }
}
