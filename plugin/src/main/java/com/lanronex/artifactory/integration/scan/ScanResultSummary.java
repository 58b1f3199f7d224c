/*
 * Holds the outcome annotated on an artifact. A state-only summary carries a scan state and
 * message, with no policy status or BOM URL and an empty policy list. A result summary is SUCCESS
 * with a policy status, an optional BOM URL and the violated policy names.
 */
package com.lanronex.artifactory.integration.scan;

import embedded.com.synopsys.integration.blackduck.api.generated.enumeration.ProjectVersionComponentPolicyStatusType;

import java.util.List;
import java.util.Optional;

/**
 * What is annotated on an artifact once LanroNex has a state or result for its scan.
 */
public class ScanResultSummary {
    private final SCAEngineScanState scanStatus;
    /**
     * Set only for state-only summaries; result summaries pass null.
     */
    private final String message;
    /**
     * Null in state-only summaries.
     */
    private final ProjectVersionComponentPolicyStatusType policyStatus;
    private final String lwBomUrl;
    private final List<String> violatingPolicies;

    public ScanResultSummary(SCAEngineScanState scanStatus, String message, ProjectVersionComponentPolicyStatusType policyStatus, String lwBomUrl, List<String> violatingPolicies) {
        this.scanStatus = scanStatus;
        this.message = message;
        this.policyStatus = policyStatus;
        this.lwBomUrl = lwBomUrl;
        this.violatingPolicies = violatingPolicies;
    }

    public SCAEngineScanState getScanStatus() {
        return scanStatus;
    }

    public String getMessage() {
        return message;
    }

    public ProjectVersionComponentPolicyStatusType getPolicyStatus() {
        return policyStatus;
    }

    /**
     * Optional because state-only summaries and pages without a URL have none.
     */
    public Optional<String> getLwBomUrl() {
        return Optional.ofNullable(lwBomUrl);
    }

    public List<String> getViolatingPolicies() {
        // Never null when built by ScanResultSummaryConverter: it is either List.of() or a
        // de-duplicated list.
        return violatingPolicies;
    }
}
