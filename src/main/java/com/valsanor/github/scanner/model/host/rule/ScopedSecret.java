package com.valsanor.github.scanner.model.host.rule;

import lombok.Data;

/**
 * A decrypted secret and where it may be used: o lists owners (or collection/owner, or "*"), r
 * lists repositories, both comma-separated; v is the value.
 */
@Data
public class ScopedSecret {
    private String o;
    private String r;
    private String v;
}
