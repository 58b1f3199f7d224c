/*
 * Holds the JSON page returned for a finished scan: its component policy results, handed to Page
 * as the items, and the lightweight BOM URL.
 */
package com.lanronex.artifactory.integration.scan;

import com.lanronex.artifactory.integration.Page;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import embedded.com.synopsys.integration.blackduck.api.generated.enumeration.ProjectVersionComponentPolicyStatusType;

import java.util.List;

/**
 * The components of a finished scan with their policy results, and the URL of its lightweight BOM.
 */
public class ScanResultPage extends Page<ScanResultPage.ComponentPolicyResult> {
    private final String lwBomUrl;

    /**
     * Jackson builds the page through this constructor, reading the "items" and "lwBomUrl" fields
     * of the response.
     */
    @JsonCreator
    public ScanResultPage(@JsonProperty("items") List<ComponentPolicyResult> items, @JsonProperty("lwBomUrl") String lwBomUrl) {
        super(items);
        this.lwBomUrl = lwBomUrl;
    }

    public String getLwBomUrl() {
        return lwBomUrl;
    }

    /**
     * Either component may be null; the converter skips null statuses and null name lists.
     */
    public record ComponentPolicyResult(ProjectVersionComponentPolicyStatusType policyStatus, List<String> violatedPolicyNames) {
    }
}
