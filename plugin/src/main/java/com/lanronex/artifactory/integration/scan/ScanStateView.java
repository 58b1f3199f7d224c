/*
 * Jackson-readable view of a scan's state: the constructor binds the JSON fields scanState and
 * message, and the getters return them unchanged.
 */
package com.lanronex.artifactory.integration.scan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import embedded.com.synopsys.integration.blackduck.api.core.BlackDuckView;

public class ScanStateView extends BlackDuckView {
    private final SCAEngineScanState scanState;
    private final String message;

    /**
     * Jackson builds instances through this constructor so both fields stay final; a field absent
     * from the JSON arrives as null.
     */
    @JsonCreator
    public ScanStateView(@JsonProperty("scanState") SCAEngineScanState scanState, @JsonProperty("message") String message) {
        this.scanState = scanState;
        this.message = message;
    }

    public SCAEngineScanState getScanState() {
        return scanState;
    }

    public String getMessage() {
        return message;
    }
}
