/*
 * Gives the whole program one shared Jackson ObjectMapper; the private constructor prevents
 * instances.
 */
package com.lanronex.artifactory.integration;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {
    private JsonUtil() {
    }

    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
