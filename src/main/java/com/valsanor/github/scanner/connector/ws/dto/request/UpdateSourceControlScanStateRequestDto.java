/*
 * Carries a scan request's id and its new state string; the request type, access token and
 * environment identifier go to the QueueApiRequest base constructor, while the id and state are
 * this class's own fields.
 */
package com.valsanor.github.scanner.connector.ws.dto.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Request of type "updateSourceControlScanRequestState": the scan request's new state.
 */
@Getter
@Setter
public class UpdateSourceControlScanStateRequestDto extends QueueApiRequest {
    private Integer requestId;
    private String state;

    public UpdateSourceControlScanStateRequestDto(String accessToken, Integer requestId, String state, String environmentIdentifier) {
        super("updateSourceControlScanRequestState", accessToken, environmentIdentifier);
        this.requestId = requestId;
        this.state = state;
    }
}
