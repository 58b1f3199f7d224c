/*
 * Tests how ArtifactSearcherConfig reads the searcher limit from plain Properties and how validate
 * reports a bad limit. Each check builds the config through ConfigurationPropertyManager, and the
 * helper runs validate into a fresh PropertyGroupReport so errors can be inspected.
 */
package com.lanronex.artifactory.integration;

import com.lanronex.artifactory.integration.configuration.ConfigurationPropertyManager;
import com.lanronex.artifactory.integration.configuration.GeneralProperty;
import com.lanronex.artifactory.integration.configuration.model.PropertyGroupReport;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArtifactSearcherConfigTest {

    /**
     * Validation writes into the report rather than throwing, so the report is returned for the
     * assertions.
     */
    private static PropertyGroupReport validate(Properties properties) {
        ArtifactSearcherConfig config = ArtifactSearcherConfig.createFromProperties(new ConfigurationPropertyManager(properties));
        PropertyGroupReport report = new PropertyGroupReport();
        config.validate(report);
        return report;
    }

    @Test
    void absentLimitFallsBackToTheDefaultAndPasses() {
        Properties properties = new Properties();
        assertEquals(100, ArtifactSearcherConfig.createFromProperties(new ConfigurationPropertyManager(properties)).getArtifactSearcherLimit());
        assertFalse(validate(properties).hasErrors());
    }

    @Test
    void limitOfZeroIsKeptAndReportedByValidate() {
        Properties properties = new Properties();
        // Zero is not replaced by the default of 100: creation keeps it, and only validate flags
        // it, naming the property key in the error report.
        properties.setProperty(GeneralProperty.ARTIFACTORY_SEARCHER_VALUE.getKey(), "0");
        PropertyGroupReport report = validate(properties);
        assertTrue(report.hasErrors());
        assertTrue(report.getErrorReport().contains(GeneralProperty.ARTIFACTORY_SEARCHER_VALUE.getKey()), report.getErrorReport());
    }
}
