package com.lanronex.artifactory.integration.scan;

/**
 * The state of an artifact scan on the LanroNex server.
 */
public enum SCAEngineScanState {
    /**
     * Jackson maps scanState JSON values to these names, so renaming a constant changes the
     * accepted input.
     */
    IN_PROGRESS,
    SUCCESS,
    FAILURE
}
