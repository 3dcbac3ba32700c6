/*
 * Lombok data holder for one SCA failure: exit code, reason, failure type and free-form extra
 * information.
 */
package com.valsanor.github.scanner.model.sca;

import java.util.Map;

import lombok.Data;

@Data
public class Failure {
    private int exitCode;
    private String reason;
    private String failType;
    private Map<String, Object> extraInfo;
}
