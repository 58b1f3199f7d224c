package com.lanronex.artifactory.integration.configuration;

public enum GeneralProperty implements ConfigurationProperty {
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
