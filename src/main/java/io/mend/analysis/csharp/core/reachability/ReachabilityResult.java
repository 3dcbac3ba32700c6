/*
 * Immutable result holding a response id, output DOT file path, errors and success flag.
 */
package io.mend.analysis.csharp.core.reachability;

import java.nio.file.Path;
import java.util.Collection;

public record ReachabilityResult(String responseId, Path outputDotFilePath, Collection<String> errorMessages, boolean success) {
}
