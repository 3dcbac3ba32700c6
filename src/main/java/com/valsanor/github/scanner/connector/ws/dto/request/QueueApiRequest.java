/*
 * Abstract base for queue API requests. The access token fills both the base user key and
 * sourceControlScanKey, and a scanner version is attached to each request.
 */
package com.valsanor.github.scanner.connector.ws.dto.request;

public abstract class QueueApiRequest extends BaseWsRequest {

    private String scannerVer;
    private String sourceControlScanKey;

    public QueueApiRequest(String requestType, String accessToken, String environmentIdentifier) {
        super(requestType, accessToken, environmentIdentifier);
        // The two copies are separate fields, so a later setSourceControlScanKey or setUserKey
        // changes one without the other.
        this.sourceControlScanKey = accessToken;
        // the scanner version sent to the service is fixed
        this.scannerVer = "1.1";
    }

    public String getSourceControlScanKey() {
        return sourceControlScanKey;
    }

    public void setSourceControlScanKey(String sourceControlScanKey) {
        this.sourceControlScanKey = sourceControlScanKey;
    }

    public String getScannerVer() {
        return scannerVer;
    }

    public void setScannerVer(String scannerVer) {
        this.scannerVer = scannerVer;
    }
}
