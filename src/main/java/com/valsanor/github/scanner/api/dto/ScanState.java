package com.valsanor.github.scanner.api.dto;

/**
 * States of a scan request as reported to the backend; name() is what is sent.
 */
public enum ScanState {
    /**
     * Renaming a constant changes the text the backend receives.
     */
    CLONING, SCANNING, DONE, FAILED, PENDING_RETRY
}
