package com.valsanor.github.scanner.connector.ws.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * An organization's agent configuration as key/value pairs; values may be "encrypt:"-prefixed.
 */
@Getter
@Setter
public class AgentConfigurationResponseDto extends BaseWsResponse {
    /**
     * Values are kept as received; nothing here strips or decrypts the "encrypt:" prefix.
     */
    private Map<String, String> configuration;
}
