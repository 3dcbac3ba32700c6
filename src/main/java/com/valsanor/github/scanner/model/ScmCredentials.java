package com.valsanor.github.scanner.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Credentials resolved for cloning and pushing, with the SCM API URL they apply to.
 */
@Getter
@AllArgsConstructor
public class ScmCredentials {
    private String userName;
    private String accessToken;
    /**
     * The constructor order is userName, accessToken, apiUrl, all strings, so swapped arguments
     * compile.
     */
    private String apiUrl;
}
