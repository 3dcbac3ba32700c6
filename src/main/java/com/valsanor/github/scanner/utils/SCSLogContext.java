/*
 * Log context that adds a scan context and a scan request id to the inherited context id, and
 * renders all three in toString as key=value parts joined by semicolons. The two added fields are
 * plain mutable values set through setters.
 */
package com.valsanor.github.scanner.utils;

import com.valsanor.common.logging.LogContext;

import org.apache.commons.lang3.StringUtils;

public class SCSLogContext extends LogContext {

    private static final long serialVersionUID = -2906538388175223689L;

    private static final String SEPARATOR = ";";

    private static final String CONTEXT_FORMAT = "CTX=";

    private static final String SCAN_CONTEXT = "SCAN_CTX=";

    private static final String SCAN_REQUEST_ID = "SCAN_ID=";

    private String requestCtx;

    private String requestId;

    /**
     * Each part appears only when present: contextId when non-null, the other two when not blank.
     * For example, contextId 42, requestCtx abc and a blank requestId give CTX=42;SCAN_CTX=abc.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (contextId != null) {
            appendParameter(sb, CONTEXT_FORMAT, String.valueOf(contextId), false);
        }

        if (StringUtils.isNotBlank(requestCtx)) {
            appendParameter(sb, SCAN_CONTEXT, requestCtx, true);
        }

        if (StringUtils.isNotBlank(requestId)) {
            appendParameter(sb, SCAN_REQUEST_ID, requestId, true);
        }

        return sb.toString();
    }

    public String getRequestCtx() {
        return requestCtx;
    }

    public void setRequestCtx(String requestCtx) {
        this.requestCtx = requestCtx;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * The separator is written before the key, so the caller decides whether the part is joined to
     * an earlier one.
     */
    private void appendParameter(StringBuilder sb, String key, String value, boolean addSeparator) {
        if (addSeparator) {
            sb.append(SEPARATOR);
        }
        sb.append(key);
        sb.append(value);
    }
}
