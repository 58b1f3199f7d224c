/*
 * Checked exception for failed scan operations, with constructors for a message, a cause, or both.
 */
package com.lanronex.artifactory.integration.scan;

public class ScanException extends Exception {

    public ScanException(String message) {
        super(message);
    }

    public ScanException(Throwable cause) {
        super(cause);
    }

    public ScanException(String message, Throwable cause) {
        super(message, cause);
    }
}
