// Stand-in for the agent library's service client (org.lorlerix.agent.client), which is not in the tree.
package org.lorlerix.agent.client;

/**
 * A request to the service failed: the HTTP status it answered with (0 when no answer came) and the
 * reason.
 */
public class WssServiceException extends Exception {
    private final int statusCode;

    public WssServiceException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
