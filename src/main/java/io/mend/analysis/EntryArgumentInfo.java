package io.mend.analysis;

import io.mend.core.util.DoNotObfuscate;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Keeps the field names stable, since they are likely read by name from outside the code.
 */
@DoNotObfuscate
@Data
@AllArgsConstructor
@NoArgsConstructor
public class EntryArgumentInfo {

    /**
     * type of the analyzed method's parameter.
     */
    private String typeFqn;

    // can contain more specs IDs to make queries ask additional specs.
    Set<String> additionalRelevantStartSpecIds;
}
