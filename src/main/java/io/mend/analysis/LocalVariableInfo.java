/*
 * Record holding a local variable's name, type name and additional relevant start spec ids.
 */
package io.mend.analysis;

import io.mend.core.util.DoNotObfuscate;

import java.util.Set;

@DoNotObfuscate
public record LocalVariableInfo(String name, String typeFqn, Set<String> additionalRelevantStartSpecIds) {
}
