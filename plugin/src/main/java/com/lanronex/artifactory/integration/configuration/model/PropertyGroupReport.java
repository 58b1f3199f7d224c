package com.lanronex.artifactory.integration.configuration.model;

import com.lanronex.artifactory.integration.configuration.ConfigurationProperty;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.stream.Collectors;

/**
 * The validation errors of a group of properties, kept per property.
 */
public class PropertyGroupReport {
    /**
     * The linked multimap keeps insertion order across properties and allows several messages per
     * property, including duplicates.
     */
    private final ListMultimap<ConfigurationProperty, String> errorMessages = LinkedListMultimap.create();

    public void addErrorMessage(ConfigurationProperty property, String errorMessage) {
        errorMessages.put(property, errorMessage);
    }

    public boolean hasErrors() {
        return !errorMessages.isEmpty();
    }

    /**
     * One line per error: the property's key, then the message.
     */
    public String getErrorReport() {
        // Gives an empty string when there are no errors. Two errors give two "key: message" lines
        // joined by the platform line separator.
        return errorMessages.entries().stream()
                .map(entry -> entry.getKey().getKey() + ": " + entry.getValue())
                .collect(Collectors.joining(System.lineSeparator()));
    }
}
