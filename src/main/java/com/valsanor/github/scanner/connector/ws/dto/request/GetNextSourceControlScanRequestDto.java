/*
 * Queue API request of type "getNextSourceControlScanRequest" that adds a retry count and a
 * routing key; Lombok generates its getters and setters.
 */
package com.valsanor.github.scanner.connector.ws.dto.request;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetNextSourceControlScanRequestDto extends QueueApiRequest {

    /**
     * Boxed from the int argument, so it is never null after construction; only setRetries(null)
     * can make it null.
     */
    private Integer retries;
    private String routingKey;

    public GetNextSourceControlScanRequestDto(String accessToken, int retries, String routingKey, String environmentIdentifier) {
        super("getNextSourceControlScanRequest", accessToken, environmentIdentifier);
        this.retries = retries;
        this.routingKey = routingKey;
    }
}
