/*
 * Plain data holder read by Jackson; Lombok generates accessors, equals/hashCode, both
 * constructors and a builder.
 */
package io.mend.analysis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mend.core.util.DoNotObfuscate;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JSON properties with no matching field are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@DoNotObfuscate
public class EntryParameterDto {
    private String name;
    private String typeFqn;
    /**
     * As a Set, repeated ids collapse to one; it stays null when absent from the JSON or left
     * unset in the builder.
     */
    private Set<String> additionalRelevantStartSpecIds;
}
