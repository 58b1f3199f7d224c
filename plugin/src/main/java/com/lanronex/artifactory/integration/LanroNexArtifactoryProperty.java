/*
 * Lists the artifact properties the plug-in writes, each built by putting the shared prefix in
 * front of its short name.
 */
package com.lanronex.artifactory.integration;

/**
 * The properties the plug-in writes on artifacts.
 */
public enum LanroNexArtifactoryProperty {
    SCAAAS_SCAN_ID("scaaas.scanId"),
    SCAAAS_SCAN_STATUS("scaaas.scanStatus"),
    SCAAAS_LAST_UPDATE("scaaas.lastUpdate"),
    SCAAAS_FAILED_COUNT("scaaas.failedCount"),
    SCAAAS_SCAN_FAILURE_MESSAGE("scaaas.scanFailureMessage"),
    SCAAAS_POLICY_STATUS("scaaas.policyStatus"),
    SCAAAS_LW_BOM_URL("scaaas.lwBomUrl"),
    SCAAAS_LW_BOM_ID("scaaas.lwBomId"),
    SCAAAS_VIOLATING_POLICY_RULES("scaaas.violatingPolicyRules");

    /**
     * Must stay a compile-time constant, because an enum constructor may only read static fields
     * that are constants.
     */
    private static final String PROPERTY_PREFIX = "lanronex.";

    private final String propertyName;

    LanroNexArtifactoryProperty(String propertyName) {
        // For example, SCAAAS_FAILED_COUNT becomes "lanronex.scaaas.failedCount".
        this.propertyName = PROPERTY_PREFIX + propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
