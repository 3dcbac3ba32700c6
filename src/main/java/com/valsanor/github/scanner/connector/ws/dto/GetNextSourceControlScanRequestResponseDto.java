/*
 * Response wrapping the next source-control scan request; the request stays null until it is set.
 */
package com.valsanor.github.scanner.connector.ws.dto;

public class GetNextSourceControlScanRequestResponseDto extends BaseWsResponse{
    private SourceControlScanRequestDto request;

    public SourceControlScanRequestDto getRequest() {
        return request;
    }

    public void setRequest(SourceControlScanRequestDto request) {
        this.request = request;
    }
}
