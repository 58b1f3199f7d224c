package com.lanronex.artifactory.integration.modules.scaaas;

/**
 * The scan status written on an artifact.
 */
public enum ScanAsAServiceScanStatus {
    /**
     * Artifacts in this state are the ones updateResults checks again.
     */
    PROCESSING,
    SUCCESS,
    FAILED
}
