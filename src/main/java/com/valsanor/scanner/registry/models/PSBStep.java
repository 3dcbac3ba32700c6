/*
 * Records one step's outcome: whether it succeeded, a reference, and an error type and message.
 */
package com.valsanor.scanner.registry.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
public class PSBStep {
    boolean success;
    String ref;
    String errorType;
    String errorMessage;
}
