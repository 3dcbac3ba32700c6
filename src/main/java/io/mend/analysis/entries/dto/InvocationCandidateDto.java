package io.mend.analysis.entries.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mend.core.util.DoNotObfuscate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A call found in the sources that may invoke an entry point: the called name and where the call
 * stands, in the terms of {@link DeclarationCandidateDto}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
@DoNotObfuscate
public class InvocationCandidateDto {
    private String name;
    private String containingFunctionName;
    private String containingClassName;
    private String containingFileName;
    /**
     * Kept at -1 when the JSON has no row or column, since Jackson starts from the no-args
     * constructor.
     */
    private int row = -1;
    private int column = -1;
}
