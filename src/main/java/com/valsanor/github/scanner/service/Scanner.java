package com.valsanor.github.scanner.service;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.model.SourceControlScanRequest;

import java.io.File;

/**
 * One kind of scan over a cloned repository. ScanRunner calls scanDirectoryAndUpdate once, then reads
 * both flags to decide the scan's final state.
 */
public interface Scanner {

    /**
     * Runs the scan over the cloned directory; the outcome is reported through the two flags
     * below, not a return value.
     */
    void scanDirectoryAndUpdate(LogContext logContext, SourceControlScanRequest request, File directory);

    /**
     * Read only after scanDirectoryAndUpdate returns.
     */
    boolean isScanSucceeded();

    /**
     * Reported separately from isScanSucceeded.
     */
    boolean isUpdateSucceeded();
}
