/*
 * Holds a per-run log context ID and lets callers read or replace it.
 */
package com.valsanor.common.logging;

import java.util.Date;
import java.util.Random;
import java.util.UUID;

public class LogContext {
    private static final String DASH = "-";
    private static final String EMPTY = "";

    protected String contextId;

    public LogContext() {
        // The ID joins a random digit from 0 to 3, a dashless UUID and the current epoch
        // milliseconds.
        contextId = new Random().nextInt(4) + UUID.randomUUID().toString().replace(DASH, EMPTY) + new Date().getTime();
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }
}
