/*
 * Gives typed access to the plug-in properties by ConfigurationProperty key, trimming values and
 * turning blanks into null.
 */
package com.lanronex.artifactory.integration.configuration;

import embedded.org.apache.commons.lang3.StringUtils;

import java.util.Properties;

/**
 * Reads the plug-in's properties; a blank value counts as absent.
 */
public class ConfigurationPropertyManager {
    private final Properties properties;

    public ConfigurationPropertyManager(Properties properties) {
        this.properties = properties;
    }

    public String getProperty(ConfigurationProperty property) {
        // For example, "  " gives null and " 42 " gives "42".
        return StringUtils.trimToNull(properties.getProperty(property.getKey()));
    }

    public Integer getIntegerProperty(ConfigurationProperty property) {
        String value = getProperty(property);
        // A value that is not a whole number throws NumberFormatException to the caller; an absent
        // one gives null.
        return value == null ? null : Integer.valueOf(value);
    }
}
