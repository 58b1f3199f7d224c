package com.lanronex.artifactory.integration.configuration;

/**
 * A key of the plug-in's properties file.
 */
public interface ConfigurationProperty {
    /**
     * The exact key looked up in the properties file, for example lanronex.url.
     */
    String getKey();
}
