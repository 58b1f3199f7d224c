/*
 * Maps each general setting to its key in the properties file: the LanroNex URL and API token, the
 * integration server's name and id, and the searcher limit.
 */
package com.lanronex.artifactory.integration.configuration;

public enum GeneralProperty implements ConfigurationProperty {
    LANRONEX_URL("lanronex.url"),
    LANRONEX_API_TOKEN("lanronex.api.token"),
    INTEGRATION_SERVER_NAME("lanronex.integration.server.name"),
    INTEGRATION_SERVER_ID("lanronex.integration.server.id"),
    ARTIFACTORY_SEARCHER_VALUE("lanronex.artifactory.searcher.limit");

    private final String key;

    GeneralProperty(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
