package com.lanronex.artifactory.integration.scan;

/**
 * Outcome of an archive upload; BUSY means LanroNex asked to retry later.
 */
public enum UploadResponse {
    SUCCESS,
    BUSY,
    /**
     * Unlike BUSY, this is not a request to retry later.
     */
    FAILED
}
