package com.valsanor.scanner.registry.models;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A host rule with its credentials decrypted, as the registry handlers and the scan engines use it.
 */
@Data
@NoArgsConstructor
public class HostRule {
    private String hostType;
    private String hostRegistryType;
    private String matchHost;
    private String userName;
    private String sourceName;
    /**
     * Lombok's generated toString includes password, token and secrets, so printing a HostRule
     * shows them decrypted.
     */
    private String password;
    private String token;
    private Map<String, String> envVariablesMapping;
    private Map<String, String> secrets;
}
