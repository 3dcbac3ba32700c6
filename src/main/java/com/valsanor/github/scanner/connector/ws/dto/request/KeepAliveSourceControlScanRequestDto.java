package com.valsanor.github.scanner.connector.ws.dto.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Request of type "keepAliveSourceControlScanRequest": the scan request is still being handled.
 */
@Getter
@Setter
public class KeepAliveSourceControlScanRequestDto extends QueueApiRequest {
    /**
     * Boxed and assigned without a check, so a null id is sent as given.
     */
    private Integer requestId;

    /**
     * The request id sits between token and environment, unlike the superclass argument order.
     */
    public KeepAliveSourceControlScanRequestDto(String accessToken, Integer requestId, String environmentIdentifier) {
        super("keepAliveSourceControlScanRequest", accessToken, environmentIdentifier);
        this.requestId = requestId;
    }
}
