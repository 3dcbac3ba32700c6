package com.valsanor.github.scanner.connector.clone.dto.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks the clone service to clone (or refresh its persisted clone of) a repository.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CloneRequestDto {
    /**
     * The all-args constructor takes cloneUrl, accessToken and organizationId, in that order.
     */
    private String cloneUrl;
    private String accessToken;
    private String organizationId;
}
