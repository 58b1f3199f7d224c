/*
 * Holds one event from LanroNex's update stream, filled in from JSON, which names a lightweight
 * BOM and its new policy status and violated policy names.
 */
package com.lanronex.artifactory.integration.scan;

import embedded.com.synopsys.integration.blackduck.api.generated.enumeration.ProjectVersionComponentPolicyStatusType;

import java.util.List;
import java.util.Optional;

/**
 * One event of the LanroNex update stream: the new policy outcome of a lightweight BOM.
 */
public class ComponentLwBomUpdate {
    private String lwBomId;
    private String lwBomUrl;
    private ProjectVersionComponentPolicyStatusType policyStatus;
    private List<String> violatedPolicyNames;

    /**
     * Optional because the event may carry no BOM id; the other getters return their raw values,
     * which may be null.
     */
    public Optional<String> getLwBomId() {
        return Optional.ofNullable(lwBomId);
    }

    public String getLwBomUrl() {
        return lwBomUrl;
    }

    public ProjectVersionComponentPolicyStatusType getPolicyStatus() {
        return policyStatus;
    }

    public List<String> getViolatedPolicyNames() {
        // May be null; the converter treats a null list as no names.
        return violatedPolicyNames;
    }
}
