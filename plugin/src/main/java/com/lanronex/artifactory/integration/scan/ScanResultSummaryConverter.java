/*
 * Turns each of the three kinds of LanroNex response (a scan state, a page of component results,
 * or a stream update) into the ScanResultSummary that is annotated on an artifact. Result pages
 * are reduced to one policy status and one list of distinct policy names.
 */
package com.lanronex.artifactory.integration.scan;

import embedded.com.synopsys.integration.blackduck.api.generated.enumeration.ProjectVersionComponentPolicyStatusType;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class ScanResultSummaryConverter {

    public ScanResultSummary fromScanState(ScanStateView scanStateView) {
        // Keeps only the state and message; policy status and BOM URL stay null and the policy
        // list is empty.
        return new ScanResultSummary(scanStateView.getScanState(), scanStateView.getMessage(), null, null, List.of());
    }

    /**
     * The worst policy status of the components (the status enum lists them from best to worst) and their distinct
     * violated policy names.
     */
    public ScanResultSummary fromComponentResults(ScanResultPage scanResultPage) {
        // Components without a status are skipped; a page with no items, or only null statuses,
        // yields NOT_IN_VIOLATION.
        ProjectVersionComponentPolicyStatusType policyStatus = scanResultPage.getItems().stream()
                .map(ScanResultPage.ComponentPolicyResult::policyStatus)
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .orElse(ProjectVersionComponentPolicyStatusType.NOT_IN_VIOLATION);
        List<String> violatedPolicyNames = distinctNames(scanResultPage.getItems().stream().map(ScanResultPage.ComponentPolicyResult::violatedPolicyNames));
        return new ScanResultSummary(SCAEngineScanState.SUCCESS, null, policyStatus, scanResultPage.getLwBomUrl(), violatedPolicyNames);
    }

    public ScanResultSummary fromComponentUpdate(ComponentLwBomUpdate componentUpdate) {
        // The update's own status is used as is, and a null name list becomes an empty list.
        return new ScanResultSummary(SCAEngineScanState.SUCCESS, null, componentUpdate.getPolicyStatus(), componentUpdate.getLwBomUrl(), distinctNames(Stream.of(componentUpdate.getViolatedPolicyNames())));
    }

    private List<String> distinctNames(Stream<List<String>> names) {
        // Null lists are dropped and duplicates removed in first-seen order; for example
        // ["A","B"], null and ["B","C"] give ["A","B","C"].
        return names.filter(Objects::nonNull).flatMap(Collection::stream).distinct().toList();
    }
}
