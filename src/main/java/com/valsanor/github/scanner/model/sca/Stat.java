package com.valsanor.github.scanner.model.sca;

import java.util.Map;

import lombok.Data;

/**
 * One statistics entry of an SCA report.
 */
@Data
public class Stat {
    private String message;
    /**
     * Values are untyped Objects, so readers must check the type before casting.
     */
    private Map<String, Object> extraInfo;
}
