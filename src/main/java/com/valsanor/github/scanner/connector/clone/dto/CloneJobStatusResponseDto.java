package com.valsanor.github.scanner.connector.clone.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * State of a clone job; once COMPLETED, repositoryUrl is the git URL of the persisted clone.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloneJobStatusResponseDto {
    /**
     * Status is compared as text with these. GitConnectorImpl treats anything but IN_PROGRESS and
     * COMPLETED as a failure.
     */
    public static final String IN_PROGRESS = "IN_PROGRESS";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";

    private String jobId;
    private String status;
    private String message;
    private String repositoryUrl;
}
