package com.lanronex.artifactory.integration.configuration;

import com.lanronex.artifactory.integration.configuration.model.PropertyGroupReport;

/**
 * A configuration that checks its values and records every problem in a report.
 */
public abstract class ConfigurationValidator {

    public abstract void validate(PropertyGroupReport propertyGroupReport);

    /**
     * Both bounds are inclusive: with 1 and 1000, both 1 and 1000 pass, while 0 or 1001 add an
     * error. Nothing is thrown.
     */
    protected void validateInteger(PropertyGroupReport propertyGroupReport, ConfigurationProperty property, int value, int minimum, int maximum) {
        if (value < minimum || value > maximum) {
            propertyGroupReport.addErrorMessage(property, String.format("Value %d is not between %d and %d", value, minimum, maximum));
        }
    }
}
