package com.valsanor.github.scanner.model.queue;

import lombok.Data;

/**
 * Outcome of one scan phase in a queue message.
 */
@Data
public class PhaseStatus {
    private String message;
    private String duration;
    /**
     * A primitive, so 0 when unset; errorType may be null.
     */
    private int exitCode;
    private ScmPhase errorType;
}
