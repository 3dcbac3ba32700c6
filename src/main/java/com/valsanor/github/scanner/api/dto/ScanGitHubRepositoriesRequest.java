package com.valsanor.github.scanner.api.dto;

import lombok.Data;

/**
 * A request to scan GitHub repositories, naming the service URL the results are sent to.
 */
@Data
public class ScanGitHubRepositoriesRequest {
    /**
     * This is a plain String; nothing here checks that it is a URL.
     */
    private String serviceUrl;
}
