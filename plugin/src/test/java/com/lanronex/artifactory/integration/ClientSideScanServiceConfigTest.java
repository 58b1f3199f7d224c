/*
 * Tests ClientSideScanServiceConfig.Builder fed the two LANRONEX_CLIENT_SCAN properties as map
 * entries. A blank URL gives no URL and the default timeout, while bad values surface as one
 * IllegalArgumentException.
 */
package com.lanronex.artifactory.integration;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientSideScanServiceConfigTest {

    private static ClientSideScanServiceConfig build(String url, String timeout) {
        return new ClientSideScanServiceConfig.Builder()
                .withProperties(Set.of(Map.entry("LANRONEX_CLIENT_SCAN_URL", url), Map.entry("LANRONEX_CLIENT_SCAN_HTTP_TIMEOUT", timeout)))
                .build();
    }

    @Test
    void blankUrlBuildsWithoutUrlAndWithTheDefaultTimeout() {
        // A URL of one space counts as blank and an empty timeout as unset, so neither is
        // rejected.
        ClientSideScanServiceConfig config = build(" ", "");
        assertNull(config.getClientSideScanUrl());
        assertEquals(ClientSideScanServiceConfig.DEFAULT_HTTP_TIMEOUT, config.getHttpTimeout());
    }

    @Test
    void oneBuildReportsBothAMalformedUrlAndATooShortTimeout() {
        // Both problems appear in one message, so the builder gathers every error before throwing;
        // 60 is below the minimum timeout.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> build("not a url", "60"));
        assertTrue(error.getMessage().contains("Server URL (not a url) is not valid"), error.getMessage());
        assertTrue(error.getMessage().contains("Timeout (60) should be greater than or equal to the minimum"), error.getMessage());
    }

    @Test
    void nonNumericTimeoutBesideAUrlIsReported() {
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> build("http://127.0.0.1:8089", "soon"));
        assertTrue(error.getMessage().contains("HTTP Timeout (soon) is not valid"), error.getMessage());
    }
}
