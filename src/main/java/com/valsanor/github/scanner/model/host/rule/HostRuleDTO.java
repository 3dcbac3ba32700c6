package com.valsanor.github.scanner.model.host.rule;

import java.util.Map;

import lombok.Data;

/**
 * A host rule as the scan request carries it; its secrets are in encrypted.
 */
@Data
public class HostRuleDTO {
    private String hostType;
    private String hostRegistryType;
    private String matchHost;
    private String userName;
    private String sourceName;
    /**
     * A rule can carry a plain password or token alongside their forms in encrypted.
     */
    private String password;
    private String token;
    private Map<String, String> envVariablesMapping;
    private EncryptedDTO encrypted;
}
