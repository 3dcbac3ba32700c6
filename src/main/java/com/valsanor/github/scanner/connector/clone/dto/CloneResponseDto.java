package com.valsanor.github.scanner.connector.clone.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The clone service's answer to a clone request: the id of the job to poll.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloneResponseDto {
    /**
     * Unknown fields are ignored, so extra fields in the answer do not fail parsing.
     */
    private String jobId;
}
