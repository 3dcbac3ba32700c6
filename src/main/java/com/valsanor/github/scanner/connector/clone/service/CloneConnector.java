/*
 * Declares a clone-service client: init stores the base URL, sendCloneRequest returns a job ID,
 * and getCloneJobStatus polls that job.
 */
package com.valsanor.github.scanner.connector.clone.service;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.clone.dto.CloneJobStatusResponseDto;

public interface CloneConnector {
    void init(String cloneUrl);
    String sendCloneRequest(LogContext logContext, String cloneUrl, String accessToken, String organizationId);
    CloneJobStatusResponseDto getCloneJobStatus(String jobId);
}
