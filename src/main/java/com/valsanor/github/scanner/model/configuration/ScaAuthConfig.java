package com.valsanor.github.scanner.model.configuration;

import lombok.Data;

/**
 * Credentials section of the SCA wrapper configuration.
 */
@Data
public class ScaAuthConfig {
    private String email;
    private String userKey;
    private String url;
}
