package com.valsanor.github.scanner.model.host.rule;

import java.util.Map;

import lombok.Data;

/**
 * PGP-armored secrets of a host rule.
 */
@Data
public class EncryptedDTO {
    /**
     * Each field holds armored text, not the plain secret.
     */
    private String password;
    private String token;
    private Map<String, String> secrets;
}
